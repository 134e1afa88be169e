package com.ixvator.admp.routefinder;

/**
 * The stored geo zone (is_poi_pol) picked for one waypoint box: its name, and its id (0 while none
 * is picked).
 */
public class waypointsTFNameId {

	private String name;
	private long id;

	public waypointsTFNameId(String name, long id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
