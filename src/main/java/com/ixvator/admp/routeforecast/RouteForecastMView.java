/*
 * Lifecycle contract for map views: init attaches one to a map viewer and model, and destroy
 * detaches it.
 */
package com.ixvator.admp.routeforecast;

import org.jdesktop.swingx.JXMapViewer;

public interface RouteForecastMView {
	void init(JXMapViewer map, RouteForecastModel model);
	void destroy(JXMapViewer map, RouteForecastModel model);
}
