package com.ixvator.admp.map.directions.mapping;

/**
 * A point of a route, mapped by Gson from the "lat"/"lng" keys of start_location and
 * end_location. level is the zoom level a decoded polyline point belongs to (0 when Gson reads it).
 */
public class GPoint {

    private double lat;
    private double lng;
    private int level;

    public GPoint() {
    }

    public GPoint(double lat, double lng, int level) {
        this.lat = lat;
        this.lng = lng;
        this.level = level;
    }

    /**
     * @return the latitude
     */
    public double getLat() {
        return lat;
    }

    /**
     * @return the longitude
     */
    public double getLng() {
        return lng;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }
}
