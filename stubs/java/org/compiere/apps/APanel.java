/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.APanel, which no registry serves.
 * The client's window engine is not rebuilt: this panel holds no tab.
 */
package org.compiere.apps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.compiere.model.GridTab;
import org.compiere.swing.CPanel;

public class APanel extends CPanel implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	public GridTab getCurrentTab()
	{
		return null;
	}
}
