/*
 * Hosts a RouteTaskPanel inside a form frame and closes that frame in dispose. The frame-based
 * init builds the interface only for a non-null frame and keeps it for disposal.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.CA;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.swing.CPanel;

public class RouteTaskForm extends CPanel implements FormPanel {

	private FormFrame frame;
	private RouteTaskPanel panel;

	@Override
	public void dispose() {
		panel = null;
		if (frame != null) {
			frame.dispose();
		}
		frame = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		CA.ca();
		if (frame != null) {
			init(frame);
			this.frame = frame;
		}
	}

	/**
	 * Titles the frame, asks for 1000 by 700 pixels, installs the panel's menu bar and places this
	 * panel in the centre of the frame.
	 */
	public void init(JFrame frame) {
		frame.setTitle("Выполнение заявок (ver. 0.925.b)");
		setPreferredSize(new Dimension(1000, 700));
		panel = new RouteTaskPanel();
		frame.setJMenuBar(panel.getMenu());
		setLayout(new BorderLayout());
		this.add(panel, BorderLayout.CENTER);
		frame.getContentPane().add(this, BorderLayout.CENTER);
	}

}
