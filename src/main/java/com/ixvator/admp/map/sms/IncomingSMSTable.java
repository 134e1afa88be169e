/*
 * Read-only table of SMS with a vehicle column and a text column, whose whole list is replaced at
 * once through setData on the Swing event thread. getSmsAtPoint maps a mouse point to the SMS in
 * that row, or to null below the last row.
 */
package com.ixvator.admp.map.sms;

import java.awt.Point;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class IncomingSMSTable extends JTable {
	private static final String columns[] = new String[] { "TC", "\u0422\u0435\u043a\u0441\u0442" };
	public IncomingSMSTable() {
		setModel(new SMSTableModel());
	}

	public SMS getSmsAtPoint(Point point) {
		int rowIndex = rowAtPoint(point);
		if (rowIndex >= 0) {
			return ((SMSTableModel) getModel()).data.get(rowIndex);
		}
		return null;
	}

	private class SMSTableModel extends DefaultTableModel {
		List<SMS> data =
				Collections.synchronizedList(new LinkedList<SMS>());

		@Override
		public int getRowCount() {
			// data is still null while DefaultTableModel's constructor calls this override, before
			// field initializers run.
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

		private void setData(List<SMS> data) {
			// The caller's list becomes the model's list itself, so the table shows whatever that
			// list holds when it next repaints.
			this.data = data;
			fireTableDataChanged();
		}
	}
	
	/**
	 * Queued on the event thread; the model swap and its change event happen there, after this
	 * call returns.
	 */
	public void setData(final List<SMS> data) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((SMSTableModel) getModel()).setData(data);
			}
		});
				
	}
}
