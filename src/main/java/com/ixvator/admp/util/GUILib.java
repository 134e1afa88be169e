/*
 * Small Swing helpers: one packs two coordinates into a single int key, the other selects a table
 * row given its model index and scrolls the enclosing scroll pane just enough to show it.
 */
package com.ixvator.admp.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class GUILib {

    /**
     * Puts x in the high bits and y in the low 16 bits, so x=3, y=5 gives 196608+5=196613; keys
     * stay distinct only while y lies in 0..65535 and x is small enough not to overflow.
     */
    public static int locationIndex(int x, int y) {
        return (x << 16) + y;
    }

    public static void selectAndScrollTo(int rowModelIndex,
            JTable table,
            JScrollPane scrollPane,
            boolean set) {
        // The model index is converted first so the right row is hit when the table is sorted or
        // filtered; set=true replaces the selection, false extends it.
        int rowViewIndex = table.convertRowIndexToView(rowModelIndex);
        if (set) {
            table.setRowSelectionInterval(rowViewIndex, rowViewIndex);
        } else {
            table.addRowSelectionInterval(rowViewIndex, rowViewIndex);
        }
        Rectangle cellRectangle = table.getCellRect(rowViewIndex, 0, true);
        Rectangle visibleRectangle = scrollPane.getViewport().getViewRect();
        Dimension absViewRectanle = scrollPane.getViewport().getView().getSize();
        // scroll only if the row is not already (mostly) visible
        if (visibleRectangle.getY() - cellRectangle.getHeight() / 2 < cellRectangle.getY()
                && visibleRectangle.getY() + visibleRectangle.getHeight() + cellRectangle.getHeight() / 2 > cellRectangle.getY() + cellRectangle.getHeight()) {
        } else {
            // The target y is capped at the content height minus the viewport height, so scrolling
            // to a row near the end never moves past the bottom.
            scrollPane.getViewport().setViewPosition(new Point(cellRectangle.x,
                    Math.min(cellRectangle.y, absViewRectanle.height - visibleRectangle.height)));
        }
    }
}
