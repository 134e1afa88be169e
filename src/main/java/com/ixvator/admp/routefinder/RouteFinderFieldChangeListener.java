package com.ixvator.admp.routefinder;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public interface RouteFinderFieldChangeListener {
	
	/**
	 * Receives the point list of a field whose outline changed, and whether drawing it is done.
	 */
	public void fieldChanged(List<GeoPosition> points, boolean drawingDone);

}
