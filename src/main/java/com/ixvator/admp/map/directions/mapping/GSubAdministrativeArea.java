/*
 * Middle level of the geocoder address tree, between the administrative area and the locality: a
 * name and a nested locality, both mapped by Gson from capitalised JSON keys.
 */
package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

public class GSubAdministrativeArea {

    @SerializedName(value = "SubAdministrativeAreaName")
    private String subAdministrativeAreaName;
    /**
     * Leads to GLocality; with no Locality key in the JSON this stays null, so callers walking the
     * tree must check it.
     */
    @SerializedName(value = "Locality")
    private GLocality locality;

    public GSubAdministrativeArea() {
        
    }

    /**
     * @return the subAdministrativeAreaName
     */
    public String getSubAdministrativeAreaName() {
        return subAdministrativeAreaName;
    }

    /**
     * @param subAdministrativeAreaName the subAdministrativeAreaName to set
     */
    public void setSubAdministrativeAreaName(String subAdministrativeAreaName) {
        this.subAdministrativeAreaName = subAdministrativeAreaName;
    }

    /**
     * @return the locality
     */
    public GLocality getLocality() {
        return locality;
    }

    /**
     * @param locality the locality to set
     */
    public void setLocality(GLocality locality) {
        this.locality = locality;
    }

}
