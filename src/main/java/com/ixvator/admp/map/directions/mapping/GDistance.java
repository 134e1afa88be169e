package com.ixvator.admp.map.directions.mapping;

/**
 * A distance: value in metres, text as the service words it. Mapped by Gson.
 */
public class GDistance {

    private int value;
    private String text;

    public GDistance() {
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }
}
