/*
 * A POI whose geometry is a list of map positions forming a polygon. It is built either with
 * route-stop fields or with a speed limit, depending on the constructor used.
 */
package com.ixvator.admp.routefinder;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteFinderPolygonPOI extends RouteFinderAbstractPOI {

    private List<GeoPosition> points;

    public RouteFinderPolygonPOI(long id, String name, String description, String statusZID, String statusExitZID, String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start, String end, long routeID, List<GeoPosition> points) {
        super(id, name, description,statusZID, statusExitZID, statusTCID,  statusExitTCID,  numDoc,  timeBin,  start,  end, routeID);
        this.points = points;
    }

    public RouteFinderPolygonPOI(long id, String name, String description, long numSpeed,long routeID, List<GeoPosition> points) {
        super(id, name, description,numSpeed,routeID);
        this.points = points;
    }

    public List<GeoPosition> getPoints() {
        return points;
    }

    /**
     * Marks the POI dirty before replacing the list, so a later
     * RouteFinderPolygonPOIHelper.savePOI on a stored POI writes the new points.
     */
    public void setPoints(List<GeoPosition> points) {
        setDirty(true);
        this.points = points;
    }




}
