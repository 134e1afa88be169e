/*
 * Holds a class logger and an empty main, so running it does nothing.
 */
package com.ixvator.admp.map.directions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectionTest {
	private static final Log log = LogFactory
			.getLog(DirectionTest.class);
	
	public static void main(String[] args) throws Exception {
	}
}
