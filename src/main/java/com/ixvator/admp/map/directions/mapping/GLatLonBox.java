package com.ixvator.admp.map.directions.mapping;

/**
 * Bounding box of a placemark, mapped by Gson from the "north", "south", "east" and "west" keys.
 */
public class GLatLonBox {

    private double north;
    private double south;
    private double east;
    private double west;

    public GLatLonBox() {
    }

    /**
     * @return the north
     */
    public double getNorth() {
        return north;
    }

    /**
     * @return the south
     */
    public double getSouth() {
        return south;
    }

    /**
     * @return the east
     */
    public double getEast() {
        return east;
    }

    /**
     * @return the west
     */
    public double getWest() {
        return west;
    }
}
