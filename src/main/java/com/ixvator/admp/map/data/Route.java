/*
 * A route entry for lists, built either as a simple named route with a URL or as a transport route
 * with document, loading, status and timing text. A tid of 0 marks the simple kind, which changes
 * toString. The many timing and status values are stored as strings exactly as given, without
 * parsing.
 */
package com.ixvator.admp.map.data;

import java.awt.image.BufferedImage;

public class Route implements Comparable<Route>
{
	private String name;
	private long id;
	private String url;
	
	private String sname;
	/**
	 * Stays 0 for routes made by the short constructor; toString relies on it.
	 */
	private long tid;
	private String documentno;
	private long is_d2track_id_first;
	private long is_d2track_id;
	private String loading;
	private String unloading;
	private BufferedImage icon;
	private String is_time_loading;
	private String is_time_unloading;
	private String is_date_dost;
	private String is_factdate_dost;
	private String is_datefree_tc;
	private int is_fact_track;
	private int is_perc_complete;
	private String is_statuslist_tc;
	private String is_statuslist_tz;
	private long is_tranportation_id;
	private String numNameTS;
	private String is_starttime_zone;
	private String is_d2track_id_time;
	private int is_obj_id;
	private String pname;
	
	/**
	 * Sets only name, id and url. Every other reference field is null and every other number is 0.
	 */
	public Route(long id, String name, String url)
	{
		this.name = name;
		this.id = id;
		this.url = url;
		this.tid = 0;
	}

	/**
	 * Leaves url null; tid is taken from the caller and may also be 0.
	 */
	public Route(long id, String name, String sname, long tid, String documentno,
			long is_d2track_id_first, long is_d2track_id, String loading, String unloading, 
			BufferedImage icon,	String is_time_loading, String is_time_unloading,
			String is_date_dost, String is_factdate_dost, String is_datefree_tc,
			int is_fact_track, int is_perc_complete, String is_statuslist_tc,
			String is_statuslist_tz, long is_tranportation_id, String numNameTS, 
			String is_starttime_zone, String is_d2track_id_time, int is_obj_id, String pname)
	{
		this.name = name;
		this.id = id;
		this.sname = sname;
		this.tid = tid;
		this.documentno = documentno;
		this.is_d2track_id_first = is_d2track_id_first;
		this.is_d2track_id = is_d2track_id;
		this.loading = loading;
		this.unloading = unloading;
		this.icon = icon;
		this.is_time_loading = is_time_loading;
		this.is_time_unloading = is_time_unloading;
		this.is_date_dost = is_date_dost;
		this.is_factdate_dost = is_factdate_dost;
		this.is_datefree_tc = is_datefree_tc;
		this.is_fact_track = is_fact_track;
		this.is_perc_complete = is_perc_complete;
		this.is_statuslist_tc = is_statuslist_tc;
		this.is_statuslist_tz = is_statuslist_tz;
		this.is_tranportation_id = is_tranportation_id;
		this.numNameTS = numNameTS;
		this.is_starttime_zone = is_starttime_zone;
		this.is_d2track_id_time = is_d2track_id_time;
		this.is_obj_id = is_obj_id;
		this.pname = pname;
	}
	
	public String getIs_d2track_id_time() 
	{
		return is_d2track_id_time;
	}
	
	public String getIs_starttime_zone() 
	{
		return is_starttime_zone;
	}
	
	public String getNumNameTS() 
	{
		return numNameTS;
	}
	
	public long getIs_tranportation_id() 
	{
		return is_tranportation_id;
	}
	
	public String getIs_statuslist_tz() 
	{
		return is_statuslist_tz;
	}
	
	public String getIs_statuslist_tc() 
	{
		return is_statuslist_tc;
	}
	
	public int getIs_perc_complete() 
	{
		return is_perc_complete;
	}
	
	public int getIs_fact_track() 
	{
		return is_fact_track;
	}
	
	public String getIs_datefree_tc() 
	{
		return is_datefree_tc;
	}
	
	public String getIs_factdate_dost()
	{
		return is_factdate_dost;
	}
	
	public String getIs_date_dost() 
	{
		return is_date_dost;
	}
	
	public String getIs_time_unloading() 
	{
		return is_time_unloading;
	}
	
	public String getIs_time_loading() 
	{
		return is_time_loading;
	}
	
	public int getIs_obj_id() 
	{
		return is_obj_id;
	}
	
	public BufferedImage getIcon()
	{
		return icon;
	}

	public String getUnloading() 
	{
		return unloading;
	}

	public String getLoading() 
	{
		return loading;
	}

	public long getIs_d2track_id() 
	{
		return is_d2track_id;
	}

	public long getIs_d2track_id_first() 
	{
		return is_d2track_id_first;
	}

	public String getDocumentno() 
	{
		return documentno;
	}

	public long getTid() 
	{
		return tid;
	}

	public String getSname() 
	{
		return sname;
	}

	public String getUrl()
	{
		return url;
	}
	
	public String getName()
	{
		return name;
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getPname()
	{
		return pname;
	}
	
	/**
	 * Sorts by name, then by the sign of the id difference. For equal names with ids 5 and 9,
	 * signum(5 - 9) gives -1. A null name throws NullPointerException.
	 */
	@Override
	public int compareTo(Route o)
	{
		int compareTo = name.compareTo(o.getName());
		return compareTo == 0 ? (int) Math.signum(id - o.getId()) : compareTo;
	}
	
	/**
	 * With tid 0 only the name is shown. Otherwise, for example, numNameTS "T1", documentno "D7"
	 * and name "R" give "T1 - D7 <<R>>".
	 */
	@Override
	public String toString()
	{
		if (tid == 0)
			return name;
		else
			return numNameTS + " - " + documentno + " <<" + name + ">>";
	}
}
