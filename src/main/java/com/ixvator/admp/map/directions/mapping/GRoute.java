package com.ixvator.admp.map.directions.mapping;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One route of a directions response, mapped by Gson.
 */
public class GRoute {

    private List<GLeg> legs;
    private String summary;
    @SerializedName(value = "overview_polyline")
    private GPolyline overviewPolyline;

    public GRoute() {
    }

    /**
     * @return the legs
     */
    public List<GLeg> getLegs() {
        return legs;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @return the overview polyline of the whole route
     */
    public GPolyline getOverviewPolyline() {
        return overviewPolyline;
    }
}
