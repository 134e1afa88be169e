/*
 * Holds the shared state of a route task point: id, name, description, four status codes, document
 * number, time and start/end strings, speed, route id and transportation id, plus deleted and
 * dirty flags. Every setter except setId, and also delete(), raises the dirty flag, so callers can
 * tell which objects changed since the flag was last cleared. Only subclasses can clear the flag,
 * through the protected setDirty. The full constructor fills the status and time fields and fixes
 * speed at -1. The short one sets only id, name, description, speed and route id.
 */
package com.ixvator.admp.routetask;

public abstract class RouteTaskAbstractPOI
{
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
	/**
	 * Starts false in both constructors. It becomes true on any setter except setId and on
	 * delete(), and goes back to false only through setDirty.
	 */
	private boolean dirty;
	private long routeID;
	private long tranportationID;
	
	/**
	 * The isTranportationID argument is stored into tranportationID, and numSpeed is always set to
	 * -1 here regardless of the other arguments.
	 */
	public RouteTaskAbstractPOI(long id,String name,String desription,String StatusZID,String StatusExitZID,String statusTCID,String statusExitTCID,String numDoc, String timeBin, String start,String end,long routeID,long isTranportationID)
	{
		this.id = id;
		this.name = name;
		this.description = desription;
		this.statusZID = StatusZID;
		this.statusExitZID = StatusExitZID;
		this.statusTCID = statusTCID;
		this.statusExitTCID = statusExitTCID;
		this.numDoc = numDoc;
		this.timeBin = timeBin;
		this.start = start;
		this.end = end;
		this.routeID = routeID;
		this.numSpeed = -1;
		this.tranportationID = isTranportationID;
	}

	
	/**
	 * Status, document, time and start/end fields stay null, and tranportationID stays 0.
	 */
	public RouteTaskAbstractPOI(long id,String name,String desription,long numSpeed,long routeID)
	{
		this.id = id;
		this.name = name;
		this.description = desription;
		this.numSpeed = numSpeed;
		this.routeID = routeID;
	}
	
	public long getRouteID() {
		return routeID;
	}

	/**
	 * Despite the "Is" in its name, this returns the stored transportation id, not a boolean.
	 */
	public long getIsTranportationID() {
		return tranportationID;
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

	public void setStatusZID(String statusZID) {
		this.statusZID = statusZID;
		dirty = true;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * Unlike the other setters, this leaves the dirty flag untouched, so assigning an id alone
	 * does not mark the object as changed.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		dirty = true;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
		dirty = true;
	}

	public boolean isDeleted()
	{
		return deleted;
	}
	
	/**
	 * Only flags the object, with no field cleared, and marks it dirty so the deletion shows up
	 * with the other changes.
	 */
	public void delete()
	{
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
