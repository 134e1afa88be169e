/*
 * Binds a vehicle, given by id, name and registration number, to a Drozd module, or to none when
 * drozd is null. An id of 0 marks a link not yet stored, and dirty marks pending changes.
 * DrozdLinkDataSaver inserts or updates each dirty link and clears the flag.
 */
package com.ixvator.admp.drozdlink;

public class DrozdLink {
    private long id;
    private Drozd drozd;
    private long vehicleID;
    private String vehicleName;
    private String vehicleRegNumber;
    /**
     * Starts false; it is set when a link's module is changed and cleared by the saver.
     */
    private boolean dirty;
    public DrozdLink(long id, long vehicleID, String vehicleName, String vehicleRegNumber, Drozd drozd) {
        this.id = id;
        this.drozd = drozd;
        this.vehicleID = vehicleID;
        this.vehicleName = vehicleName;
        this.vehicleRegNumber = vehicleRegNumber;
    }
    
    public Drozd getDrozd() {
        return drozd;
    }
    
    public void setDrozd(Drozd drozd) {
        this.drozd = drozd;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public long getId() {
        return id;
    }
    
    public String getVehicleName() {
        return vehicleName;
    }
    
    public String getVehicleRegNumber() {
        return vehicleRegNumber;
    }
    
    public long getVehicleID() {
        return vehicleID;
    }
}
