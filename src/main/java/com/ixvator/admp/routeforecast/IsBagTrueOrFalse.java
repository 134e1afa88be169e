package com.ixvator.admp.routeforecast;

/**
 * A vehicle (s_resource_id) that selectBagTS.sql lists for the trailer: its position is flagged.
 */
public class IsBagTrueOrFalse {

	private long s_resource_id;

	public IsBagTrueOrFalse(long s_resource_id){
		this.s_resource_id = s_resource_id;
	}

	public long getS_resource_id(){
		return s_resource_id;
	}
}
