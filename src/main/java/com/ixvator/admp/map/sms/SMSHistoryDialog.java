/*
 * Swing panel that lists the SMS history of one vehicle, or of the vehicle picked in a combo box
 * when more than one is passed in. The constructor builds the combo (only for several vehicles),
 * the table and the send button, then starts a DataLoadingThread that fetches the selected
 * vehicle's messages off the event thread and fills the table. The combo stays disabled while a
 * load runs, and the thread enables it again when it finishes. As an SMSUpdateListener the panel
 * receives batches pushed by the module's update thread and passes on only the messages of the
 * selected vehicle. Double-clicking a row opens a viewer, and dispose() detaches the panel from
 * the module.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.compiere.swing.CPanel;

public class SMSHistoryDialog extends CPanel implements SMSUpdateListener {

    /**
     * Set in the constructor or on a combo change, and read by the loading thread, the send button
     * and smsListUpdated.
     */
    private Vehicle selectedVehicle;
    private Vehicle[] vehicles;
    private JComboBox vehicleCombo;
    private SMSTable table;
    private JButton newSms;
    private DataLoadingThread dataLoadingThread;

    private SMSModule module;

    public SMSHistoryDialog(SMSModule module, Vehicle... vehicles) {
        this.module = module;
        this.vehicles = vehicles;
        // Sorts the caller's varargs array itself, in Vehicle's natural order, so the combo lists
        // vehicles in that order.
        Arrays.sort(vehicles);
        // With exactly one vehicle no combo is made and vehicleCombo stays null, which later
        // decides the layout and how loading starts; zero vehicles take the combo branch with an
        // empty combo.
        if (vehicles.length == 1) {
            selectedVehicle = vehicles[0];
        } else {
            vehicleCombo = new JComboBox<Vehicle>(vehicles);
            vehicleCombo.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    // Kept disabled until the loading thread finishes, so a second selection
                    // cannot start a parallel load.
                    vehicleCombo.setEnabled(false);
                    selectedVehicle = (Vehicle) vehicleCombo.getSelectedItem();
                    dataLoadingThread = new DataLoadingThread();
                    dataLoadingThread.start();
                }

            });
        }
        newSms = new JButton("Новое SMS");
        newSms.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                NewSmsDialog dialog = new NewSmsDialog(selectedVehicle);
                dialog.setVisible(true);
                // A null result means nothing is sent; otherwise the message is only queued on the
                // module's update thread.
                SMS sms = dialog.getSms();
                if (sms != null) {
                    module.sendSMS(sms);
                }
            }
        });
        table = new SMSTable();
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    SMS sms = table.getSmsAtPoint(e.getPoint());
                    if (sms != null) {
                        SMSViewer viewr = new SMSViewer(SMSHistoryDialog.this, sms);
                        viewr.setVisible(true);
                        // Only unread incoming messages (VU_NEW) are marked read, and the mark is
                        // queued through the module.
                        if (sms.getStatus() == SMS.Status.VU_NEW) {
                            module.markAsRead(sms);
                        }
                    }
                }
            }

        });
        JScrollPane tableScroll = new JScrollPane(table);
        setLayout(new GridBagLayout());

        int row = 0;
        if (vehicleCombo != null) {
            add(new JLabel("Транспортное средство:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
            add(vehicleCombo, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 2, 2, 5), 0, 0));
            ++row;
        }
        add(tableScroll, new GridBagConstraints(0, row++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));
        add(newSms, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(2, 5, 5, 5), 0, 0));
        // A single vehicle loads at once; with the combo, the first item loads only if it exists,
        // so an empty vehicle list leaves the table empty.
        if (vehicleCombo == null) {
            new DataLoadingThread().start();
        } else {
            selectedVehicle = (Vehicle) vehicleCombo.getSelectedItem();
            if (selectedVehicle != null) {
                vehicleCombo.setEnabled(false);
                dataLoadingThread = new DataLoadingThread();
                dataLoadingThread.start();
            }
        }
    }

    private class DataLoadingThread extends Thread {

        @Override
        public void run() {
            // Runs off the event thread; SMSTable.setData itself posts the list to the event
            // thread.
            List<SMS> data = SMSHelper.getSms(selectedVehicle);
            table.setData(data);
            if (vehicleCombo != null) {
                vehicleCombo.setEnabled(true);
            }
        }

    }

    @Override
    public void smsListUpdated(List<SMS> updatedSMS) {
        Set<SMS> mySMS = new HashSet<SMS>();
        for (SMS sms : updatedSMS) {
            // Keeps only messages of the selected vehicle; the Set also drops duplicates by SMS
            // equality.
            if (sms.getVehicle() != null && sms.getVehicle().equals(selectedVehicle)) {
                mySMS.add(sms);
            }
        }
        // An empty match skips the table update entirely.
        if (mySMS.size() > 0) {
            table.updateData(mySMS);
        }
    }

    public void dispose() {
        module.dispose(this);
    }
}
