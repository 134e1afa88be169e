/*
 * Standalone Swing launcher that shows a DoorChart in a 1000×600 window which ends the program
 * when closed.
 */
package com.ixvator.admp.doorchart;

import javax.swing.JFrame;

public class TestChart extends JFrame {
    
    public TestChart() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1000, 600);
        DoorChart chart = new DoorChart();
        chart.init(1, null);
        getContentPane().add(chart);
    }
    
    public static void main(String[] args) {
        TestChart chart= new TestChart();
        chart.setVisible(true);
    }
}
