/*
 * Describes a refuelling event as an activity with a place and a fuel change value, both fixed at
 * construction.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class VehicleRefuelment extends VehicleActivity {
    private GeoPosition location;
    private int fuelChange;

    public VehicleRefuelment(long id, Vehicle vehicle, Date start, Date finish, GeoPosition location, int fuelChange) {
        super(id, vehicle, start, finish);

        this.location = location;
        this.fuelChange = fuelChange;
    }

    public int getFuelChange() {
        return fuelChange;
    }


    public GeoPosition getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Prints only the fuel change and location, not the times or id.
        return "VehicleRefuelment[fuel change= " + getFuelChange() + " location=" + location + "]";
    }
}
