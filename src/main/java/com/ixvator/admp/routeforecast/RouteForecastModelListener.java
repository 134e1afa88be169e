/*
 * Callback that receives the model's settings map and the keys that changed.
 */
package com.ixvator.admp.routeforecast;

import java.util.Map;

public interface RouteForecastModelListener {
	public void paramsUpdated(Map<RouteForecastModel.Param, Object> params, RouteForecastModel.Param... updatedParams);
}
