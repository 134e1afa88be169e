/*
 * Holds a single-point POI: the shared POI fields are passed to the parent constructor, and one
 * geo position is kept here. Changing that position marks the POI dirty, so a later save writes
 * it.
 */
package com.ixvator.admp.routetask;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * POI POJO. Has a geo position.
 */
public class RouteTaskSinglePointPOI extends RouteTaskAbstractPOI{

    private GeoPosition point;

    public RouteTaskSinglePointPOI(long id, String name, String description, String statusZID, String statusExitZID, String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start, String end, long routeID, long tranportationID, GeoPosition point){
    	super(id, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID, numDoc, timeBin, start, end, routeID, tranportationID);
        this.point = point;
        System.out.print( "point = "+point );
    }

  
    public GeoPosition getPoint() {
        return point;
    }

    public void setPoint(GeoPosition point) {
        setDirty(true);
        this.point = point;
    }
    
    @Override
    public String toString() {
        return "SPP[" + getId() + " " + getName() + " " + point + "]";
    }

}
