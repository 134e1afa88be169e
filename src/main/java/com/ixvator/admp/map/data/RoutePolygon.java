package com.ixvator.admp.map.data;

/**
 * A stored geo zone (is_poi_pol) that a route point can be tied to. Shows as its name.
 */
public class RoutePolygon
{
	private long id;
	private String name;

	public RoutePolygon(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
