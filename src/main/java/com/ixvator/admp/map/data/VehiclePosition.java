package com.ixvator.admp.map.data;

import com.ixvator.admp.routeforecast.Tranportation;

import java.util.ArrayList;
import java.util.Date;

import org.jdesktop.swingx.mapviewer.Waypoint;

/** Класс описывающий положения транспортного средства в текущий момент времени.
 * Кроме описание текущего положения объекта мониторинга, он содержит временную отметку
 * последнего обновления.
 */
public class VehiclePosition {

    private Waypoint position;
    private Vehicle vehicle;
    private Date lastUpdateTime;
    private Date latestPointDate;
    private int latestPointVelocity;
    private Date lastMovementPointDate;
    private int latestPointVelocityVector;
    private int statePower;
    private double distance;
    private int status_list;
    /**
     * Package-private; set only by the second constructor and null after the first.
     */
    ArrayList<Tranportation> tranportation;
    private boolean isBagYesOrNo;
    private int get_fuel_liters;
    private Date evt_ftime;
    private byte battery_power;
    private boolean flagColorIconControl;

    /**
     * Returns the direction of movement, not the speed.
     */
    public int getVec() {
        return latestPointVelocityVector;
    }

    /**
     * @param vehicle                   Транспортное средство
     * @param position                  Точка геопозиции, с которой стартует графическое представление
     * @param latestPointDate           Время последнего определения географических координат
     * @param lastUpdateTime            Время последнего обновления точки в контейнере
     * @param latestPointVelocity       Скорость
     * @param latestPointVelocityVector Направление движения транспортного средства
     * @param lastMovementPointDate     Время последнего изменения местоположения
     * @param statePower                Состояние питания GPS навигатора
     */
    public VehiclePosition(Vehicle vehicle, Waypoint position, Date latestPointDate, Date lastUpdateTime, int latestPointVelocity, int latestPointVelocityVector, Date lastMovementPointDate, int statePower, int get_fuel_liters, Date evt_ftime, byte battery_power) {
        // This form fills fuel, event time and battery; status list, distance, transportation list
        // and bag flag stay at 0, 0.0, null and false.
        this.vehicle = vehicle;
        this.position = position;
        this.latestPointDate = latestPointDate;
        this.lastUpdateTime = lastUpdateTime;
        this.latestPointVelocity = latestPointVelocity;
        this.latestPointVelocityVector = latestPointVelocityVector;
        this.lastMovementPointDate = lastMovementPointDate;
        this.statePower = statePower;
        this.get_fuel_liters = get_fuel_liters;
        this.evt_ftime = evt_ftime;
        this.battery_power = battery_power;
        // The icon color flag always starts false and changes only through its setter.
        flagColorIconControl = false;
    }

    /**
     * @param vehicle                   Транспортное средство
     * @param position                  Точка геопозиции, с которой стартует графическое представление
     * @param latestPointDate           Время последнего определения географических координат
     * @param lastUpdateTime            Время последнего обновления точки в контейнере
     * @param latestPointVelocity       Скорость
     * @param latestPointVelocityVector Направление движения транспортного средства
     * @param lastMovementPointDate     Время последнего изменения местоположения
     * @param statePower                Состояние питания GPS навигатора
     */
    public VehiclePosition(Vehicle vehicle, Waypoint position, Date latestPointDate, Date lastUpdateTime, int latestPointVelocity, int latestPointVelocityVector, Date lastMovementPointDate, int statePower, int status_list, double distance, ArrayList<Tranportation> tranportation, boolean isBagYesOrNo) {
        // This form fills status list, distance, transportation and bag flag; fuel and battery
        // stay 0 and evt_ftime stays null.
        this.vehicle = vehicle;
        this.position = position;
        this.latestPointDate = latestPointDate;
        this.lastUpdateTime = lastUpdateTime;
        this.latestPointVelocity = latestPointVelocity;
        this.latestPointVelocityVector = latestPointVelocityVector;
        this.lastMovementPointDate = lastMovementPointDate;
        this.statePower = statePower;
        this.distance = distance;
        this.status_list = status_list;
        this.tranportation = tranportation;
        this.isBagYesOrNo = isBagYesOrNo;
        flagColorIconControl = false;

    }

    public boolean getFlagColorIconControl(){
        return flagColorIconControl;
    }

    public void setFlagColorIconControl (boolean flag){
        this.flagColorIconControl = flag;
    }

    public boolean getIsBagYesOrNo(){
        return this.isBagYesOrNo;
    }

    public ArrayList<Tranportation> getTranportation() {
        return tranportation;
    }

    public Waypoint getPosition() {
        return this.position;
    }

    /**
     * Returns the status_list value.
     */
    public int getStatusList_tc(){
        return this.status_list;
    }

    /**
     * Always 0 when built with the second constructor.
     */
    public int getGet_fuel_liters() {
        return get_fuel_liters;
    }

    public Date getEvt_ftime() {
        return evt_ftime;
    }

    public byte getBattery_power() {
        return battery_power;
    }

    /**
     * Транспортное средство
     */
    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Время последнего обновления точки в контейнере
     *
     * @return date
     */
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Время последнего определения географических координат
     */
    public Date getLatestPointDate() {
        return latestPointDate;
    }


    /**
     * Скорость
     *
     * @return velocity
     */
    public int getLatestPointVelocity() {
        return latestPointVelocity;
    }

    /**
     * Проверка на равенство
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (obj instanceof VehiclePosition) {
            VehiclePosition o = (VehiclePosition) obj;
            // Compares velocity, update time, position, point date and vehicle (by objID only);
            // direction, power, fuel, distance and the flags are ignored. The four objects on this
            // side must be non-null or a NullPointerException follows.
            return this.latestPointVelocity == o.latestPointVelocity &&
                    this.lastUpdateTime.equals(o.lastUpdateTime) &&
                    this.position.equals(o.position) &&
                    this.latestPointDate.equals(o.latestPointDate) &&
                    this.vehicle.equals(o.vehicle);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built only from fields whose hashCode agrees with equals used above. The vehicle keeps
        // positions of different vehicles apart, as equals throws on those without a fix.
        int result = latestPointVelocity;
        result = 31 * result + (lastUpdateTime != null ? lastUpdateTime.hashCode() : 0);
        result = 31 * result + (latestPointDate != null ? latestPointDate.hashCode() : 0);
        result = 31 * result + (vehicle != null ? vehicle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the update time.
        return "VP[" + lastUpdateTime + "]";
    }

    /**
     * Время последней смены координат
     *
     * @return date
     */
    public Date getLastMovementPointDate() {
        return lastMovementPointDate;
    }

    public int getStatePower() {
        return statePower;
    }

    public double getDistance() {
        return distance;
    }

}
