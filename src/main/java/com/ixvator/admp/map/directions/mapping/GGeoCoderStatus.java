package com.ixvator.admp.map.directions.mapping;

/**
 * Status block of a geocoder response (the "Status" key). No member of it is read.
 */
public class GGeoCoderStatus {

    public GGeoCoderStatus() {
    }
}
