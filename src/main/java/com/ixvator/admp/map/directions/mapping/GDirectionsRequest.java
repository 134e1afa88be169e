/*
 * Collects what a route request needs and what came back: origin, destination, an ordered list of
 * waypoints, route points, the directions response and a draw color. Getters return the stored
 * lists themselves, so callers that change them change this request.
 */
package com.ixvator.admp.map.directions.mapping;

import com.ixvator.admp.routefinder.Location;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

public class GDirectionsRequest {

    private GPlacemark origin;
    private GPlacemark destination;
    private List<GPlacemark> waypoints = new LinkedList<GPlacemark>();
    private ArrayList<Location> points = new ArrayList<Location>();
    private GDirectionsResponse response;
    private Color color;

    public GDirectionsRequest() {
    }

    public GDirectionsRequest(GPlacemark destination) {
        this.destination = destination;
    }

    public GPlacemark getOrigin() {
        return origin;
    }

    public GPlacemark getDestination() {
        return destination;
    }

    public List<GPlacemark> getWaypoints() {
        return waypoints;
    }


    public ArrayList<Location> getPointsRoute(){
        return points;
    }
    public void addWaypoints(GPlacemark point) {
        this.waypoints.add(point);
    }

    public GDirectionsResponse getGDirectionsResponse() {
        return response;
    }

    public void setGDirectionsResponse(GDirectionsResponse response) {
        this.response = response;
    }

    public void setPointsRoute(ArrayList<Location> points){
        this.points = points;
    }
    
    public void setOrigin(GPlacemark origin) {
        this.origin = origin;
    }

    public void setDestination(GPlacemark destination) {
        this.destination = destination;
    }

    /**
     * Empties the waypoints and route points but leaves origin, destination, response and color as
     * they are; the points list cleared is whatever list was last passed to setPointsRoute.
     */
    public void clear() {
        this.waypoints.clear();
        this.points.clear();
    }
    
    /**
     * Keeps only the waypoints whose address equals the text of an item selected in one of the
     * given combo boxes; e.g. waypoints A, B, C with boxes showing A and C leaves A, C. With an
     * empty box list every waypoint is removed. Each box needs a selected item and each waypoint
     * an address, or a NullPointerException is thrown.
     */
    public void copy(ArrayList<JComboBox> waypointsTF) {
        
        for(int i=0; i<this.waypoints.size(); i++) {
            
            boolean flag = false; // true - точка выбрана в одном из списков, не удалять
            
            for( JComboBox box : waypointsTF) {
                if(this.waypoints.get(i).getAddress().equals(box.getSelectedItem().toString())){
                    flag = true;
                    break;
                }
                
            }
            
            if(flag == false) {
                this.waypoints.remove(i);
                // Stepping back after a removal makes the next pass look at the element that slid
                // into slot i; without it, the waypoint right after a removed one would be
                // skipped.
                i--;
            }
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return this.color;
    }
}
