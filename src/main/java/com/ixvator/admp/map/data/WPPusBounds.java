package com.ixvator.admp.map.data;

import java.awt.Rectangle;

/** Дополнительный класс, для базирование информации об областях определения загрывания мышки
 * над графическим элементом ({@link Rectangle})
 */
public class WPPusBounds {
    /**
     * Links a hover rectangle to the point, vehicle and speed limit drawn there.
     */
    private DrozdWaypoint point;
    private VehicleSpeedLimit speedLimit;
    private Vehicle vehicle;
    private Rectangle bounds;

    /**
     * Argument order differs from field order: point, bounds, vehicle, then speed limit.
     */
    public WPPusBounds(DrozdWaypoint point, Rectangle bounds, Vehicle vehicle, VehicleSpeedLimit speedLimit) {
        this.point = point;
        this.bounds = bounds;
        this.vehicle = vehicle;
        this.speedLimit = speedLimit;
    }

    /**Описание самой области определения грвания
     *
     * @return bound
     */
    public Rectangle getBounds() {
        return bounds;
    }

    /** Объект мониторинга
     *
     * @return vehicle
     */
    public Vehicle getVehicle() {
        return vehicle;
    }



    public VehicleSpeedLimit getSpeedLimit() {
        return speedLimit;
    }

    public DrozdWaypoint getPoint() {
        return point;
    }

}
