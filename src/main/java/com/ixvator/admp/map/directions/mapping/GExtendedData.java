/*
 * Wraps the single LatLonBox object of a geocoder placemark's extended data, bound by Gson from
 * the capitalised JSON key.
 */
package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

public class GExtendedData {

    @SerializedName(value = "LatLonBox")
    private GLatLonBox latLonBox;

    public GExtendedData() {

    }

    /**
     * @return the latLonBox
     */
    public GLatLonBox getLatLonBox() {
        return latLonBox;
    }

    /**
     * @param latLonBox the latLonBox to set
     */
    public void setLatLonBox(GLatLonBox latLonBox) {
        this.latLonBox = latLonBox;
    }

}
