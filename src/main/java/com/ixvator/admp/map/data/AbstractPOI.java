package com.ixvator.admp.map.data;

import java.awt.Color;

/**
 * Base of the map's points of interest. Id 0 means not yet saved. Every setter except setId marks
 * the POI dirty, and so does delete(); the savers write a POI only while it is dirty. Equality is
 * identity.
 */
public abstract class AbstractPOI
{
	private long id;
	private String name;
	private String description;
	private Color color;
	private boolean deleted;
	private boolean dirty;

	public AbstractPOI(long id, String name, String description, Color color)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		this.dirty = true;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
		this.dirty = true;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
		this.dirty = true;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void delete()
	{
		this.deleted = true;
		this.dirty = true;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	protected void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
}
