/*
 * Holds one shared string constant for other code to reference.
 */
package com.ixvator.admp.util;

public interface DBGlobals {

    public static final String S_RESOURCE_VEHICLE_CODE = "ТС";
}
