/*
 * Opens a frame showing a SpeedLimitTable filled with three hand-built VehicleSpeedLimit records,
 * so the table can be viewed outside the application. Closing the frame exits the JVM.
 */
package com.ixvator.admp.map.test;

import com.ixvator.admp.map.SpeedLimitTable;
import com.ixvator.admp.map.data.VehicleSpeedLimit;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class SpeedLimitComponentTest
{
	public static void main(String[] args)
	{
		List<VehicleSpeedLimit> data = new LinkedList<VehicleSpeedLimit>();
		// The first Date is 3600 ms, that is 3.6 seconds, before the second, which is the current
		// time.
		data.add(new VehicleSpeedLimit(1L, 10, 11, new Date(new Date().getTime() - 3600L), new Date(), 0L, true));
		data.add(new VehicleSpeedLimit(2L, 11, 12, new Date(new Date().getTime() - 3600L), new Date(), 0L, true));
		data.add(new VehicleSpeedLimit(3L, 12, 13, new Date(new Date().getTime() - 3600L), new Date(), 0L, true));
		
		
		SpeedLimitTable table = new SpeedLimitTable();
		// The data is set before the table is added to the frame and shown.
		table.setData(data);
		
		JFrame testFrame = new JFrame();
		testFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		testFrame.getContentPane().add(table, BorderLayout.CENTER);
		testFrame.setSize(600, 600);
		
		testFrame.setVisible(true);
	}
}
