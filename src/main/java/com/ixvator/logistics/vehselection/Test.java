/*
 * Launches the vehicle selection form in a standalone window, then passes a loading date three
 * days ahead and a loading position so that the vehicle lookup starts.
 */
package com.ixvator.logistics.vehselection;

import java.util.Date;

import javax.swing.JFrame;

public class Test {
	
	public static void main(final String[] args) {
		
		VehicleSelectionForm form = new VehicleSelectionForm();
		JFrame frame = new JFrame();
		form.init(frame);
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1000, 700);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		form.setLoadingDate(new Date(System.currentTimeMillis()+259200000l));
		form.setLoadingPosition("asldkfjlaskjdflksda f|48.395785,34.818786");
	    
	}
}
