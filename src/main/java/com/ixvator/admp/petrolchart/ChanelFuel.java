package com.ixvator.admp.petrolchart;

import java.util.Date;

/**
 * One fuel-level reading for one channel; only this package can construct it.
 */
public class ChanelFuel {

	/**	Fuel Level	*/
	private int petrolData = 0;
	/** Channel Number	*/
	private int chanelNum = 0;
	/** TimeStamp	*/
	private Date petrolDateGMT;

	/**
	 * 	Chanel Fuel
	 * 	@param petrol fuel
	 * 	@param petrolDate date
	 * 	@param chanelN number
	 */
	ChanelFuel(int petrol, Date petrolDate, int chanelN) {
		petrolData = petrol;
		petrolDateGMT = petrolDate;
		chanelNum = chanelN;

	}
}
