/*
 * Swing form panel that builds a RouteFinderPanel in one of two modes and installs it, with its
 * menu bar, into a frame.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.CA;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.swing.CPanel;

/**
 * Hosts a RouteFinderPanel. routeLaying picks route-laying mode (true) or travelling salesman mode
 * (false).
 */
public class RouteFinderForm extends CPanel implements FormPanel {

	private FormFrame frame;
	private RouteFinderPanel panel;
	private boolean routeLaying ;

	public RouteFinderForm(boolean routeLaying) {
		this.routeLaying = routeLaying;
		
	}

	
	/**
	 * frame must have been set by init(int, FormFrame) with a non-null frame before this is
	 * called.
	 */
	public void dispose() {		
		this.panel = null;
		this.frame.dispose();
		this.frame = null;
		
	}

	
	
	public void init(int WindowNo, FormFrame frame) {
		CA.ca();
		// With a null frame nothing is built and no frame is stored.
		if (frame != null) {
			init(frame);
			this.frame = frame;
		}

	}


	/**
	 * Sets the title for the chosen mode and a 1000 by 700 preferred size, then puts the panel in
	 * this form's centre and this form in the frame's centre.
	 */
	public void init(JFrame frame) {
		if (routeLaying) {
			frame.setTitle("Прокладка маршрута (ver. 0.925.b)");
		} else {
			frame.setTitle("Функция коммивояжёра (ver. 0.925.b)");
		}
		this.setPreferredSize(new Dimension(1000, 700));

		if (routeLaying) {
			this.panel = new RouteFinderPanel(true);
		} else {
		this.panel = new RouteFinderPanel(false);
		}
		frame.setJMenuBar(this.panel.getMenu());
		this.setLayout(new BorderLayout());
		this.add(this.panel, BorderLayout.CENTER);
		frame.getContentPane().add(this, BorderLayout.CENTER);
		
	}

	
}
