/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CDialog, which no registry serves:
 * a plain JDialog with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JDialog;

public class CDialog extends JDialog
{
}
