/*
 * Stand-in for the ADempiere Swing client's org.compiere.grid.ed.VComboBox, which no registry serves:
 * a plain combo box.
 */
package org.compiere.grid.ed;

import org.compiere.swing.CComboBox;

public class VComboBox extends CComboBox
{
}
