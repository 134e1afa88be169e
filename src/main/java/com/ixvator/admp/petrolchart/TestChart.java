/*
 * Opens a 1000 by 600 window holding one PetrolVSVelocityChart, initialised with init(1, null),
 * and exits the program when the window closes.
 */
package com.ixvator.admp.petrolchart;

import javax.swing.JFrame;

public class TestChart extends JFrame {

	public TestChart() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1000, 600);

		PetrolVSVelocityChart c = new PetrolVSVelocityChart();
		c.init(1,null);
		getContentPane().add(c);
	}


	public static void main(String[] arg) {
		TestChart te  = new TestChart();
		te.setVisible(true);
	}
}
