/*
 * Process-wide singleton that owns the SMS update thread and routes SMS traffic to it. init, which
 * acts only in mode M1235, starts an SMSUpdateThread for the given vehicles and registers both a
 * logging listener and an IncomingSMSDialog on it. History panels made by showSMSHistory or
 * getSMSPanel register themselves as listeners and must be removed again, either when their window
 * closes or through dispose(SMSHistoryDialog). sendSMS and markAsRead only queue work on the
 * thread. These methods use updateThread, so init must have started it first.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.util.DBProvider;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CPanel;

public class SMSModule {

    private static final Log log = LogFactory.getLog(SMSModule.class);
    private SMSUpdateThread updateThread;
    private IncomingSMSDialog incomingFrame;
    private static SMSModule smsModule = new SMSModule();
    private Set<Vehicle> vehicles;

    private SMSModule() {
    }

    public static SMSModule getInstance() {
        return smsModule;
    }

    public void init(Set<Vehicle> vehicles) {
        // In other modes init returns at once, and updateThread stays as it was, null if init
        // never ran before.
        if (DBProvider.getMode() != DBProvider.Mode.M1235)
            return;

        // Any previous thread and window are shut down first.
        if (updateThread != null) {
            destroy();
        }
        this.vehicles = vehicles;
        updateThread = new SMSUpdateThread(vehicles);

        incomingFrame = new IncomingSMSDialog(this);

        updateThread.addSMSUpdateListener(new NewSMSListener());
        updateThread.addSMSUpdateListener(incomingFrame);
        updateThread.start();
    }

    public void destroy() {
        // Cleans up only when both the thread and the window exist; the window is disposed only
        // while still displayable, then the thread is asked to stop. The updateThread field is
        // kept and later replaced by init.
        if (updateThread != null && incomingFrame != null) {
            updateThread.removeSMSUpdateListener(incomingFrame);
            if (incomingFrame.isDisplayable()) {
                incomingFrame.dispose();
            }
            incomingFrame = null;
            if (updateThread != null) {
                updateThread.shutdown();
            }
        }
    }

    public void showSMSHistory(Vehicle vehicle) {
        // Passing a single vehicle means the panel builds no combo and loads that vehicle at once.
        SMSHistoryDialog panel = new SMSHistoryDialog(this,vehicle);
        final JFrame smsFrame = new JFrame();
        smsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        smsFrame.setTitle("SMS - " + vehicle.getName() + " " + vehicle.getRegNumber());
        // The panel is removed on both closing and closed; a second removal does nothing, because
        // removing a missing element from the set has no effect.
        smsFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                updateThread.removeSMSUpdateListener(panel);

            }

            @Override
            public void windowClosing(WindowEvent e) {
                updateThread.removeSMSUpdateListener(panel);
            }

        });
        updateThread.addSMSUpdateListener(panel);
        smsFrame.getContentPane().add(panel);
        smsFrame.setSize(800, 600);
        smsFrame.setLocationRelativeTo(null);
        smsFrame.setVisible(true);
    }

    public CPanel getSMSPanel(Vehicle... vehicles) {
        SMSHistoryDialog panel = new SMSHistoryDialog(this, vehicles);
        updateThread.addSMSUpdateListener(panel);
        return panel;
    }

    void dispose(SMSHistoryDialog dialog) {
        updateThread.removeSMSUpdateListener(dialog);
    }

    public void newSMSDialog(Component parent, Vehicle vehicle) {
        NewSmsDialog dialog = new NewSmsDialog(parent, vehicle);
        dialog.setVisible(true);
        if (dialog.getSms() != null) {
            log.info("NEW dialog.getSms()=" + dialog.getSms());
            sendSMS(dialog.getSms());
            // The confirmation follows queuing, not delivery, because sendSMS only adds the
            // message to the thread's queue.
            JOptionPane.showMessageDialog(parent, "SMS отправлено", "Информация", JOptionPane.INFORMATION_MESSAGE);
        }

    }

    void sendSMS(SMS sms) {
        updateThread.sendSMS(sms);
    }

    void markAsRead(SMS sms) {
        updateThread.markAsRead(sms);
    }


    /**
     * Logs each VU_NEW message found in every batch pushed by the update thread.
     */
    private class NewSMSListener implements SMSUpdateListener {

        @Override
        public void smsListUpdated(List<SMS> updatedSMS) {
            for (SMS sms : updatedSMS) {
                if (sms.getStatus() == SMS.Status.VU_NEW) {
                    log.info("NEW INCOMING sms=" + sms);
                }
            }

        }
    }


}
