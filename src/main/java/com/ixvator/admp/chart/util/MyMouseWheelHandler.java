package com.ixvator.admp.chart.util;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PlotRenderingInfo;

/**
 * Масштабирование колесом мыши только по оси времени, вокруг точки под курсором.
 * Работает и при выключенном масштабировании самой ChartPanel; в панель не добавляется сам.
 */
public class MyMouseWheelHandler implements MouseWheelListener {

	/** Доля изменения диапазона за один щелчок колеса. */
	private static final double ZOOM_FACTOR = 0.10;

	private final ChartPanel chartPanel;

	public MyMouseWheelHandler(ChartPanel chartPanel) {
		this.chartPanel = chartPanel;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (chartPanel.getChart() == null || e.getWheelRotation() == 0)
			return;
		PlotRenderingInfo info = chartPanel.getChartRenderingInfo().getPlotInfo();
		Point2D p = chartPanel.translateScreenToJava2D(e.getPoint());
		if (!info.getDataArea().contains(p))
			return;
		// колесо от себя - приближение, на себя - отдаление
		double factor = Math.pow(1.0 + ZOOM_FACTOR, e.getWheelRotation());
		chartPanel.getChart().getXYPlot().zoomDomainAxes(factor, info, p, true);
	}
}
