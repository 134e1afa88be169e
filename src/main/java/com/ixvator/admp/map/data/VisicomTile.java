/*
 * Holds the corner coordinates of one map tile, in any order, and reports the bounding box by
 * taking min and max of each pair. Every tile shares a fixed pixel size of 256 by 256.
 */
package com.ixvator.admp.map.data;

public class VisicomTile {


    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;
    private final static int width = 256;
    private final static int height = 256;

    public VisicomTile(double lat1, double lon1, double lat2, double lon2) {
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
    }

    /**
     * Taking the max of the two latitudes makes the result independent of which corner was passed
     * first: corners 50.1 and 50.3 give 50.3.
     */
    public double getMaxLat() {
        return Math.max(lat1, lat2);
    }

    public double getMinLat() {
        return Math.min(lat1, lat2);
    }

    public double getMaxLon() {
        return Math.max(lon1, lon2);
    }

    public double getMinLon() {
        return Math.min(lon1, lon2);
    }

    /**
     * These sizes are static constants, so they are the same for every tile.
     */
    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "VisicomTile[ (" + lat1 + ";" + lon1 + ") (" + lat2 + ";" + lon2 + ")]";
    }
}
