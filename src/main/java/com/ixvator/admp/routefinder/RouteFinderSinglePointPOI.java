/*
 * A POI located at a single map position, carrying the same route-stop fields as the polygon
 * variant.
 */
package com.ixvator.admp.routefinder;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteFinderSinglePointPOI extends RouteFinderAbstractPOI {

    private GeoPosition point;
    public RouteFinderSinglePointPOI(long id, String name, String description, String statusZID, String statusExitZID, String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start, String end, long routeID, GeoPosition point) {
        super(id, name, description,statusZID, statusExitZID, statusTCID,  statusExitTCID,  numDoc,  timeBin,  start,  end, routeID);
        this.point = point;
        System.out.print("point = " + point );
    }

    public GeoPosition getPoint() {
        return point;
    }

    /**
     * Marks the POI dirty before replacing the point, as the polygon variant does for its list.
     */
    public void setPoint(GeoPosition point) {
        setDirty(true);
        this.point = point;
    }

    @Override
    public String toString() {
        // Gives the id, the name and the point's own string form, separated by spaces, inside
        // SPP[...].
        return "SPP[" +  getId() + " " + getName() + " " + point +"]";
    }

}
