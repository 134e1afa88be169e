/*
 * Describes a movement interval of a vehicle, adding average speed, maximum speed and distance
 * covered to the base activity's id and times.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

public class VehicleMovement extends VehicleActivity {

    private double avgVelocity;
    private int maxVelocity;
    private double distance;

    public VehicleMovement(long id, Vehicle vehicle, Date start, Date finish, double avgVelocity, int maxVelocity, double distance) {
        super(id, vehicle, start, finish);

        this.avgVelocity = avgVelocity;
        this.maxVelocity = maxVelocity;
        this.distance = distance;
    }

    /**
     * Средняя скорость
     */
    public double getAvgVelocity() {
        return avgVelocity;
    }

    /**
     * Максимальная скорость
     */
    public int getMaxVelocity() {
        return maxVelocity;
    }

    /**
     * Пройденное расстояние
     *
     * @return distance
     */
    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        // Shows both times and the three statistics, for example VehicleMove[start  -  finish
        // avgV=42.5 maxV=60 len=12.3].
        return "VehicleMove[" + getStart() + "  -  " + getFinish() + " avgV=" + avgVelocity + " maxV=" + maxVelocity + " len=" + distance + "]";
    }
}
