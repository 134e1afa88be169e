/*
 * Renders table cells by letting DefaultTableCellRenderer set up the text, then forcing a light
 * gray background, or a translucent red one (alpha 100 of 255) on a selected row, and centring the
 * text.
 */
package com.ixvator.admp.map.data;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовка ячеек таблиц точек трека: светло-серый фон, текст по центру,
 * выбранная строка - полупрозрачным красным.
 */
public class MyTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // This replaces the colour the superclass picked from the selection state; focus does not
        // change it.
        component.setBackground(isSelected ? new Color(0xff, 0x00, 0x00, 100) : Color.LIGHT_GRAY);
        // Alignment is set on the renderer itself, which is the component the superclass returns.
        setHorizontalAlignment(SwingConstants.CENTER);
        return component;
    }
}
