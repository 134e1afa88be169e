package com.ixvator.admp.routefinder;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * A point of a laid route, as decoded from the route's overview polyline.
 */
public class Location extends GeoPosition {

	public Location(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
