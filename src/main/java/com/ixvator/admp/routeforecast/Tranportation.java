/*
 * Holds eight values, all set by the constructor and read through getters; there are no setters,
 * though both Date values are returned as the same objects that were passed in.
 */
package com.ixvator.admp.routeforecast;

import java.util.Date;

public class Tranportation {

	private long is_tranportation;
	private int percent;
	private int km;
	private String s_res_status;
	private Date is_datefree_tc;
	private Date routeStartDate;
	private long s_resource_id;
	private int is_average_speed;

	/**
	 * Arguments are stored as given without checks, so null dates and status are kept.
	 */
	public Tranportation(long is_tranportation, int percent, int km, String s_res_status, Date is_datefree_tc, Date routeStartDate, long s_resource_id, int is_average_speed){
		this.is_tranportation = is_tranportation;
		this.percent = percent;
		this.km=km;
		this.s_res_status=s_res_status;
		this.is_datefree_tc=is_datefree_tc;
		this.routeStartDate = routeStartDate;
		this.s_resource_id = s_resource_id;
		this.is_average_speed = is_average_speed;
	}

	/**
	 * The int field is widened to long on return.
	 */
	public long getIs_average_speed(){
		return is_average_speed;
	}

	public long getS_resource_id(){

		return s_resource_id;
	}

	public long getIs_tranportation() {
		return is_tranportation;
	}
	public Date getRouteStartDate() {
		return routeStartDate;
	}

	public Date getIs_datefree_tc(){
		return is_datefree_tc;
	}

	public String getS_res_status(){
		return s_res_status;
	}

	public int getPercent(){
		return percent;
	}

	public int getKm(){
		return km;
	}

}
