/*
 * Innermost level of the geocoder address tree: only a locality name, which Gson fills from the
 * LocalityName key and which stays null when that key is absent.
 */
package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

public class GLocality {

    @SerializedName(value = "LocalityName")
    private String localityName;

    public GLocality() {
        
    }

    /**
     * @return the localityName
     */
    public String getLocalityName() {
        return localityName;
    }

    /**
     * @param localityName the localityName to set
     */
    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

}
