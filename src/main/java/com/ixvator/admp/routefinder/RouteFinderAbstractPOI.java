/*
 * Abstract base holding the shared data of a route point: id, name, description, status ids,
 * document number, time and start/end strings, a speed number and the owning route id. Every
 * setter except setId marks the object dirty. delete() only flags the object as deleted and dirty,
 * so a caller can tell what changed and what to remove. Subclasses can reset the flag through
 * setDirty.
 */
package com.ixvator.admp.routefinder;

public abstract class RouteFinderAbstractPOI  {


	private long id;
	private String name;
	private String description;
	
	private String statusZID;
	private String statusExitZID;
	
	private String statusTCID;
	private String statusExitTCID;
	
	private String numDoc;
	private String timeBin;
	private String start;
	private String end;
	
	private long numSpeed;
	
	private boolean deleted;
	private boolean dirty;
	
	private long routeID;
	


	/**
	 * Full form; numSpeed is set to -1 here, and dirty starts false.
	 */
	public RouteFinderAbstractPOI(long id, String name, String desription, String statusZID, String statusExitZID,
								  String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start,
								  String end, long routeID) {
	
		this.id = id;
		this.name = name;
		
		description = desription;
		
		this.statusZID = statusZID;
		this.statusExitZID = statusExitZID;
		
		this.statusTCID = statusTCID;
		this.statusExitTCID = statusExitTCID;
		
		this.numDoc = numDoc;
		
		this.timeBin = timeBin;
		this.start = start;
		this.end = end;
		
		this.routeID = routeID;
		
		numSpeed = -1;
	}
	
	/**
	 * Short form with a speed number; the status, document, time and start/end fields stay null,
	 * and dirty starts false.
	 */
	public RouteFinderAbstractPOI(long id, String name, String desription, long numSpeed, long routeID) {
		
		this.id = id;
		this.name = name;
		
		description = desription;
		
		
		this.numSpeed = numSpeed;
									
		this.routeID = routeID;
		
	}
	
	
	
	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
		dirty = true;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
		dirty = true;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
		dirty = true;
	}

	public String getTimeBin() {
		return timeBin;
	}

	public void setTimeBin(String timeBin) {
		this.timeBin = timeBin;
		dirty = true;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
		dirty = true;
	}

	

	public long getNumSpeed() {
		return numSpeed;
	}

	public void setNumSpeed(long numSpeed) {
		this.numSpeed = numSpeed;
		dirty = true;
	}

	public String getStatusExitTCID() {
		return statusExitTCID;
	}

	public void setStatusExitTCID(String statusExitTCID) {
		this.statusExitTCID = statusExitTCID;
		dirty = true;
	}

	public String getStatusTCID() {
		return statusTCID;
	}

	public void setStatusTCID(String statusTCID) {
		this.statusTCID = statusTCID;
		dirty = true;
	}

	public String getStatusExitZID() {
		return statusExitZID;
	}

	public void setStatusExitZID(String statusExitZID) {
		this.statusExitZID = statusExitZID;
		dirty = true;
	}

	public String getStatusZID() {
		return statusZID;
	}

	public void setStatusZID(String StatusZID) {
		this.statusZID = StatusZID;
		dirty = true;
	}

	public long getId() {
		return id;
	}
	

	/**
	 * Changing the id leaves dirty untouched.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		
		dirty = true;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;		
		dirty = true;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Marks the object for removal without clearing any of its data.
	 */
	public void delete() {
		deleted = true;
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
			

}
