/*
 * Hosts the SMS history panel inside a form frame. init loads vehicles from DBProvider,
 * initializes the shared SMSModule with them and takes the panel it returns, cast to
 * SMSHistoryDialog. Title, content and size are set later on the Swing event thread. dispose
 * releases the panel and frame, then drops all three references.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.util.DBProvider;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;

public class ADMPSMSView implements FormPanel {

	private FormFrame frame;
	private SMSHistoryDialog smsdialog;
	private SMSModule smsmodule;

	public ADMPSMSView() {
	}

	@Override
	public void dispose() {
		smsdialog.dispose();
		if (frame != null) {
			frame.dispose();
		}
		frame = null;
		smsdialog = null;
		smsmodule = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		this.frame = frame;
		smsmodule = SMSModule.getInstance();
		Set<Vehicle> vehicles = DBProvider.getVehicles();
		smsmodule.init(DBProvider.getVehicles());
		smsdialog = (SMSHistoryDialog) smsmodule.getSMSPanel(vehicles.toArray(new Vehicle[] {}));

		// Frame changes are queued with invokeLater so they run on the Swing event thread, after
		// init returns.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				frame.setTitle("\u0418\u0441\u0442\u043e\u0440\u0438\u044f SMS");
				frame.getContentPane().add(smsdialog, BorderLayout.CENTER);
				frame.setSize(1000, 750);
				frame.setLocationRelativeTo(null);

			}
		});

	}
}
