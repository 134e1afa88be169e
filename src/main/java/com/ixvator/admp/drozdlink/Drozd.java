/*
 * Identifies a module by database id, serial number and vehicle id. Ordering, equality and
 * toString all use only the serial number, so two instances with the same serial and different ids
 * compare equal.
 */
package com.ixvator.admp.drozdlink;

public class Drozd implements Comparable<Drozd> {
    private String serialNumber;
    private long id;
    private long vehID;
    
    
    public Drozd(long id, String serialNumber, long vehID) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.vehID = vehID;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public long getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return serialNumber;
    }
    
    @Override
    public int compareTo(Drozd o) {
        // Sorts by serial number; a null serial number on either side throws a
        // NullPointerException.
        return serialNumber.compareTo(o.serialNumber);
    }
    
    @Override
    public boolean equals(Object obj) {
        // The null check is redundant, because instanceof is already false for null.
        if (obj != null && obj instanceof Drozd) {
            return serialNumber.equals(((Drozd) obj).serialNumber);
        } else
            return false;
    }
    
    public long getVehID() {
        return vehID;
    }
    
}
