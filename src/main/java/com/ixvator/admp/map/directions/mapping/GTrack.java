/*
 * Keeps an ordered list of GPoint track points that grows through addTrackpoint.
 */
package com.ixvator.admp.map.directions.mapping;

import java.util.ArrayList;

public class GTrack {

    private ArrayList<GPoint> trackpoints;

    public GTrack() {
        trackpoints = new ArrayList<GPoint>();
    }

    /**
     * @return the trackpoints
     */
    public ArrayList<GPoint> getTrackpoints() {
        return trackpoints;
    }

    /**
     * @param trackpoints the trackpoints to set
     */
    public void setTrackpoints(ArrayList<GPoint> trackpoints) {
        // Replaces the list without copying it; passing null makes the next addTrackpoint throw
        // NullPointerException.
        this.trackpoints = trackpoints;
    }

    public void addTrackpoint(GPoint trkpt) {

        trackpoints.add(trkpt);
    }
}
