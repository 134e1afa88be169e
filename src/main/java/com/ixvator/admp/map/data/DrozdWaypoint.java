/*
 * A map waypoint carrying a GPS fix's time, velocity, satellite count and GSM level, a preview
 * flag, and an average velocity set after construction.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

import org.jdesktop.swingx.mapviewer.Waypoint;

public class DrozdWaypoint extends Waypoint
{
	/**
	 * Named bounds for GSM and satellite values, for use by callers; this class never checks them.
	 */
	public static final int MAX_GSM_LEVEL = 31;
	public static final int BAD_GSM_LEVEL = 8;
	public static final int UNKNOWN_GSM_LEVEL = 99;

	public static final int UNKNOWN_GSM_NETWORK = 0;

	public static final int MIN_GPS_NSAT_LEVEL = 3;
	public static final int MAX_GPS_NSAT_LEVEL = 12;

	private Date rmc_ftime;
	private int rmc_vel;
	private int rmc_nsat;
	private int rmc_csq;
	private boolean preview;
	private double avgVelocity;
	
	/**
	 * Note the argument order: gsmLevel is stored as rmc_csq and gpsLevel as rmc_nsat. avgVelocity
	 * stays 0 until setAvgVelocity is called.
	 */
	public DrozdWaypoint(double lat, double lon, Date time, int velocity, int gsmLevel, int gpsLevel, boolean preview)
	{
		super(lat, lon);
		this.rmc_ftime = time;
		this.rmc_vel = velocity;
		this.rmc_nsat = gpsLevel;
		this.rmc_csq = gsmLevel;
		this.preview = preview;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("VWP[").append(getPosition()).append("]").toString();
	}

	public Date getTime()
	{
		return rmc_ftime;
	}

	public int getVelocity()
	{
		return rmc_vel;
	}

	/**
	 * Equality compares position, time and velocity only; rmc_ftime must be non-null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		if (obj instanceof DrozdWaypoint)
		{
			DrozdWaypoint vw = (DrozdWaypoint) obj;
			if (vw.getPosition().equals(getPosition())
					&& rmc_ftime.equals(vw.rmc_ftime)
					&& rmc_vel == vw.rmc_vel)
				return true;
			
			return false;
		}
		else		
			return false;
	}
	
	public int getGPSNSat() {
		return rmc_nsat;
	}

	public int getGSMLevel() {
		return rmc_csq;
	}

	public double getAvgVelocity()
	{
		return avgVelocity;
	}
	
	public void setAvgVelocity(double avgVelocity)
	{
		this.avgVelocity = avgVelocity;
	}

	public boolean isPreview()
	{
		return preview;
	}
}
