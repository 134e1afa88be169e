/*
 * Pops up a window listing received SMS that are still unread, fed through smsListUpdated. Each
 * update is merged into the table model on the Swing event thread, keeping only VU_NEW messages,
 * sorted newest first. Double-clicking a row opens an SMSViewer and, if that message is still
 * VU_NEW, asks the module to mark it read. Closing the window empties the list, so the next popup
 * starts fresh.
 */
package com.ixvator.admp.map.sms;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncomingSMSDialog extends JFrame implements SMSUpdateListener {
	private static final Log log = LogFactory.getLog(IncomingSMSDialog.class);
	private IncomingSMSTable table;

	/**
	 * The module is used only by the double-click handler, to mark an opened message read.
	 */
	public IncomingSMSDialog(final SMSModule module) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("\u041d\u043e\u0432\u044b\u0435 SMS");
		
		table = new IncomingSMSTable();
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double (or more) clicks open a message; single clicks just select the row.
				if (e.getClickCount() >= 2) {
					SMS sms = table.getSmsAtPoint(e.getPoint());
					if (sms != null) {
						SMSViewer viewr = new SMSViewer(IncomingSMSDialog.this, sms);
						viewr.setVisible(true);
						// The table itself changes only through updateData and clear, so the row
						// stays listed until a later update reports this SMS with another status.
						if (sms.getStatus() == SMS.Status.VU_NEW) {
							module.markAsRead(sms);
						}
					}
				}
			}
		});
		JScrollPane tableScroll = new JScrollPane(table);

		getContentPane().setLayout(new GridBagLayout());
		int row = 0;
		getContentPane().add(tableScroll, new GridBagConstraints(0, row++, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 2, 5), 0, 0));

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Both closing and closed clear the list; either way the clear is queued on the
				// event thread rather than run here.
				table.clear();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				table.clear();
			}

		});
		setSize(600, 120);
		setLocationRelativeTo(null);
	}

	@Override
	public void smsListUpdated(List<SMS> updatedSMS) {
		// Empty updates are ignored. The table update is queued first, then the loop shows the
		// window on the first VU_NEW entry found while it is hidden and stops there.
		if (updatedSMS.size() > 0) {
			log.info("updatedSMS=" + updatedSMS);
			table.updateData(updatedSMS);
			for (SMS sms : updatedSMS) {
				if (sms.getStatus() == SMS.Status.VU_NEW && !this.isShowing()) {
					setVisible(true);
					return;
				}
			}
		}
	}

	private class IncomingSMSTable extends JTable {
		/**
		 * Column titles; the model's column count is this array's length.
		 */
		private final String columns[] = new String[] { "TC", "\u0422\u0435\u043a\u0441\u0442" };

		public IncomingSMSTable() {
			setModel(new SMSTableModel());
			// Column 0 holds vehicle name and registration number, so its width is kept between
			// 100 and 300 pixels, 150 preferred.
			getTableHeader().getColumnModel().getColumn(0).setMinWidth(100);
			getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(150);
			getTableHeader().getColumnModel().getColumn(0).setMaxWidth(300);
		}

		public SMS getSmsAtPoint(Point point) {
			int rowIndex = rowAtPoint(point);
			// rowAtPoint gives -1 below the last row, so clicks there return null.
			if (rowIndex >= 0) {
				return ((SMSTableModel) getModel()).data.get(rowIndex);
			}
			return null;
		}

		private class SMSTableModel extends DefaultTableModel {
			/**
			 * Synchronized list; it is changed only by updateData and clear, which the outer table
			 * runs on the event thread.
			 */
			List<SMS> data = Collections.synchronizedList(new LinkedList<SMS>());

			@Override
			public int getRowCount() {
				// data is still null while DefaultTableModel's constructor calls this override,
				// since field initializers run after the superclass constructor.
				if (data == null) {
					return 0;
				}
				return data.size();
			}

			@Override
			public int getColumnCount() {
				return columns.length;
			}

			@Override
			public String getColumnName(int column) {
				return columns[column];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			@Override
			public Object getValueAt(int row, int column) {
				SMS sms = data.get(row);
				if (column == 0) {
					// Shown as name, dash, registration number, e.g. name "Truck 5" and number
					// "A123" give "Truck 5 - A123".
					return sms.getVehicle().getName() + " - " + sms.getVehicle().getRegNumber();
				} else if (column == 1) {
					return sms.getText();
				}
				return null;
			}

			@Override
			public void setValueAt(Object aValue, int row, int column) {
				// PASS
			}

			/**
			 * Per incoming SMS, matched by id through SMS.equals: a listed one that is no longer
			 * VU_NEW is removed, an unlisted VU_NEW one is added, anything else changes nothing.
			 * E.g. rows {1, 2} and update [1 as VU_READ, 3 as VU_NEW] leave {2, 3}.
			 */
			private void updateData(Collection<SMS> update) {
				// Update only VU_NEW sms, other check SmsHistory
				for (SMS sms : update) {
					if (data.contains(sms)) {
						if (sms.getStatus() != SMS.Status.VU_NEW) {
							data.remove(sms);
						}
					} else {
						if (sms.getStatus() == SMS.Status.VU_NEW) {
							data.add(sms);
						}
					}
				}
				// Reversing SMS.compareTo orders rows by time descending, newest at the top.
				Collections.sort(data, Collections.reverseOrder());
				fireTableDataChanged();
			}

			private void clear() {
				data.clear();
				fireTableDataChanged();
			}

		};

		/**
		 * Queued so the model changes and its change event fire on the event thread; the
		 * collection is read when the task runs, not when this is called.
		 */
		public void updateData(final Collection<SMS> data) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((SMSTableModel) getModel()).updateData(data);
				}
			});

		}

		public void clear() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((SMSTableModel) getModel()).clear();
				}
			});
		}

	}

}
