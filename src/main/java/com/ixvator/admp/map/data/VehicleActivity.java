/*
 * Holds one timed activity of a monitored vehicle: an id, the vehicle, and a start and finish
 * time. Subclasses add their own data, and this class supplies equality by id within the exact
 * same class, hashing by id, duration in milliseconds, and ordering by start time.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

/**
 * Базовый класс для активности объекта мониторинга
 */
public class VehicleActivity implements Comparable<VehicleActivity> {

    // Иденфикатор активности
    private long id;
    private Vehicle vehicle;
    private Date start;
    private Date finish;

    public VehicleActivity(long id, Vehicle vehicle, Date start, Date finish) {
        this.id = id;
        this.vehicle = vehicle;
        this.start = start;
        this.finish = finish;
    }

    /**
     * ИД активности
     */
    public long getId() {
        return id;
    }

    /**
     * Объект мониторинга, который осуществлял активность
     */
    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Время начала активности
     */
    public Date getStart() {
        return start;
    }

    /**
     * Время конца активности
     */
    public Date getFinish() {
        return finish;
    }


    /**
     * Продолжительность активности
     */
    public long getDuration() {
        // Gives milliseconds, and both dates must be set: a start of 10:00:00 and a finish of
        // 10:01:30 give 90000.
        return finish.getTime() - start.getTime();
    }

    /**
     * Проверка на равенство.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VehicleActivity)) return false;

        // Requires the exact same runtime class, so a stop and a movement with the same id are
        // never equal.
        if (!this.getClass().equals(obj.getClass())) return false;

        if (((VehicleActivity) obj).getId() == this.id) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public int compareTo(VehicleActivity o) {
        // Sorts by start time only, so two activities with equal starts compare as 0 even when
        // their ids differ.
        return start.compareTo(o.getStart());
    }
}
