/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CPanel, which no registry serves:
 * a plain JPanel with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JPanel;

public class CPanel extends JPanel
{
}
