package com.ixvator.admp.map.data;

/**
 * A status a zone of a transport request can take; value is the code stored on the zone. Shows as
 * its name.
 */
public class RouteStatusTask
{
	private long id;
	private String name;
	private String value;

	public RouteStatusTask(long id, String name, String value)
	{
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
