/*
 * Holds one level of a geocoder address tree as a plain bean, an administrative area name and a
 * nested sub-area, filled by Gson from JSON.
 */
package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

public class GAdministrativeArea {

    /**
     * Gson reads this field from the capitalised key AdministrativeAreaName rather than from the
     * field name.
     */
    @SerializedName(value = "AdministrativeAreaName")
    private String administrativeAreaName;
    /**
     * Nested object from the key SubAdministrativeArea; it stays null when the JSON lacks that
     * key.
     */
    @SerializedName(value = "SubAdministrativeArea")
    private GSubAdministrativeArea subAdministrativeArea;

    public GAdministrativeArea() {
        
    }

    /**
     * @return the administrativeAreaName
     */
    public String getAdministrativeAreaName() {
        return administrativeAreaName;
    }

    /**
     * @param administrativeAreaName the administrativeAreaName to set
     */
    public void setAdministrativeAreaName(String administrativeAreaName) {
        this.administrativeAreaName = administrativeAreaName;
    }

    /**
     * @return the subAdministrativeArea
     */
    public GSubAdministrativeArea getSubAdministrativeArea() {
        return subAdministrativeArea;
    }

    /**
     * @param subAdministrativeArea the subAdministrativeArea to set
     */
    public void setSubAdministrativeArea(GSubAdministrativeArea subAdministrativeArea) {
        this.subAdministrativeArea = subAdministrativeArea;
    }

}
