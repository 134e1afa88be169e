package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

/**
 * One geocoded point. id and address carry no annotation, so Gson reads them from lowercase keys.
 */
public class GPlacemark {

    private String id;
    private String address;
    @SerializedName(value = "AddressDetails")
    private GAddressDetails addressDetails;
    @SerializedName(value = "ExtendedData")
    private GExtendedData extendedData;
    @SerializedName(value = "Point")
    private GPlacemarkPoint point;

    public GPlacemark() {

    }

    public GPlacemark(String address) {
        this.address = address;
    }

    public GPlacemark(String address, GPlacemarkPoint point) {
        this.address = address;
        this.point = point;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the addressDetails
     */
    public GAddressDetails getAddressDetails() {
        return addressDetails;
    }

    /**
     * @param addressDetails the addressDetails to set
     */
    public void setAddressDetails(GAddressDetails addressDetails) {
        this.addressDetails = addressDetails;
    }

    /**
     * @return the extendedData
     */
    public GExtendedData getExtendedData() {
        return extendedData;
    }

    /**
     * @param extendedData the extendedData to set
     */
    public void setExtendedData(GExtendedData extendedData) {
        this.extendedData = extendedData;
    }

    /**
     * @return the point
     */
    public GPlacemarkPoint getPoint() {
        return point;
    }

    /**
     * @param point the point to set
     */
    public void setPoint(GPlacemarkPoint point) {
        this.point = point;
    }

    /**
     * Combo boxes display placemarks through this, and GDirectionsRequest.copy compares the
     * selected item's string with getAddress, so both must give the same value. Returns null when
     * no address is set.
     */
    @Override
    public String toString() {
        return address;
    }
}
