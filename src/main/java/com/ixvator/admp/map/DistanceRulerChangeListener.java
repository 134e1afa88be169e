/*
 * Callback for a changed ruler outline, giving its points and whether the outline is closed.
 */
package com.ixvator.admp.map;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public interface DistanceRulerChangeListener {
    public void fieldChanged(List<GeoPosition> points, boolean closed);
}
