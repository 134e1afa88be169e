/*
 * Opens a frame holding an initialised RouteTaskForm, sized by pack and centred on screen; closing
 * it disposes the frame.
 */
package com.ixvator.admp.routetask;

import javax.swing.JFrame;

public class TestRouteTask extends JFrame {

	public TestRouteTask() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		RouteTaskForm fm = new RouteTaskForm();
		fm.init(this);
		getContentPane().add(fm);
		
		
		pack();
		
	
	}
	
	
	public static void main(String[] args) {
		TestRouteTask frm = new TestRouteTask();
		frm.setLocationRelativeTo(null);
		frm.setVisible(true);
	}

}
