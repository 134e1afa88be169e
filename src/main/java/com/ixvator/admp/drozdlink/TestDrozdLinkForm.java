/*
 * Standalone launcher that puts a DrozdLinkForm in a frame that exits on close, packs it and
 * centers it on screen.
 */
package com.ixvator.admp.drozdlink;

import javax.swing.JFrame;

public class TestDrozdLinkForm extends JFrame {
	public TestDrozdLinkForm() {
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		DrozdLinkForm form = new DrozdLinkForm();
		form.init(this);
		getContentPane().add(form);
		pack();
	}
	
	public static void main(String[] args) {
		TestDrozdLinkForm form = new TestDrozdLinkForm();
		form.setLocationRelativeTo(null);
		form.setVisible(true);
	}
}
