package com.ixvator.admp.map.directions.mapping;

import java.util.List;

/**
 * Routes and status are null and distance is 0 until set.
 */
public class GDirectionsResponse {

    private GStatus status;
    private List<GRoute> routes;
    private int distance;

    public GDirectionsResponse() {

    }


    /**
     * @return the status
     */
    public GStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(GStatus status) {
        this.status = status;
    }

    /**
     * @return the routes
     */
    public List<GRoute> getRoutes() {
        return routes;
    }

    /**
     * @param routes the routes to set
     */
    public void setRoutes(List<GRoute> routes) {
        this.routes = routes;
    }
    
    public void setDistance(int dist) {
        this.distance = dist;
    }
    
    public int getDistance() {
        return this.distance;
    }

}
