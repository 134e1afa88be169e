/*
 * Holds the version string as a constant in an interface.
 */
package com.ixvator.admp;

public interface Version {
    public static final String version = "0.925.b";
}
