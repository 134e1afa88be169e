/*
 * Paints a translucent black layer over the whole map and writes one text message in the middle,
 * as a busy overlay.
 */
package com.ixvator.admp.map;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.painter.AbstractPainter;

public class LoadingPainter extends AbstractPainter<JXMapViewer> {
    private static final Color backgroungColor = new Color(0, 0, 0, 100);
    private static final Color textColor = Color.white;
    private static final Font textFont = new Font("Dialog", Font.PLAIN, 28);
    private String text;
    public LoadingPainter(String text) {
        this.text = text;
    }

    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
        Rectangle2D textBounds = g.getFontMetrics(textFont).getStringBounds(text, g);
        g.setColor(backgroungColor);
        g.fillRect(0, 0, width, height);
        g.setFont(textFont);
        g.setColor(textColor);
        // Centres by subtracting the text size; e.g. width 800 and text width 200 give x = 300.
        // The y value is the text baseline, so the text sits slightly above centre.
        g.drawString(text, (float)((width - textBounds.getWidth())/2d), (float)((height - textBounds.getHeight())/2d));
    }
}
