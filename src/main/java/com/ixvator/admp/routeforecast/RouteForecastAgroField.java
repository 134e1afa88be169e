/*
 * Represents one agricultural field as an id, a name, a list of map positions outlining it, an
 * area, a perimeter and an active flag, plus a dirty flag that only setDirty changes. An id of 0
 * marks an unsaved field, and only such a field may be renamed. Fields sort by name, and two
 * fields are equal when id, name and points all match. hashCode uses only id and name, so equal
 * fields always share a hash.
 */
package com.ixvator.admp.routeforecast;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteForecastAgroField implements Comparable<RouteForecastAgroField> {

    private long id;
    private String name;
    private List<GeoPosition> points;
    private double area;
    private boolean active;
    private double perimeter;
    private boolean dirty;

    public RouteForecastAgroField(long id, String name, double area, double perimeter, boolean active, List<GeoPosition> points) {
        this.id = id;
        this.name = name;
        this.points = points;
        this.area = area;
        this.active = active;
        this.perimeter = perimeter;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<GeoPosition> getPoints() {
        return points;
    }

    public double getArea() {
        return area;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(RouteForecastAgroField o) {
        // Orders by name alone, so two different fields with the same name compare as 0 and keep
        // their relative order in a stable sort such as Collections.sort.
        return this.name.compareTo(o.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RouteForecastAgroField) {
            RouteForecastAgroField o = (RouteForecastAgroField) obj;
            return this.id == o.id
                    && (this.name == null ? o.name == null : this.name.equals(o.name))
                    && (this.points != null ? this.points.equals(o.points) : o.points == null);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(id);
        return 31 * result + (name == null ? 0 : name.hashCode());
    }

    public void setName(String name) {
        // Saved fields (id not 0) throw IllegalStateException: renaming a field with id 5 fails,
        // while one with id 0 is renamed.
        if (this.id == 0) {
            this.name = name;
        } else {
            throw new IllegalStateException("Can change names to unsaved AgroFields only!");
        }
    }

    public void setPoints(List<GeoPosition> points) {
        this.points = points;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public double getPerimeter() {
        return perimeter;
    }

    public void setPerimeter(double perimeter) {
        this.perimeter = perimeter;
    }

    public void resetField() {
        // Empties the existing point list in place, so any other holder of the same list sees it
        // emptied, then zeroes perimeter and area.
        points.clear();
        this.perimeter = 0.0d;
        this.area = 0.0d;
    }
}
