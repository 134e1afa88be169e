package com.ixvator.admp.map.data;

/**
 * A kind of job with the speed bounds it allows. Jobs sort by name, then by id, and show as their
 * name.
 */
public class VehicleJob implements Comparable<VehicleJob>
{
	private long id;
	private String name;
	private int minSpeed;
	private int maxSpeed;

	public VehicleJob(long id, String name, int minSpeed, int maxSpeed)
	{
		this.id = id;
		this.name = name;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
	}

	public long getId()
	{
		return id;
	}

	public int getMinSpeed()
	{
		return minSpeed;
	}

	public int getMaxSpeed()
	{
		return maxSpeed;
	}

	@Override
	public int compareTo(VehicleJob o)
	{
		int compareTo = name.compareTo(o.name);
		return compareTo == 0 ? Long.compare(id, o.getId()) : compareTo;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
