/*
 * Opens a frame holding a RouteForecastForm, initialised with that frame before it is added and
 * packed, and centres it on screen; closing disposes only this window.
 */
package com.ixvator.admp.routeforecast;

import javax.swing.JFrame;

public class TestRouteForecast extends JFrame{

	public TestRouteForecast() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		RouteForecastForm form = new RouteForecastForm();
		form.init(this);
		
		
		getContentPane().add(form);
		pack();
	}
	
	public static void main(String[] args){
		TestRouteForecast form = new TestRouteForecast();
		form.setLocationRelativeTo(null);
		form.setVisible(true);
	}
}
