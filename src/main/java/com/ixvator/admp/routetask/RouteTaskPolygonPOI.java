/*
 * Point of interest shaped as a polygon: it adds a vertex list to the fields kept by
 * RouteTaskAbstractPOI, with one constructor for each superclass form.
 */
package com.ixvator.admp.routetask;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteTaskPolygonPOI extends RouteTaskAbstractPOI {
	private List<GeoPosition> points;

	public RouteTaskPolygonPOI(long id,String title, String description, String statusZID,
			String statusExitZID, String statusTCID, String statusExitTCID,
			String numDoc, String timeBin, String start, String end,
			long routeID, long tranportationID, List<GeoPosition> points) {
		super(id, title, description, statusZID, statusExitZID, statusTCID,
				statusExitTCID, numDoc, timeBin, start, end, routeID,
				tranportationID);
		// The list is stored as passed, without a copy, and construction does not mark the object
		// dirty.
		this.points = points;
	}

	public RouteTaskPolygonPOI(long id,String title, String description, long numSpeed, long routeID, List<GeoPosition> points) {
		super(id, title, description, numSpeed, routeID);
		this.points = points;
	}


	public List<GeoPosition> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPosition> points) {
		// The object is flagged dirty before the list is swapped, and a null list is stored as
		// given.
		setDirty(true);
		this.points = points;
	}
}
