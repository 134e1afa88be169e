/*
 * An organisation's id and name, held read-only.
 */
package com.ixvator.admp.map.data;

public class Org
{
	private long id;
	private String orgname; 
	
	public Org(long id, String orgname)
	{
		this.id = id;
		this.orgname =  orgname;
	}

	public long getId() 
	{
		return id;
	}
	
	public String getOrgname() 
	{
		return orgname;
	}
	
}
