/*
 * Holds the shared state of a route forecast point of interest: an id, name, description, string
 * status and document fields, a time bin, start and end strings, a speed number and the owning
 * route id. Every setter except setId marks the object dirty. delete only raises a deleted flag
 * together with dirty, so callers can tell changed or removed points from untouched ones. This
 * class never resets deleted, and dirty can be cleared only through the protected setDirty.
 */
package com.ixvator.admp.routeforecast;

public abstract class RouteForecastAbstractPOI {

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
     * Full constructor: copies every text field and sets numSpeed to -1, so a point built this way
     * reports -1 from getNumSpeed until setNumSpeed is called; dirty and deleted start false.
     */
    public RouteForecastAbstractPOI( long id, String name, String desription, String statusZID, String statusExitZID, String statusTCID, String statusExitTCID, String numDoc, String timeBin, String start, String end, long routeID) {
        this.id = id;
        this.name = name;
        this.description = desription;
        this.statusZID = statusZID;
        this.statusExitZID = statusExitZID;
        this.statusTCID = statusTCID;
        this.statusExitTCID = statusExitTCID;
        this.numDoc = numDoc;
        this.timeBin = timeBin;
        this.start = start;
        this.end = end;
        this.routeID = routeID;
        this.numSpeed = -1;
    }

    /**
     * Short constructor: only id, name, description, numSpeed and routeID are set, so the status,
     * document, time bin, start and end getters return null for points built this way.
     */
    public RouteForecastAbstractPOI(long id, String name, String desription, long numSpeed, long routeID) {
        this.id = id;
        this.name = name;
        this.description = desription;
        this.numSpeed = numSpeed;
        this.routeID = routeID;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
        this.dirty = true;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
        this.dirty = true;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
        this.dirty = true;
    }

    public String getTimeBin() {
        return timeBin;
    }

    public void setTimeBin(String timeBin) {
        this.timeBin = timeBin;
        this.dirty = true;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public void setNumDoc(String numDoc) {
        this.numDoc = numDoc;
        this.dirty = true;
    }

    public long getNumSpeed() {
        return numSpeed;
    }

    public void setNumSpeed(long numSpeed) {
        this.numSpeed = numSpeed;
        this.dirty = true;
    }

    public String getStatusExitTCID() {
        return statusExitTCID;
    }

    public void setStatusExitTCID(String statusExitTCID) {
        this.statusExitTCID = statusExitTCID;
        this.dirty = true;
    }

    public String getStatusTCID() {
        return statusTCID;
    }

    public void setStatusTCID(String statusTCID) {
        this.statusTCID = statusTCID;
        this.dirty = true;
    }

    public String getStatusExitZID() {
        return statusExitZID;
    }

    public void setStatusExitZID(String statusExitZID) {
        this.statusExitZID = statusExitZID;
        this.dirty = true;
    }

    public String getStatusZID() {
        return statusZID;
    }

    public void setStatusZID(String StatusZID) {
        this.statusZID = StatusZID;
        this.dirty = true;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        // Unlike every other setter, changing the id leaves the dirty flag as it is.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.dirty = true;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.dirty = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Soft delete: the object is kept and only flagged, and dirty is raised too, so anything
     * checking isDirty also sees the removal.
     */
    public void delete() {
        this.deleted = true;
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Protected, so only subclasses and classes of this package can clear or set the flag
     * directly; other callers can only raise it through the setters.
     */
    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
