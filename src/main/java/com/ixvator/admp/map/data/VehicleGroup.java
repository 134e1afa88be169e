package com.ixvator.admp.map.data;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

/**
 * Группа объекта мониторинга.
 * Каждый {@link Vehicle} обязательно привязан к определенной части организации, которая описана классом {@link VehicleGroup}
 */
public class VehicleGroup implements Comparable<VehicleGroup> {

    private String name;
    private long id;
    /**
     * Ordered by Vehicle.compareTo; a vehicle whose name and number match one already present is
     * not added.
     */
    private Set<Vehicle> vehicles = new TreeSet<Vehicle>();
    private BufferedImage icon;

    /**
     * Создания новой группы для хранения объекта мониторинга {@link Vehicle}
     *
     * @param id   Иденфикатор юнита
     * @param name Краткое имя организации
     */
    public VehicleGroup(long id, String name, BufferedImage icon) {
        this.name = name;
        this.id = id;
        this.icon = icon;
    }

    /**
     * Название утнита
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * ИД юнита
     *
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the live set; changes made through it alter the group.
     */
    public Set<Vehicle> getVehicles() {
        return vehicles;
    }

    @Override
    public int compareTo(VehicleGroup o) {

        int compareTo = this.name.compareTo(o.getName());

        // Ties on name fall back to id; signum of the long difference yields -1, 0 or 1, e.g. ids
        // 5 and 3 give 1.
        return (compareTo == 0 ? ((int) Math.signum(this.id - o.getId())) : compareTo);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Возвращает иконку юнита
     *
     * @return icon
     */
    public BufferedImage getIcon() {
        return icon;
    }
}
