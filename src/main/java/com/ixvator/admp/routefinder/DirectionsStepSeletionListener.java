/*
 * Callback receiving the directions step picked in a step table.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GStep;

public interface DirectionsStepSeletionListener {
	
	void stepSelected (GStep step);
	
}
