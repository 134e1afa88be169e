package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * GeoCoderProcessor fills name and placemarks but never status, so status is null for its
 * responses.
 */
public class GGeoCoderResponse {

    /**
     * Not annotated, so Gson reads it from a lowercase "name" key.
     */
    private String name;            //Название ответа
    @SerializedName(value = "Status")
    private GGeoCoderStatus status;           //Статус ответа
    /**
     * Holds one entry, or every result when geocoding was given a model.
     */
    @SerializedName(value = "Placemark")
    private List<GPlacemark> placemarks;     //Список найденных точек

    public GGeoCoderResponse() {

    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the status
     */
    public GGeoCoderStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(GGeoCoderStatus status) {
        this.status = status;
    }

    /**
     * @return the placemarks
     */
    public List<GPlacemark> getPlacemarks() {
        return placemarks;
    }

    /**
     * @param placemarks the placemarks to set
     */
    public void setPlacemarks(List<GPlacemark> placemarks) {
        this.placemarks = placemarks;
    }

}
