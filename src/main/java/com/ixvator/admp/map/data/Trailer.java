/*
 * A trailer id with a display text.
 */
package com.ixvator.admp.map.data;

public class Trailer
{
	private long ID;
	private String value;
	
	/**
	 * The name is folded into value and not kept separately: ("A1", "Box") gives "A1 - Box".
	 */
	public Trailer(long ID, String value, String name)
	{
		this.ID = ID;
		this.value = value + " - " + name;
	}

	public long getId()
	{
		return ID;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
