/*
 * Carries one GSM cell reading for a monitored object: network codes, cell id, signal value, fix
 * time, an estimated position and its precision range. It reuses the activity base only for id and
 * start time.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Class describes data about GSM signal frame of vehicle
 */
public class VehicleGSM extends VehicleActivity {
    private int is_obj_id;
    private long lac;
    private long mccmnc;
    private long cellid;
    private short csq;
    private Date evt_ftime;
    private GeoPosition location;
    private double precision_range;

    public VehicleGSM(int is_obj_id, long lac, long mccmnc, long cellid, short csq, Date evt_ftime, GeoPosition location, double precision_range){
        // The base gets is_obj_id as its id and evt_ftime as its start, with no vehicle and no
        // finish, so getVehicle and getFinish return null and equality follows is_obj_id.
        super(is_obj_id,null,evt_ftime,null);
        this.is_obj_id = is_obj_id;
        this.lac = lac;
        this.mccmnc = mccmnc;
        this.cellid = cellid;
        this.csq = csq;
        this.evt_ftime = evt_ftime;
        this.location = location;
        this.precision_range = precision_range;
    }

    /**
     * Returns the same number that the inherited getId returns, since both come from the
     * constructor argument is_obj_id.
     */
    public int getIs_obj_id() {
        return is_obj_id;
    }

    public long getLac() {
        return lac;
    }

    public long getMccmnc() {
        return mccmnc;
    }

    public short getCsq() {
        return csq;
    }

    public long getCellid() {
        return cellid;
    }

    public Date getEvt_ftime() {
        return evt_ftime;
    }

    public GeoPosition getLocation() {
        return location;
    }

    public double getPrecision_range() {
        return precision_range;
    }

}
