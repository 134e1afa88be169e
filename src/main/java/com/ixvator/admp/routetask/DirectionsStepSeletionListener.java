/*
 * Declares one callback, stepSelected, which receives the chosen GStep.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.directions.mapping.GStep;

public interface DirectionsStepSeletionListener {
    public void stepSelected(GStep step);
}
