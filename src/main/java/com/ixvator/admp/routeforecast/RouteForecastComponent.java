/*
 * Contract for parts tied to a map and forecast model: init connects them, destroy detaches them.
 */
package com.ixvator.admp.routeforecast;

import org.jdesktop.swingx.JXMapViewer;

public interface RouteForecastComponent {
    public void init(JXMapViewer map, RouteForecastModel model);
    public void destroy(JXMapViewer map, RouteForecastModel model);
}
