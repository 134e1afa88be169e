/*
 * A mutable map field: a named polygon of GeoPositions with its area, perimeter, colour and
 * active, dirty and agro-field flags. Id 0 marks a field that is not yet saved, and only such a
 * field may be renamed. Ordering uses the name; equality uses id, name and points.
 */
package com.ixvator.admp.map.data;

import java.awt.Color;
import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class AgroField implements Comparable<AgroField>
{
	private long id;
	private String name;
	private List<GeoPosition> points;
	private double area;
	private double perimeter;
	private boolean active;
	private boolean dirty;
	private boolean isAgroField;
	private Color color;
	
	/**
	 * The other fields keep Java defaults, so id is 0 and points is null until set.
	 */
	public AgroField()
	{
		isAgroField = true;
	}
	
	public AgroField(long id, String name, double area, double perimeter, boolean active, List<GeoPosition> points, Color color)
	{
		this.id = id;
		this.name = name;
		this.points = points;
		this.area = area;
		this.active = active;
		this.perimeter = perimeter;
		this.isAgroField = true;
		this.color = color;
	}
	
	public void setColor(Color color)
	{
		this.color = color;
	}
	
	public void setIsAgroField(boolean agroField) 
	{
		this.isAgroField = agroField;
	}
	
	public boolean isAgroField()
	{
		return isAgroField;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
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

	public double getArea()
	{
		return area;
	}

	public boolean isActive()
	{
		return active;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	@Override
	public int compareTo(AgroField o)
	{
		// Orders by name; a null name on either side throws NullPointerException.
		return name.compareTo(o.getName());
	}

	/**
	 * Area, perimeter, colour and the flags are ignored. Two fields with the same id and name but
	 * different point lists are unequal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof AgroField)
		{
			AgroField o =  (AgroField) obj;
			if (id == o.id && ((name == null) ? (o.name == null) : name.equals(o.name)) &&
					(points != null ? points.equals(o.points) : o.points == null))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Renaming is allowed only while id is 0. Once setId(42) has run, any call throws
	 * IllegalStateException.
	 */
	public void setName(String name)
	{
		if (id == 0)
			this.name = name;
		else
			throw new IllegalStateException("Can change names to unsaved AgroFields only!");
			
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
	 * Clears the shared points list in place, so every holder of that list sees it emptied; points
	 * must be non-null.
	 */
	public void resetField() {
		points.clear();
		perimeter = 0;
		area = 0;
	}
}
