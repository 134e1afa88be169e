package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

/**
 * One step of a leg, mapped by Gson. Unannotated fields read the same-named JSON keys.
 */
public class GStep {

    @SerializedName(value = "travel_mode")
    private String travelMode;
    @SerializedName(value = "start_location")
    private GPoint startLocation;
    @SerializedName(value = "end_location")
    private GPoint endLocation;
    /**
     * Encoded points and levels, which PolylineDecoder.decodeLine turns into coordinates.
     */
    private GPolyline polyline;
    private GDuration duration;
    /**
     * Stored unchanged from the html_instructions key.
     */
    @SerializedName(value = "html_instructions")
    private String instructions;
    private GDistance distance;

    public GStep() {

    }

    /**
     * @return the travelMode
     */
    public String getTravelMode() {
        return travelMode;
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
     * @return the polyline
     */
    public GPolyline getPolyline() {
        return polyline;
    }

    /**
     * @return the duration
     */
    public GDuration getDuration() {
        return duration;
    }

    /**
     * @return the instructions
     */
    public String getInstructions() {
        return instructions;
    }

    /**
     * @return the distance
     */
    public GDistance getDistance() {
        return distance;
    }

    /**
     * @param travelMode the travelMode to set
     */
    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    /**
     * @param startLocation the startLocation to set
     */
    public void setStartLocation(GPoint startLocation) {
        // Gson sets fields directly, so this print happens only for explicit setter calls.
        System.out.println("startLocation=" + startLocation);
        this.startLocation = startLocation;
    }

    /**
     * @param endLocation the endLocation to set
     */
    public void setEndLocation(GPoint endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * @param polyline the polyline to set
     */
    public void setPolyline(GPolyline polyline) {
        this.polyline = polyline;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(GDuration duration) {
        this.duration = duration;
    }

    /**
     * @param instructions the instructions to set
     */
    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(GDistance distance) {
        this.distance = distance;
    }
}
