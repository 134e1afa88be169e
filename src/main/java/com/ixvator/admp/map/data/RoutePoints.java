/*
 * A route point with raw x/y coordinates, a GeoPosition derived from them once, an icon, GPS fix
 * data, a name and a transportation id. It has no setters, so position always matches x and y.
 */
package com.ixvator.admp.map.data;

import java.awt.image.BufferedImage;
import java.util.Date;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RoutePoints
{
	private long id;
	private double x;
	private double y;
	private GeoPosition position;
	private boolean flagPoints;
	private BufferedImage icon;
	private Date rmc_ftime;
	private int rmc_vel;
	private int rmc_nsat;
	private int rmc_csq;
	private boolean preview;
	private String name;
	private long tranportationID;
	
	
	/**
	 * x is treated as longitude and y as latitude: x = 30.5, y = 59.9 give GeoPosition(59.9,
	 * 30.5). As in DrozdWaypoint, gsmLevel is stored as rmc_csq and gpsLevel as rmc_nsat.
	 */
	public RoutePoints(String name, long id, double x, double y, boolean flagPoints, BufferedImage icon,
				Date time, int velocity, int gsmLevel, int gpsLevel, boolean preview, long tranportationID)
	{
		this.x = x;
		this.id = id;
		this.y = y;
		this.flagPoints = flagPoints;
		this.position = new GeoPosition(y, x);
		this.icon = icon;
		this.rmc_ftime = time;
		this.rmc_vel = velocity;
		this.rmc_nsat = gpsLevel;
		this.rmc_csq = gsmLevel;
		this.preview = preview;
		this.name = name;
		this.tranportationID = tranportationID; 
	}

	public long getTranportationID() 
	{
		return tranportationID;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public Date getTime() {
		return rmc_ftime;
	}

	public int getVelocity() {
		return rmc_vel;
	}

	public int getGPSNSat() {
		return rmc_nsat;
	}

	public int getGSMLevel() {
		return rmc_csq;
	}

	public boolean isPreview() {
		return preview;
	}

	public BufferedImage getIcon()
	{
		return icon;
	}

	public boolean getFlagPoints()
	{
		return flagPoints;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public long getId()
	{
		return id;
	}

	public GeoPosition getPosition()
	{
		return position;
	}

}
