/*
 * Shows a 400x400 frame with one component that, on each paint, passes the Graphics and a fixed
 * sample Vehicle to VehicleLabelPainter.getBounds and ignores the result; closing the frame exits
 * the JVM.
 */
package com.ixvator.admp.map.test;

import com.ixvator.admp.map.VehicleLabelPainter;
import com.ixvator.admp.map.data.Vehicle;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class TestLabel extends JFrame
{
	private class LabelComponent extends JComponent
	{
		private Vehicle v;
		
		public LabelComponent(Vehicle v)
		{
			this.v = v;
		}
		
		@Override
		protected void paintComponent(Graphics g)
		{
			// This method draws nothing itself; only the getBounds call runs.
			VehicleLabelPainter.getBounds((Graphics2D)g, v);
		}
	}
	
	
	
	public TestLabel()
	{
		getContentPane().add(new LabelComponent(new Vehicle(0L, 0L, 0L, "APACHE Combat Helicopter", "BX7516CB", 0.0, null, 0L, null, null)));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(400, 400);
	}

	public static void main(String[] args)
	{
		TestLabel tl = new TestLabel();
		tl.setVisible(true);
	}
}
