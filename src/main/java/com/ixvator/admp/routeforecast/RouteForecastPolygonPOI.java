/*
 * Holds a polygon point of interest tied to a route; the base class carries the shared route and
 * status fields, and this class adds the list of map positions that outline the polygon.
 */
package com.ixvator.admp.routeforecast;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Entity for polygon POI
 */ 
public class RouteForecastPolygonPOI extends RouteForecastAbstractPOI {
	
    private List<GeoPosition> points;
    
    public RouteForecastPolygonPOI(long id, String name, String description, String statusZID, String statusExitZID, String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start, String end, long routeID, List<GeoPosition> points) {
    	super(id, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID, numDoc, timeBin, start, end, routeID);
        this.points = points;
    }

    /**
     * Speed variant: passes a speed value in place of the stop, status and time fields, so it
     * suits the speed-table path of the helper.
     */
    public RouteForecastPolygonPOI(long id, String name, String description, long numSpeed, long routeID, List<GeoPosition> points) {
    	super(id, name, description, numSpeed, routeID);
        this.points = points;
    }

	public List<GeoPosition> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPosition> points) {
        // Flagging the entity dirty makes a later save of an already stored polygon write the new
        // outline as an update.
        setDirty(true);
        this.points = points;
    }
    
}
