/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CTabbedPane, which no registry serves:
 * a plain JTabbedPane with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JTabbedPane;

public class CTabbedPane extends JTabbedPane
{
}
