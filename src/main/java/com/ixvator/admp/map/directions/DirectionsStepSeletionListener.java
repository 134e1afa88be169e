/*
 * Callback contract for being told which directions step was selected.
 */
package com.ixvator.admp.map.directions;

import com.ixvator.admp.map.directions.mapping.GStep;

public interface DirectionsStepSeletionListener {
	public void stepSelected(GStep step);
}
