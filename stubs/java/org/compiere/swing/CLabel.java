/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CLabel, which no registry serves:
 * a plain JLabel with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JLabel;

public class CLabel extends JLabel
{
	public CLabel(String text)
	{
		super(text);
	}

	public CLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}
}
