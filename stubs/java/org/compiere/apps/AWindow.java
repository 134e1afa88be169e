/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.AWindow, which no registry serves.
 * The client's window engine and its application dictionary are not rebuilt here, so no window
 * can be initialised: initWindow answers false, as the client does for a window it cannot load.
 */
package org.compiere.apps;

import org.compiere.model.MQuery;
import org.compiere.swing.CFrame;

public class AWindow extends CFrame
{
	private final APanel m_APanel = new APanel();

	public boolean initWindow(int AD_Window_ID, MQuery query)
	{
		return false;
	}

	public APanel getAPanel()
	{
		return m_APanel;
	}
}
