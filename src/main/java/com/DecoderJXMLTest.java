/*
 * Calls DBProvider.getZip with id 0 and prints any exception it throws.
 */
package com;

import com.ixvator.admp.util.DBProvider;

public class DecoderJXMLTest {
	public static void main(String[] arg){
		try {
			DBProvider.getZip(0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
