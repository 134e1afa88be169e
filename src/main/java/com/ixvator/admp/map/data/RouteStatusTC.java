package com.ixvator.admp.map.data;

/**
 * A status a vehicle can take in a zone; it has the shape of a request's zone status.
 */
public class RouteStatusTC extends RouteStatusTask
{
	public RouteStatusTC(long id, String name, String value)
	{
		super(id, name, value);
	}
}
