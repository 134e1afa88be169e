/*
 * Stand-in for the ADempiere Swing client's org.compiere.swing.CComboBox, which no registry serves:
 * a plain JComboBox with only what this plug-in calls.
 */
package org.compiere.swing;

import javax.swing.JComboBox;

public class CComboBox extends JComboBox<Object>
{
}
