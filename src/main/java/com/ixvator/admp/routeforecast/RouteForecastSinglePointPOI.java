/*
 * Point of interest placed at one map position, carrying the fields of RouteForecastAbstractPOI
 * plus that position.
 */
package com.ixvator.admp.routeforecast;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Точка интереса
 */
public class RouteForecastSinglePointPOI
extends RouteForecastAbstractPOI {

	private GeoPosition point;
	
	public RouteForecastSinglePointPOI(long id, String name, String description, String statusZID,String statusExitZID, String statusTCID, String statusExitTCID, String numDoc,String timeBin, String start, String end, long routeID, GeoPosition point) {
		super(id, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID, numDoc, timeBin, start, end, routeID);
		this.point = point;
		System.out.print("point = "+point);
	}
	
	public GeoPosition getPoint() {
		return point;
	}

	public void setPoint(GeoPosition point) {
		// Marks the POI dirty so that RouteForecastSinglePointPOIHelper.savePOI() writes it again.
		setDirty(true);
		this.point = point;
	}

	@Override
	public String toString() {
		// This text appears in the helper's SAVED log line.
		return "SPP["+getId()+" "+getName()+" "+point+"]";
	}
}
