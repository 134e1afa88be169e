/*
 * A named field outline held as a list of map positions, with an area, a perimeter, an active flag
 * and a dirty flag; instances sort by name, and equality looks only at id, name and points.
 */
package com.ixvator.admp.routefinder;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteFinderAgroField implements Comparable<RouteFinderAgroField> {
	
	private long id;
	private String name;
	
	private List<GeoPosition> points;	
	
	private double area;
	private double perimeter;
	
	private boolean active;
	private boolean dirty;
	

	
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Keeps the given list itself, so resetField and outside changes to that list affect each
	 * other.
	 */
	public RouteFinderAgroField(long id, String name, double area, double perimeter,boolean active, List<GeoPosition> points) {
		this.id = id;
		this.name = name;
		this.points = points;
		this.area = area;
		this.active = active;
		this.perimeter = perimeter;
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
	public int compareTo(RouteFinderAgroField o) {
		
		return name.compareTo(o.getName());
	}
	
		
	@Override
	public boolean equals(Object obj) {		
		
		if (obj instanceof RouteFinderAgroField) {
			
			RouteFinderAgroField o = (RouteFinderAgroField) obj;
			
			// Area, perimeter, active and dirty play no part in equality.
			if (this.id != o.id || (name == null ? o.name != null : !this.name.equals(o.name))) {
				return false;
			}						
																					
			if (points != null ? !this.points.equals(o.points) : o.points != null) {
				return false;
			}
				
		} else {
			return false;
		}
				
		return true;
	}

	/**
	 * Only an object with id 0 can be renamed; any other id throws IllegalStateException.
	 */
	public void setName(String name) {
		
		if (id == 0) {
		
			this.name = name;
			
		} else {
			
			throw new IllegalStateException ("Can change names to unsaved AgroFields only!");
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

	/**
	 * Clears the points list in place, which requires the list to be non-null.
	 */
	public void resetField() {  
				
		points.clear();
		perimeter = 0;
		area = 0;
				
	}
		
}
