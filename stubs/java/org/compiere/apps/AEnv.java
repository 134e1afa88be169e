/*
 * Stand-in for the ADempiere Swing client's org.compiere.apps.AEnv, which no registry serves:
 * only the call this plug-in makes.
 */
package org.compiere.apps;

import java.awt.Window;

public class AEnv
{
	public static void showCenterScreen(Window window)
	{
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		window.toFront();
	}
}
