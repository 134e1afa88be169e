/*
 * Represents a named field outline: a list of map points with area, perimeter, an active flag and
 * a dirty flag. Fields sort by name, compare equal by id, name and point list, and hash by id
 * alone. An id of 0 marks an unsaved field, and only such a field may be renamed.
 */
package com.ixvator.admp.routetask;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteTaskAgroField implements Comparable<RouteTaskAgroField>
{
	private long id;
	private String name;
	private List<GeoPosition> points;
	private double area;
	private double perimeter;
	private boolean active;
	private boolean dirty;
	
	/**
	 * Keeps the given point list by reference, so later changes to that list show through
	 * getPoints. Dirty starts false.
	 */
	public RouteTaskAgroField(long id,String name,double area,double perimeter,boolean active,List<GeoPosition> points)
	{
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
	
	public long getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public List<GeoPosition> getPoints()
	{
		return points;
	}

	public double getArea() {
		return area;
	}

	public boolean isActive() {
		return active;
	}
	
	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int compareTo(RouteTaskAgroField o) {
		// Both names must be non-null, since String.compareTo dereferences its receiver and its
		// argument.
		return name.compareTo(o.getName());
	}
	
	public boolean equals(Object obj)
	{
		if(obj instanceof RouteTaskAgroField)
		{
			RouteTaskAgroField o = (RouteTaskAgroField)obj;
			if(this.id == o.id && (this.name==null?o.name==null:this.name.equals(o.name)) && (this.points!=null?this.points.equals(o.points):o.points==null))
			{
				return true;
			}
			
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Equal fields share an id, so hashing on id alone keeps hashCode consistent with equals.
		return Long.hashCode(id);
	}

	public void setName(String name) 
	{
		// Renaming is allowed only while id is 0; any other id throws IllegalStateException and
		// leaves the name unchanged.
		if(this.id == 0)
		{
			this.name = name;
		}
		else
		{
			throw new IllegalStateException("Can change names to unsaved AgroFields only!");
		}
	}

	public void setPoints(List<GeoPosition> points) 
	{
		this.points = points;
	}

	public void setArea(double area) 
	{
		this.area = area;
	}

	public double getPerimeter() 
	{
		return perimeter;
	}

	public void setPerimeter(double perimeter) 
	{
		this.perimeter = perimeter;
	}

	/**
	 * Empties the point list in place, so it must be non-null and mutable, and any holder of the
	 * same list sees it emptied. Area and perimeter drop to 0.
	 */
	public void resetField() 
	{
		this.points.clear();
		this.perimeter=0.0;
		this.area=0.0;
	}
}
