/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CButton, which no registry serves:
 * a plain JButton with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JButton;

public class CButton extends JButton
{
	public CButton()
	{
		super();
	}

	public CButton(String text)
	{
		super(text);
	}
}
