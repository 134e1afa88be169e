/*
 * Holds one candidate vehicle for the selection table. Identity and last known position are fixed
 * at construction, and VehSelectionLogic fills in the approach values afterwards from route
 * callbacks. The numeric approach fields stay 0 until set, and sorting treats a distance of 0 as
 * no route.
 */
package com.ixvator.logistics.vehselection;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public class VehSelectionRow {

	private long truckId;
	private String model;
	private String regNumber;
	private GeoPosition currentPosition;
	/**
	 * Readable position: the route's start address or a reverse-geocoded address, and null when
	 * neither lookup succeeds.
	 */
	private String currentPositionStr;
	/**
	 * Road distance to the loading point in kilometres.
	 */
	private double approachDistance;
	/**
	 * Approach time in seconds: either the route duration or one day per started 500 km.
	 */
	private int approachTime;
	/**
	 * Seconds between now plus the route duration and the loading date; can be negative.
	 */
	private int waitBeforeLoadingTime;
	

	public VehSelectionRow(long truckId, String model, String regNumber, GeoPosition currentPosition) {
		
		this.truckId = truckId;
		this.model = model;
		this.regNumber = regNumber;
		
		this.currentPosition = currentPosition;
	}

	public double getApproachDistance() {
		return approachDistance;
	}

	public void setApproachDistance(double approachDistance) {
		this.approachDistance = approachDistance;
	}

	public int getApproachTime() {
		return approachTime;
	}

	public void setApproachTime(int approachTime) {
		this.approachTime = approachTime;
	}

	public int getWaitBeforeLoadingTime() {
		return waitBeforeLoadingTime;
	}

	public void setWaitBeforeLoadingTime(int waitBeforeLoadingTime) {
		this.waitBeforeLoadingTime = waitBeforeLoadingTime;
	}


	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return the regNumber
	 */
	public String getRegNumber() {
		return regNumber;
	}

	/**
	 * @return the currentPosition
	 */
	public GeoPosition getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * @return the currentPositionStr
	 */
	public String getCurrentPositionStr() {
		return currentPositionStr;
	}

	/**
	 * @return the truckId
	 */
	public long getTruckId() {
		return truckId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName())
							.append("[").append(truckId).append(" ")
							.append(model).append(" ").append(regNumber)
							.append(" P=").append(currentPosition).append(":").append(currentPositionStr)
							.append(" a: ").append(approachDistance).append(":").append(approachTime)
							.append(" W:").append(waitBeforeLoadingTime).append("]")
							;

		return sb.toString();
	}

	public void setCurrentPositionStr(String currentPositionStr) {
		this.currentPositionStr = currentPositionStr;
	}

}
