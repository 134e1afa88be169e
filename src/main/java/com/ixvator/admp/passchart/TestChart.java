/*
 * Runs the passenger chart on its own in a 1000×600 window that exits on close, calling init with
 * a null frame and adding the panel itself.
 */
package com.ixvator.admp.passchart;

import javax.swing.JFrame;

public class TestChart extends JFrame
{
	public TestChart()
	{
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1000, 600);
		final PassangersChart chart = new PassangersChart();
		chart.init(1, null);
		getContentPane().add(chart);
	}
	
    public static void main(final String[] args) {
        final TestChart chart = new TestChart();        
        chart.setVisible(true);
    }
}
