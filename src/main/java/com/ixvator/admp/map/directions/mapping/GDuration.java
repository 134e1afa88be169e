package com.ixvator.admp.map.directions.mapping;

/**
 * A duration: value in seconds, text as the service words it. Mapped by Gson.
 */
public class GDuration {

    private int value;
    private String text;

    public GDuration() {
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
