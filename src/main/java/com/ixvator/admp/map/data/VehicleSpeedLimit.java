/*
 * Holds one speed limit: a minimum and maximum speed, a from/to period, a job id and an active
 * flag, plus deleted and dirty flags. Every setter only assigns its own field and none marks the
 * limit dirty, so callers must call setDirty and setDeleted themselves. Limits order by fromDate
 * alone, so two limits that start at the same moment compare as equal.
 */
package com.ixvator.admp.map.data;

import java.util.Date;

/**
 * A speed limit of a vehicle over a period, for a kind of job. Id 0 means not yet saved. Limits
 * sort by their start date. Equality is identity: unsaved limits all have id 0.
 */
public class VehicleSpeedLimit implements Comparable<VehicleSpeedLimit>
{
	private long id;
	private int speedMin;
	private int speedMax;
	private Date fromDate;
	private Date toDate;
	private long jobID;
	private boolean active;
	private boolean deleted;
	/**
	 * Stays false until setDirty is called; changing a field does not set it.
	 */
	private boolean dirty;

	public VehicleSpeedLimit(long id, int speedMin, int speedMax, Date fromDate, Date toDate, long jobID, boolean active)
	{
		this.id = id;
		this.speedMin = speedMin;
		this.speedMax = speedMax;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.jobID = jobID;
		this.active = active;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getSpeedMin()
	{
		return speedMin;
	}

	public void setSpeedMin(int speedMin)
	{
		this.speedMin = speedMin;
	}

	public int getSpeedMax()
	{
		return speedMax;
	}

	public void setSpeedMax(int speedMax)
	{
		this.speedMax = speedMax;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate(Date fromDate)
	{
		this.fromDate = fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}

	public void setToDate(Date toDate)
	{
		this.toDate = toDate;
	}

	public long getJobID()
	{
		return jobID;
	}

	public void setJobID(long jobID)
	{
		this.jobID = jobID;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	@Override
	public int compareTo(VehicleSpeedLimit o)
	{
		// A null fromDate on either side throws NullPointerException. Equal start dates give 0, so
		// a sorted set would keep only one of two limits that start together.
		return fromDate.compareTo(o.getFromDate());
	}

	@Override
	public String toString()
	{
		// Null dates print as "null", and " active" appears only while the flag is set, e.g.
		// "VSL[5 10-60 <from> - <to> job=3 active]".
		return new StringBuilder("VSL[").append(id).append(" ").append(speedMin).append("-").append(speedMax).append(" ")
				.append(fromDate).append(" - ").append(toDate).append(" job=").append(jobID).append(active ? " active" : "").append("]").toString();
	}
}
