/*
 * A polygon point of interest whose boundary is a list of GeoPositions.
 */
package com.ixvator.admp.map.data;

import java.awt.Color;
import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class PolygonPOI extends AbstractPOI {
	private List<GeoPosition> points;

	public PolygonPOI(long id, String name, String description,
			List<GeoPosition> points, Color color) {
		super(id, name, description, color);
		this.points = points;
	}

	public List<GeoPosition> getPoints() {
		return points;
	}
	
	/**
	 * Marks the POI dirty before storing the new list; the constructor does not mark it dirty.
	 */
	public void setPoints(List<GeoPosition> points) {
		setDirty(true);
		this.points = points;
	}

}
