/*
 * Callback that receives a snapshot of the model parameters and the keys that changed.
 */
package com.ixvator.admp.routefinder;

import java.util.Map;

public interface RouteFinderModelListener {
	public void paramsUpdated(Map<RouteFinderModel.Param, Object> params, RouteFinderModel.Param... paramsUpdated);
}
