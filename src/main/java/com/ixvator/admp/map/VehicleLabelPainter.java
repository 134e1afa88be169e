package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class VehicleLabelPainter {
	/**
	 * Цвет граничной линии надписи
	 */
	private static final Color BORDER = Color.black;
	/**
	 * Цвет заливки надписи
	 */
	private static final Color FILL = new Color(255, 255, 210);

	private static final Color TEXT = Color.black;

	private static final Font nameFont = new Font("Dialog", Font.PLAIN, 12);
	
	private static final Font numberFont = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * Отступы внутри надписи
	 */
	private static final Insets insets = new Insets(5, 5, 5, 5);
	/**
	 * Расстояние между строками надписи
	 */
	private static final int interRowSpace = 3;
	/**
	 * Радиус скругления уголков надписи
	 */
	private static final int arcDim = 10;
	/**
	 * Высота указателя надписи
	 */
	private static final int triangleHeight = 10;
	/**
	 * Ширина указателя надписи
	 */
	private static final int triangleWidth = 20;
	/**
	 * Указатель надписи
	 */
	private static final Polygon triangle;
	static
	{
		// The tip is at (0,0) and points left. The base is at x = triangleWidth, spanning y =
		// -5..5, which is where the label body starts.
		int xs[] = {0, triangleWidth, triangleWidth};
		int ys[] = {0, triangleHeight / 2, -triangleHeight / 2};
		triangle = new Polygon(xs, ys, 3);
	}
	
	/**
	 * Возврат границ надписи по ТС
	 * @param g графический контекст, на котором нужно нарисовать 
	 * табличку по ТС
	 * @param v ТС, для которого рисуем табличку
	 * @return прямоугольник с размерами таблички
	 */
	public static Rectangle2D getBounds(Graphics2D g, Vehicle v) { 
		// размеры строк имени и номера ТС
		Rectangle2D nameRect = g.getFontMetrics(nameFont).getStringBounds(v.getName(), g);
		Rectangle2D numberRect = g.getFontMetrics(numberFont).getStringBounds(v.getRegNumber(), g);
		// Example: name 80 px and number 60 px wide, both 15 px high, gives 5+80+5 = 90 wide and
		// 5+15+3+15+5 = 43 high.
		return new Rectangle((int) (insets.left + Math.max(nameRect.getWidth(), numberRect.getWidth()) + insets.right),
				(int) (insets.top + nameRect.getHeight() + interRowSpace + numberRect.getHeight() + insets.bottom));
	}

	/**
	 * Отрисовка надписи
	 * @param g графический контекст
	 * @param borderColor цвет границы таблички
	 * @param lastField цвет последней строки таблички
	 * @param fields поля таблички
	 * @return прямоугольник с размерами таблички; точка (0, 0) совпадает с вершиной triangle (0, 0)
	 */
	public static Rectangle paintLabel(Graphics2D g, Color borderColor, Color lastField, String... fields) { 
		// размеры строк...
		double rowHeight = g.getFontMetrics(nameFont).getStringBounds("AgpC", g).getHeight();
		LineMetrics lmNumber = g.getFontMetrics(numberFont).getLineMetrics("AgpC", g);
		double ascent = lmNumber.getAscent();
		double descent = lmNumber.getDescent();
		double widthWithoutIndents = 0;
		for (String field : fields)
			widthWithoutIndents = Math.max(widthWithoutIndents, g.getFontMetrics(nameFont).getStringBounds(field, g).getWidth());
		int width = (int) (insets.left + widthWithoutIndents + insets.right);
		// Two fields at row height 15 give 5+30+3+5 = 43. With no fields the width is 10 and the
		// height is 7.
		int height = (int) (insets.top + rowHeight * fields.length + interRowSpace * (fields.length - 1) + insets.bottom);
		// заливаем фоном
		g.setColor(FILL);
		// The body starts 10 px above the tip. The pointer's base (y -5..5) sits inside the left
		// edge as long as the height is at least 15.
		g.fillRoundRect(triangleWidth, -10, width, height, arcDim, arcDim);
		g.fill(triangle);
		// обводим рамкой и выписываем текст
		g.setColor(borderColor);
		g.drawRoundRect(triangleWidth, -10, width, height, arcDim, arcDim);
		g.draw(triangle);
		g.setFont(nameFont);
		g.setColor(TEXT);
		for (int i = 0; i < fields.length; i++) {
			if (i == fields.length - 1)
				g.setColor(lastField);
			// Baseline of row i. With ascent 12 and descent 3, row 0 is at 7 and row 1 at 7 + 18 =
			// 25.
			g.drawString(fields[i], triangleWidth + insets.left, (int) (-10 + insets.top + ascent + (ascent + descent + interRowSpace) * i));
		}
		// итоговый прямоугольник с нулем на точке triangle[0]
		return new Rectangle(0, 0, width, height);
	}
}
