/*
 * Shows an always-on-top dialog listing one resource's alarms in a read-only, three-column table.
 * The constructor fetches the list from DBProvider.getAlarms and hands it to the inner table model
 * through setData, which refreshes the table. The model maps each Alarm to its name, format and
 * time columns. The layout is a growing scroll pane above two empty panels, and the dialog is
 * centred over the map.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Alarm;
import com.ixvator.admp.util.DBProvider;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

public class AlarmWindow extends JDialog {
	private static final Log  log         = LogFactory.getLog(AgroFieldEditor.class);

	/**
	 * getColumnName and getColumnCount read this array; a new column also needs branches in
	 * getColumnClass and getValueAt.
	 */
	private static final String[] columns       = { "Название", "Тревога", "Время"};
	private static final NumberFormat nf        = NumberFormat.getInstance();

	private static final Color       editingColor      = new Color(0, 255, 0, 50);

	private JTable                  table;
	private MModel                  model;
	private JXMapViewer             map;

	public AlarmWindow(JXMapViewer map, long s_resource_id) {
		this.map = map;
		setAlwaysOnTop(true);
		setTitle("Тревожные события");
		setSize(400, 500);
		// The no-argument model constructor is used here, so the placeholder row from the list
		// constructor does not apply and an empty alarm list gives an empty table.
		table = new JTable(new FieldTableModel());
		table.setDragEnabled(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setEnabled(true);
		table.getTableHeader().setReorderingAllowed(true);
		table.setColumnSelectionAllowed(false);
		((FieldTableModel)table.getModel()).setData(DBProvider.getAlarms(s_resource_id));

		// Counts GridBag rows: the table is row 0, row1 is row 1, the ++row skips row 2, and row2
		// lands in row 3; an empty grid row takes no height.
		int row = 0;
		setLayout(new GridBagLayout());
		// weighty 1.0 with BOTH gives the table all extra height when the dialog is resized.
		add(new JScrollPane(table), new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
		JPanel row1 = new JPanel(new GridBagLayout());
		add(row1, new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		++row;
		JPanel row2 = new JPanel(new GridBagLayout());
		add(row2, new GridBagConstraints(0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		setLocationRelativeTo(map);
	}

	/******************************************************************
	 * Field table model
	 */

	private class FieldTableModel extends DefaultTableModel {

		/**
		 * Starts as an empty list so the table can be drawn before setData; getRowCount also
		 * treats null as zero rows.
		 */
		List<com.ixvator.admp.map.data.Alarm> data = new LinkedList<com.ixvator.admp.map.data.Alarm>();

		/**
		 * A non-empty list is used as is; an empty one is replaced by a single message row.
		 */
		public FieldTableModel(List<com.ixvator.admp.map.data.Alarm> list) {
			if(list.size()>0)
				data = list;
			else data.add(new com.ixvator.admp.map.data.Alarm("Тревожных событий нет..."));
		}

		public FieldTableModel() {
		}

		public void removeRow (int row) {
			data.remove(row);
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		public Class<?> getColumnClass(int column) {
			if (column == 0)
				return String.class;
			if (column == 1)
				return String.class;
			if (column == 2)
				return String.class;
			return null;
		}

		public int getColumnCount() {
			return columns.length;
		}

		public int getRowCount() {
			return data == null ? 0 : data.size();
		}

		/**
		 * The row indexes the backing list; columns 0, 1 and 2 give name, format and time, and any
		 * other gives null.
		 */
		public Object getValueAt(int row, int column) {
			com.ixvator.admp.map.data.Alarm field = data.get(row);
			if (column == 0)
				return field.getName();
			if (column == 1)
				return field.getFormat();
			if (column == 2)
				return field.getTime();
			return null;
		}

		/**
		 * Edits are ignored, and with isCellEditable returning false the table is read-only.
		 */
		public void setValueAt(Object aValue, int row, int column) {
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * fireTableDataChanged makes the JTable re-read the row count and every cell of the new
		 * list.
		 */
		void setData(List<com.ixvator.admp.map.data.Alarm> value) {
			data = value;
			fireTableDataChanged();
		}

		void rowChanged(int row) {
			fireTableRowsUpdated(row, row);
		}
	}
}
