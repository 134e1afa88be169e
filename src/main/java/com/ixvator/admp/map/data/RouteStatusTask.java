package com.ixvator.admp.map.data;

/**
 * A status a zone of a transport request can take; value is the code stored on the zone. Shows as
 * its name.
 */
public class RouteStatusTask
{
	private String name;
	private String value;

	public RouteStatusTask(long id, String name, String value)
	{
		this.name = name;
		this.value = value;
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
