/*
 * Launcher that wraps an AddRouteForm in its own frame sized by pack; main opens it in update mode
 * (false), centred on screen.
 */
package com.ixvator.admp.addroute;

import javax.swing.JFrame;

public class TestRoute extends JFrame{

	public TestRoute(boolean flag) {
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		AddRouteForm addRouteForm = new AddRouteForm(flag);
		addRouteForm.init(this);
		this.getContentPane().add(addRouteForm);

		this.pack();
	}

	public static void main(String[] args) {
		TestRoute testDocument = new TestRoute(false);
		testDocument.setLocationRelativeTo(null);
		testDocument.setVisible(true);
	}
}
