package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GPoint;
import com.ixvator.admp.map.directions.mapping.GPolyline;

import java.util.ArrayList;

/**
 * Decodes a route's encoded overview polyline into its points, through the directions decoder.
 */
public class PolylineDecoder {

	/**
	 * @return a new list, which the caller may change
	 */
	public static ArrayList<Location> decodePoly(String encodedPoints) {
		ArrayList<Location> points = new ArrayList<Location>();
		for (GPoint p : com.ixvator.admp.map.directions.mapping.PolylineDecoder.decodeLine(new GPolyline(encodedPoints))) {
			points.add(new Location(p.getLat(), p.getLng()));
		}
		return points;
	}
}
