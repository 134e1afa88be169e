/*
 * Holds one refuelling record: a fuel reading with its time, an id, the start and end of filling
 * and the volume added. All values are set once in the constructor and read through getters.
 */
package com.ixvator.admp.petrolchart;

import java.util.Date;

public class FuelZS {
    private int petrolData;   //данные о топливе
    private Date petrolDateGMT;
    private long fuelID;

    private Date fuelStartTime;//время начала заправки
    private Date fuelEndTime;//время конца заправки

    private int liters;//сколько заправили

    //конструктор
    public FuelZS(int petrolData, Date petrolDateGMT, long fuelID, Date fuelStartTime, Date fuelEndTime, int liters) {
        // The Date arguments are stored as given, not copied, so the caller's Date objects are
        // shared with this record.
        this.petrolData = petrolData;
        this.petrolDateGMT = petrolDateGMT;
        this.fuelID = fuelID;
        this.fuelStartTime = fuelStartTime;
        this.fuelEndTime = fuelEndTime;
        this.liters = liters;
    }

    //геттеры

    public int getPetrolData() {
        return petrolData;
    }

    public Date getPetrolDateGMT() {
        return petrolDateGMT;
    }

    public long getFuelID() {
        return fuelID;
    }

    public Date getFuelStartTime() {
        return fuelStartTime;
    }

    public Date getFuelEndTime() {
        return fuelEndTime;
    }

    public int getLiters() {
        return liters;
    }

    @Override
    public String toString() {
        // The text includes the timing, the liters and the id, but leaves out petrolData and
        // petrolDateGMT.
        return "start = " + fuelStartTime + " end = " + fuelEndTime + " liters = " + liters + " index = " + fuelID;
    }
}
