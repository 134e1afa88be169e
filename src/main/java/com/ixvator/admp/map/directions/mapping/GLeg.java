package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One leg of a route, mapped by Gson. Every field is null when its key is absent.
 */
public class GLeg {

    /**
     * steps, duration and distance match their JSON keys by name, so they need no SerializedName.
     * The other fields map snake_case keys.
     */
    private List<GStep> steps;
    private GDuration duration;
    private GDistance distance;
    /**
     * Renaming an annotated field leaves parsing unchanged. Renaming an unannotated one changes
     * the JSON key it reads.
     */
    @SerializedName(value = "start_location")
    private GPoint startLocation;
    @SerializedName(value = "end_location")
    private GPoint endLocation;
    @SerializedName(value = "start_address")
    private String startAddress;
    @SerializedName(value = "end_address")
    private String endAddress;

    public GLeg() {

    }

    /**
     * @return the steps
     */
    public List<GStep> getSteps() {
        return steps;
    }

    /**
     * @return the duration
     */
    public GDuration getDuration() {
        return duration;
    }

    /**
     * @return the distance
     */
    public GDistance getDistance() {
        return distance;
    }

    /**
     * @return the startLocation
     */
    public GPoint getStartLocation() {
        return startLocation;
    }

    /**
     * @return the endLocation
     */
    public GPoint getEndLocation() {
        return endLocation;
    }

    /**
     * @return the startAddress
     */
    public String getStartAddress() {
        return startAddress;
    }

    /**
     * @return the endAddress
     */
    public String getEndAddress() {
        return endAddress;
    }

    /**
     * @param steps the steps to set
     */
    public void setSteps(List<GStep> steps) {
        this.steps = steps;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(GDuration duration) {
        this.duration = duration;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(GDistance distance) {
        this.distance = distance;
    }

    /**
     * @param startLocation the startLocation to set
     */
    public void setStartLocation(GPoint startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * @param endLocation the endLocation to set
     */
    public void setEndLocation(GPoint endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * @param startAddress the startAddress to set
     */
    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    /**
     * @param endAddress the endAddress to set
     */
    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

}
