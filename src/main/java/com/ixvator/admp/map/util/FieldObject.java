/*
 * Pairs a name with a list of geographic points; the constructor stores the given list itself,
 * without copying it.
 */
package com.ixvator.admp.map.util;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class FieldObject
{
	private String name = null;
	private List<GeoPosition> points = null;
	
	public FieldObject(String n, List<GeoPosition> p)
	{
		name = n;
		points = p;
	}
	
	public String getName()
	{
		return name;
	}
	public List<GeoPosition> getPoints()
	{
		return points;
	}
}
