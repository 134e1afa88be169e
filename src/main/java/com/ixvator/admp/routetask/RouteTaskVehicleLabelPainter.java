/*
 * Draws a callout label: a pale yellow rounded box of text rows to the right of a triangular
 * pointer whose tip is at the current origin, so callers translate the graphics to the anchor
 * first. getBounds measures a two-row name and registration-number box. paintLabel sizes the box
 * from its widest row and the number of rows, fills the shapes, strokes the border, then draws
 * each row on its baseline.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.Vehicle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Painter for displaying a description of a vehicle<br>
 * The label's anchor point (the tip of its pointer) is at (0,0).
 */
public class RouteTaskVehicleLabelPainter {
	// label style
	private static final Color BORDER = Color.black;
	private static final Color FILL = new Color(255, 255,210);
	private static final Color TEXT = Color.black;
	
	private static final Font nameFont = new Font("Dialog", Font.PLAIN, 12);
	private static final Font numberFont = new Font("Dialog", Font.PLAIN, 12);
	
	private static final Insets insets = new Insets(5, 5, 5, 5);
	private static final int interRowSpace = 3;
	private static final int arcDim = 10;
	private static final int triangleHeight = 10;
	private static final int triangleWidth = 20;

	/**
	 * Pointer with its tip at (0,0) and its base at x=20 spanning y from -5 to 5; the box starts
	 * where the base ends.
	 */
	private static final Polygon triangle = new Polygon(new int[] {0, triangleWidth, triangleWidth},
			new int[] {0, triangleHeight / 2, - triangleHeight / 2 }, 3); 

	public static Rectangle2D getBounds(Graphics2D g, Vehicle v) {
		Rectangle2D nameRect = g.getFontMetrics(nameFont).getStringBounds(v.getName(), g);
		Rectangle2D numberRect = g.getFontMetrics(numberFont).getStringBounds(v.getRegNumber(), g);
		// Width is the wider string plus 10 px of insets; height is both rows plus a 3 px gap and
		// 10 px of insets.
		return new Rectangle((int)(insets.left + Math.max(nameRect.getWidth(), numberRect.getWidth()) + insets.right),
					   (int)(insets.top + nameRect.getHeight() + interRowSpace + numberRect.getHeight() + insets.bottom));
	}

	/**
	 * 
	 * @param g
	 * @param borderColor color of the label border
	 * @param rows text rows of the label
	 * @return the bounds of the painted vehicle description
	 */
	public static Rectangle paintLabel(Graphics2D g, Color borderColor, String... rows) {
		// "AgpC" includes ascending and descending letters, so its height serves as a fixed row
		// height for any text.
		double rowHeight = g.getFontMetrics(nameFont).getStringBounds("AgpC", g).getHeight();
		LineMetrics lmNumber = g.getFontMetrics(numberFont).getLineMetrics("AgpC", g);
		double ascent = lmNumber.getAscent();
		double descent = lmNumber.getDescent();
		
		int x = 0, y = 0;
		double widthWithoutIndents = 0; 
		for (String row : rows) {
			widthWithoutIndents = Math.max(widthWithoutIndents, g.getFontMetrics(nameFont).getStringBounds(row, g).getWidth());
		}
		int width = (int) (insets.left + widthWithoutIndents + insets.right);		
		// For example, 5 rows of height 15 give 5 + 75 + 3*4 + 5 = 97 px.
		int height = (int) (insets.top + rowHeight * rows.length + interRowSpace * (rows.length - 1) + insets.bottom);
		
		// fill background rounded rectangle
		g.setColor(FILL);
		// The box starts 10 px above the anchor so that the pointer meets its upper part.
		g.fillRoundRect(x + triangleWidth, y - arcDim, width, height, arcDim, arcDim);		
		g.fill(triangle);
		// draw borders
		g.setColor(borderColor);
		g.drawRoundRect(x + triangleWidth, y - arcDim, width, height, arcDim, arcDim);
		g.draw(triangle);
		
		g.setFont(nameFont);
		g.setColor(TEXT);
		for (int i = 0; i < rows.length; i++) {
			// draw baseline
			g.drawString(rows[i], x + triangleWidth + insets.left, (int)(y - arcDim + insets.top + ascent + (ascent + descent + interRowSpace) * i));
		}
		
		// Size of the box only, at origin 0,0, without the pointer offset.
		return new Rectangle(0, 0, width, height);
	}

}
