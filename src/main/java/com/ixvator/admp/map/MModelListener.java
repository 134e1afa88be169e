/*
 * Receives a copy of all model parameters and which ones changed.
 */
package com.ixvator.admp.map;

import java.util.Map;

public interface MModelListener {

	public void paramsUpdated(final Map<MModel.Param, Object> params, final MModel.Param... updatedParams);

}
