/*
 * A plain settings holder: four event-related values (an object id, a time as text and as a Date,
 * and a note) with getters and setters, plus four numeric values with fixed defaults and getters
 * only. The fields are package-private, so code in this package can also assign them directly.
 */
package com.ixvator.admp.map;

import java.util.Date;

public class GlobalSettings {

    public void setEvt_ftime_date(Date evt_ftime) {
        this.evt_ftime_date = evt_ftime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setEvt_ftime(String evt_ftime) {
        this.evt_ftime = evt_ftime;
    }

    public void setIs_obj_id(long is_obj_id) {
        this.is_obj_id = is_obj_id;
    }


    public Date getEvt_ftime_date() {
        return evt_ftime_date;
    }

    public String getNote() {

        return note;
    }

    public String getEvt_ftime() {
        return evt_ftime;
    }

    public long getIs_obj_id() {
        return is_obj_id;
    }

    long is_obj_id ;
    String evt_ftime ;
    String note ;
    Date evt_ftime_date ;

    public long getAreaAttributeID() {
        return areaAttributeID;
    }

    public long getPerimeterAttributeID() {
        return perimeterAttributeID;
    }

    public long getPositionsUpdatePeriod() {
        return positionsUpdatePeriod;
    }

    public long getS_resourcetypeTableID() {
        return s_resourcetypeTableID;
    }

    /**
     * These four have no setters, so they change only through direct field access from this
     * package.
     */
    long areaAttributeID = 1000028l;
    long perimeterAttributeID = 1000027l;
    long positionsUpdatePeriod = 20000;

    long s_resourcetypeTableID = 480;

}
