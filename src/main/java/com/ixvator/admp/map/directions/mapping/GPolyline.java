package com.ixvator.admp.map.directions.mapping;

/**
 * An encoded polyline, mapped by Gson. levels is null when the "levels" key is absent.
 */
public class GPolyline {

    private String points;
    private String levels;

    public GPolyline() {
    }

    public GPolyline(String points) {
        this.points = points;
    }

    /**
     * @return the encoded points
     */
    public String getPoints() {
        return points;
    }

    /**
     * @return the encoded levels, or null
     */
    public String getLevels() {
        return levels;
    }
}
