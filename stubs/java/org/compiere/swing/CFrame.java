/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CFrame, which no registry serves:
 * a plain JFrame with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JFrame;

public class CFrame extends JFrame
{
}
