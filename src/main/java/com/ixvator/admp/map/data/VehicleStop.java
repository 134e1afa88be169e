/*
 * Describes a vehicle stop as an activity with a place, a distance and maximum speed since the
 * previous stop, an address string and an optional update time. It keeps its own copies of the
 * start and end dates for computing the stop length in seconds.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class VehicleStop extends VehicleActivity {

    private GeoPosition location;
    private double distanceToPreviousStop;
    private double maxSpeedToPreviousStop;
    private Date updated;
    /**
     * These shadow the base class fields of the same names and hold the same dates passed to the
     * constructor.
     */
    private Date start;
    private Date stop;
    private String url;

    public VehicleStop(long id, Vehicle vehicle, Date start, Date stop, GeoPosition location, double distanceToPreviousStop, double maxSpeedToPreviousStop, String url) {
        super(id, vehicle, start, stop);
        this.location = location;
        this.distanceToPreviousStop = distanceToPreviousStop;
        this.maxSpeedToPreviousStop = maxSpeedToPreviousStop;
        this.url = url;

        // Both start and stop are dereferenced here, so a null date throws NullPointerException
        // during construction.
        System.out.print(start.getTime()/1000+ " sec. start");
        System.out.print(stop.getTime()/1000 +" sec. end");
        System.out.print("stop = " +(stop.getTime() - start.getTime())/1000 + " sec.");

        this.start = start;
        this.stop = stop;

    }

    /**Возвращает адрес
     *
     * @return address
     */
    public String getAddress(){
        return url;
    }

    /**Возвращает интервал стоянки в секундах
     *
     * @return interval
     */
    public long getIntervalStop(){
        // Integer division drops the remainder: a stop of 90500 ms gives 90 seconds.
        return (stop.getTime() - start.getTime())/1000;
    }


    /**
     * Место стоянки
     */
    public GeoPosition getLocation() {
        return location;
    }


    /**
     * Расстояние от предыдущей стоянки
     */
    public double getDistanceToPreviousStop() {
        return distanceToPreviousStop;
    }


    @Override
    public String toString() {
        return "VehicleStop[" + getStart() + " - " + getFinish() + " location=" + location + "]";
    }

    public double getMaxSpeedToPreviousStop() {
        return maxSpeedToPreviousStop;
    }

    /**
     * Stays null until setUpdated is called, because the constructor does not set it.
     */
    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

}
