/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CTextField, which no registry serves:
 * a plain JTextField with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JTextField;

public class CTextField extends JTextField
{
}
