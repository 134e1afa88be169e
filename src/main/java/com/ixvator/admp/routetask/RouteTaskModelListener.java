/*
 * Callback receiving the model's parameter table and the keys that changed.
 */
package com.ixvator.admp.routetask;

import java.util.Map;

public interface RouteTaskModelListener {

	public void paramsUpdated(Map<RouteTaskModel.Param, Object> params, RouteTaskModel.Param... updatedParams);
}
