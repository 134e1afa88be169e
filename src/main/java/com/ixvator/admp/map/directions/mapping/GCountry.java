package com.ixvator.admp.map.directions.mapping;

/**
 * Country block of the address details (the "Country" key). No member of it is read.
 */
public class GCountry {

    public GCountry() {
    }
}
