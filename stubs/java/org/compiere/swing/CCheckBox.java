/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CCheckBox, which no registry serves:
 * a plain JCheckBox with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JCheckBox;

public class CCheckBox extends JCheckBox
{
	public CCheckBox(String text)
	{
		super(text);
	}
}
