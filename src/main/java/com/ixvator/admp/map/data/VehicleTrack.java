package com.ixvator.admp.map.data;

import java.awt.Color;
import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Описание сегмента пути для пдстанной машины
 */
public class VehicleTrack {

    private List<DrozdWaypoint> waypoints;
    private Vehicle vehicle;
    private Color trackColor;
    private double trackLength;
    private GeoPosition currentPosition;
    private List<VehicleSpeedLimit> speedLimits;
    private List<DrozdEvent> event;

    /**
     * Конструкция маршрута
     *
     * @param vehicle      транспортное средство, по которому надо постоить маршрут
     * @param waypoints    Набор точек
     * @param trackColor   Цвет
     * @param trackLength  Длина
     * @param curPosition  Не используется; текущее местоположение берется из последней точки маршрута
     */
    public VehicleTrack(Vehicle vehicle,
                        List<DrozdWaypoint> waypoints,
                        Color trackColor,
                        double trackLength,
                        GeoPosition curPosition, List<VehicleSpeedLimit> speedLimits) {

        this.vehicle = vehicle;
        this.trackColor = trackColor;
        // The list is kept by reference; currentPosition is taken once here, so later additions do
        // not move it.
        this.waypoints = waypoints;
        this.trackLength = trackLength;
        // Events are not set here and stay null until setEvent.
        this.speedLimits = speedLimits;

        // The current position is the last waypoint's position, not the curPosition argument; it
        // stays null for a null or empty list.
        if (waypoints != null && waypoints.size() > 0) {
            this.currentPosition = waypoints.get(waypoints.size() - 1).getPosition();
        }
    }

    public void setEvent(List<DrozdEvent> e){
        this.event = e;
    }

    public List<DrozdEvent> getEvent(){
        return event;
    }

    /**
     * Точки маршрута
     */
    public List<DrozdWaypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * Указатель на транспортное средство
     */
    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Цвет маршрута
     */
    public Color getTrackColor() {
        return trackColor;
    }

    /**
     * Протяженность маршрута
     */
    public double getTrackLength() {
        return trackLength;
    }

    /**
     * Текущее местоположение объекта
     */
    public GeoPosition getCurrentPosition() {
        return currentPosition;
    }


    public List<VehicleSpeedLimit> getSpeedLimits() {
        return speedLimits;
    }

    /**
     * Replaces the list given at construction.
     */
    public void setSpeedLimits(List<VehicleSpeedLimit> speedLimits) {
        this.speedLimits = speedLimits;
    }
}
