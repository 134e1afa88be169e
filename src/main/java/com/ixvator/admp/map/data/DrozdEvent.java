/*
 * Holds either a full event (time, note, format) or just a load string, plus an optional waypoint.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

public class DrozdEvent
{
	private Date evt_ftime;
	private String note;
	private String evt_format;
	private String load;
	private DrozdWaypoint point;
	
	public DrozdEvent(Date evt_ftime, String note, String evt_format) 
	{
		this.evt_ftime = evt_ftime;
		this.note = note;
		this.evt_format = evt_format;
	}

	/**
	 * Any non-null load makes getDate, getNote and getEvt_format return null.
	 */
	public DrozdEvent(String string)
	{
		this.load = string;
	}

	public void setPoint(DrozdWaypoint point)
	{
		this.point = point;
	}

	public DrozdWaypoint getPoint()
	{
		return point;
	}

	public Date getDate()
	{
		if (load == null)
			return evt_ftime;
		
		return null;
	}

	public String getNote()
	{
		if (load == null)
			return note;
		
		return null;
	}

	public String getEvt_format()
	{
		if (load == null)
			return evt_format;
		
		return null;
	}

	public String getLoad()
	{
		return load;
	}
	
}
