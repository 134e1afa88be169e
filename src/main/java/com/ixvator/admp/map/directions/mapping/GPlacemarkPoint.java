package com.ixvator.admp.map.directions.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * The point of a placemark, mapped by Gson from "coordinates": [lng, lat(, alt)]. The location is
 * read from and written to those coordinates, so both views always agree.
 */
public class GPlacemarkPoint {

    private List<Double> coordinates = new ArrayList<Double>();

    public GPlacemarkPoint() {
    }

    /**
     * @return the coordinates, longitude first
     */
    public List<Double> getCoordinates() {
        return coordinates;
    }

    /**
     * @param coordinates the coordinates to set, longitude first
     */
    public void setCoordinates(List<Double> coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * @return the location, or null while no coordinates are set
     */
    public GeoPosition getLocation() {
        if (coordinates == null || coordinates.size() < 2) {
            return null;
        }
        return new GeoPosition(coordinates.get(1), coordinates.get(0));
    }

    /**
     * @param location the location to set
     */
    public void setLocation(GeoPosition location) {
        this.coordinates = new ArrayList<Double>(Arrays.asList(location.getLongitude(), location.getLatitude()));
    }
}
