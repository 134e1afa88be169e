package com.ixvator.admp.map.data;

import java.awt.image.BufferedImage;

import org.jfree.util.Log;

/**
 * Транспортное средство, описание.
 */
public class Vehicle implements Comparable<Vehicle> {

    /**
     * Equality rests on this field alone; the other identifiers play no part in
     * equals.
     */
    private long ID;
    private long objID;
    private long devID;
    private long typeID;
    private VehicleGroup group;
    private String name;
    private String regNumber;
    private double applicationWidth;
    private BufferedImage icon;
    private String evt_format;

    /**
     * Создание стандартного экемпляляра {@link Vehicle}
     *
     * @param ID                   Иденфикатор развоза
     * @param objID                Идентификатор объета
     * @param devID                Идентификатор устройвства на борту объекта мониторинга
     * @param name                 Краткое имя объекта
     * @param regNumber            Регистрационный номер объекта
     * @param applicationWidth     Ширина приспособления
     * @param group                Group the specified
     * @param typeID               Type identifier
     * @param icon                 Icon
     * @param evt_format           Event format
     */
    public Vehicle(long ID, long objID, long devID, String name, String regNumber, double applicationWidth, VehicleGroup group, long typeID, BufferedImage icon, String evt_format) {
        this.ID = ID;
        this.objID = objID;
        this.devID = devID;
        this.name = name;
        this.regNumber = regNumber;
        this.applicationWidth = applicationWidth;
        this.group = group;
        this.typeID = typeID;
        this.icon = icon;
        this.evt_format = evt_format;
    }

    /** Проверака равенства
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Vehicle)) return false;

        // Two vehicles are equal whenever objID matches, even if ID, devID, name or group differ.
        if (objID == ((Vehicle) obj).objID) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Long.hashCode(objID);
    }

    public String getEvt_format(){
        return evt_format;

    }

    public void setEvt_format(String e){
            evt_format = e;
    }
    /**
     * Возвращает тип объекта
     *
     * @return id ID type
     */
    public long getTypeID() {
        return typeID;
    }

    /**
     * ИД развоза
     *
     * @return id
     */
    public long getID() {
        return ID;
    }

    /**
     * ИД транспортного средства
     *
     * @return object id
     */
    public long getObjID() {
        return objID;
    }

    /**
     * Возвращает уникальный идентефикатор устройства
     *
     * @return device id
     */
    public long getDevID() {
        return devID;
    }

    /**
     * Краткое имя объекта
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Регистрационный номер объекта
     *
     * @return reg
     */
    public String getRegNumber() {
        return regNumber;
    }

    @Override
    public String toString() {
        // Shows name and number joined by " - ", e.g. name "T-1" and number "AB123" give "T-1 -
        // AB123".
        return name + " - " + regNumber;
    }

    /**
     * Метод сравнения {@link Vehicle} по имени и регистрационному номеру
     */
    public int compareTo(Vehicle o) {

        int nameCompare = 0;
        // Orders by name, then by registration number; both must be non-null on both sides or
        // compareTo throws NullPointerException. A TreeSet of vehicles keys on these two fields,
        // not objID, so equal name and number count as one entry.
        if ((nameCompare = this.name.compareTo(o.getName())) == 0) {
            return this.regNumber.compareTo(o.getRegNumber());
        }

        return nameCompare;
    }

    public double getApplicationWidth() {
        return applicationWidth;
    }

    /**
     * Метод возвращает изображения иконки для данного объекта мониторинга, либо свойственна для данной группы
     *
     * @return Image icon
     */
    public BufferedImage getIcon() {
        // Without its own icon the vehicle shows its group's icon, so group must then be non-null;
        // the result is null if the group has no icon either.
        if (icon == null) {
            // Logs at info level on every call.
            Log.info("group.getIcon() = " + group.getIcon() + " vec = " + name);
            return this.group.getIcon();
        }

        Log.info("icon = " + icon + " vec = " + name);
        return icon;
    }
}
