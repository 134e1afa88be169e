/*
 * Callback that receives the current polygon points on the map together with a boolean flag.
 */
package com.ixvator.admp.routeforecast;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public interface RouteForecastFieldChangeListener {
    void fieldChanged(List<GeoPosition> fieldData, boolean notEmpty);
}
