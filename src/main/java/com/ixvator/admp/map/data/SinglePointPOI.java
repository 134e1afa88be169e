/*
 * A point of interest at a single GeoPosition, marked dirty whenever the point is moved.
 */
package com.ixvator.admp.map.data;

import java.awt.Color;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class SinglePointPOI extends AbstractPOI {
	private GeoPosition point;

	public SinglePointPOI(long id, String name, String description,
			GeoPosition point, Color color) {
		super(id, name, description, color);
		this.point = point;

	}

	public GeoPosition getPoint() {
		return point;
	}
	
	public void setPoint(GeoPosition point) {
		setDirty(true);
		this.point = point;
	}

	/**
	 * Shows id, name and point, e.g. "SPP[7 Gate " followed by the point's text and "]".
	 */
	@Override
	public String toString() 
	{
		return new StringBuilder("SPP[").append(getId()).append(" ").append(getName()).append(" ").append(point).append("]").toString();
	}
}
