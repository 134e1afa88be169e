/*
 * Holds an event time string and a vehicle together; both are set in the constructor and can be
 * read or replaced through protected accessors.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;

public class  TrackGlobalSettings {

    private String evt_time;
	private Vehicle vehicle;

	public TrackGlobalSettings(String evt_time, Vehicle vehicle) {
		this.evt_time=evt_time;
        this.vehicle=vehicle;
	}

	/**
	 * The accessors are named evt_ftime, but they read and write the evt_time field.
	 */
	protected void setEvt_ftime(String evt_time) {
		this.evt_time = evt_time;
	}

	protected String getEvt_ftime() {
		return evt_time;
	}
	protected void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	protected Vehicle getVehicle() {
		return vehicle;
	}
}
