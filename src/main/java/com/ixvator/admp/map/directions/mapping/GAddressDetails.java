package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for an address detail block. The annotations map capitalised JSON keys onto these
 * fields.
 */
public class GAddressDetails {

    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName(value = "Accuracy")
    private int accuracy;
    @SerializedName(value = "Country")
    private GCountry country;

    public GAddressDetails() {

    }

    /**
     * @return the accuracy
     */
    public int getAccuracy() {
        return accuracy;
    }

    /**
     * @param accuracy the accuracy to set
     */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * @return the country
     */
    public GCountry getCountry() {
        return country;
    }

    /**
     * @param country the country to set
     */
    public void setCountry(GCountry country) {
        this.country = country;
    }

}
