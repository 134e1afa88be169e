/*
 * Swing panel that shows one vehicle's speed-limit rows in an editable table and checks them
 * before they are handed on. The constructor builds the table, sets date and job-combo editors,
 * installs a row filter that hides rows flagged as deleted, and starts a background thread that
 * fills the job combo and the id-to-job map used to show the job column. Callers push rows in
 * through setData, read the model's list back through getData and call verifyData first. The save
 * button only forwards its clicks to listeners added with addActionListener. Accepted edits write
 * straight into the shared VehicleSpeedLimit objects and mark them dirty.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleJob;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.util.DBProvider;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CPanel;
import org.compiere.util.DisplayType;

public class SpeedLimitTable extends CPanel {
	private final static Log log = LogFactory.getLog(SpeedLimitTable.class);
	
	private Vehicle vehicle;
	private Date startDate;
	private Date finishDate;
	
	private JTable table;
	private TableRowSorter<SpeedLimitTableModel> tableRowSorter;
	/**
	 * Job id to job, filled on the event thread by DataLoader; getValueAt reads column 4 from
	 * here, so that column stays empty until loading finishes.
	 */
	private Map<Long, VehicleJob> jobs = new TreeMap<>();
	
	/**
	 * Package-visible so SpeedLimitView formats its period label the same way as the date cells.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat ("dd.MM.yyyy HH:mm");

	/**
	 * The placeholder is a String, not a VehicleJob, so choosing it reaches setValueAt as a value
	 * that the job branch ignores; DataLoader removes it once jobs arrive.
	 */
	private JComboBox jobsCombo = new JComboBox(new String[] { "Loading..." });
	private JButton save = new JButton("Сохранить");
	private JButton addRow = new JButton("Добавить запись");
	private JButton deleteRow = new JButton("Удалить запись");

	/**
	 * The order here must match the column indexes used in the constructor, getColumnClass,
	 * getValueAt and setValueAt.
	 */
	private static String columns[] = new String[] { "Нач. дата", "Кон. дата", "Мин. скорость", "Макс скорость", "Вид работ", "Активное" };

	public SpeedLimitTable() {
		SpeedLimitTableModel tableModel = new SpeedLimitTableModel();
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		
		table.getColumnModel().getColumn(0).setCellEditor(new DateCellEditor());
		table.getColumnModel().getColumn(0).setCellRenderer(new DateCellRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(new DateCellEditor());
		table.getColumnModel().getColumn(1).setCellRenderer(new DateCellRenderer());
		table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(jobsCombo));

		table.getColumnModel().getColumn(0).setMinWidth(100);
		table.getColumnModel().getColumn(1).setMinWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(50);
		table.getColumnModel().getColumn(3).setPreferredWidth(50);
		table.getColumnModel().getColumn(5).setPreferredWidth(50);
		
		// Because the sorter hides deleted rows, view row indexes can differ from model indexes,
		// so selections are converted in both directions elsewhere. The filter is a field
		// initializer, so it already exists when this line runs.
		tableRowSorter = new TableRowSorter<SpeedLimitTableModel>(tableModel);
		tableRowSorter.setRowFilter(filter);
		table.setRowSorter(tableRowSorter);

		deleteRow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(SpeedLimitTable.this, "Удалить выбранные записи?", "Вопрос", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Zero is the yes answer. Rows are only flagged deleted and stay in the list that
				// getData returns; the change event makes the sorter run the filter again so they
				// vanish from view.
				if (result == 0) {
					int[] rows = table.getSelectedRows();
					int[] deletedRows = new int[rows.length];
					int index = 0;
					for (Integer row : rows) {
						// Selected rows are view indexes. Example: with model rows 0 to 2 and row
						// 0 already hidden, view row 0 is model row 1.
						int rowIndexInModel = tableRowSorter.convertRowIndexToModel(row);
						((SpeedLimitTableModel)table.getModel()).data.get(rowIndexInModel).setDeleted(true);
						deletedRows[index++] = rowIndexInModel;
					}
					((SpeedLimitTableModel)table.getModel()).fireTableDataChanged();
				}
			}
		});
		
		addRow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VehicleSpeedLimit newRow = new VehicleSpeedLimit(0L, 0, 0, new Date(), new Date(), 0L, true);
				((SpeedLimitTableModel)table.getModel()).data.add(newRow);
				((SpeedLimitTableModel)table.getModel()).fireTableDataChanged();
			}
		});
		
		// The table spans all three cells of the first grid row and grows both ways. The outer
		// buttons carry weight 1 and are anchored EAST and WEST, so the three buttons gather in
		// the middle of the second row.
		setLayout(new GridBagLayout());
		
		int row = 0;
		add(new JScrollPane(table), new GridBagConstraints(0, row, 3, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
		row++;
		add(deleteRow, new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(3, 3, 5, 3), 0, 0));
		add(addRow, new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(3, 3, 5, 3), 0, 0));
		add(save, new GridBagConstraints(2, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 5, 3), 0, 0));
		row++;
		
		// Started last because its event-thread task fills jobsCombo and repaints the table, and
		// both exist by this point.
		new DataLoader().start();
	}
	
	public void setData(final List<VehicleSpeedLimit> limits) {
		// Replaces the model list with a fresh copy on the event thread; a null list gives an
		// empty table. Because the work is queued, a getData call made right after this still
		// returns the previous list.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				((SpeedLimitTableModel)table.getModel()).data = new ArrayList<>();
				if (limits != null) {
					((SpeedLimitTableModel)table.getModel()).data.addAll(limits);
				}
				((SpeedLimitTableModel)table.getModel()).fireTableDataChanged();			
			}
		});
	}

	/**
	 * The panel does not save by itself; save clicks reach only the listeners added here.
	 */
	public void addActionListener(ActionListener listener) {
		save.addActionListener(listener);
	}

	/**
	 * Returns the live model list, including rows flagged deleted, so changes the caller makes
	 * also change the table.
	 */
	public List<VehicleSpeedLimit> getData() {
		log.info("data=" + ((SpeedLimitTableModel)table.getModel()).data);
		return ((SpeedLimitTableModel)table.getModel()).data;
	}
	
	/**
	 * DefaultTableModel's own row storage is not used; every override reads the data list.
	 * getColumnClass selects JTable's default editors, such as a check box for the Boolean column.
	 */
	private class SpeedLimitTableModel extends DefaultTableModel {
		List<VehicleSpeedLimit> data = new ArrayList<>();
		
		@Override
		public int getColumnCount() {
			return columns.length;
		}
		
		@Override
		public String getColumnName(int column) {
			return columns[column];
		}
		
		@Override
		public Class<?> getColumnClass(int column) {
			if (column == 0) return Date.class;
			else if (column == 1) return Date.class;
			else if (column == 2) return Integer.class;
			else if (column == 3) return Integer.class;
			else if (column == 4) return Object.class;
			else if (column == 5) return Boolean.class;
			return null;
		}
		
		@Override
		public int getRowCount() {
			if (data == null) return 0;
			return data.size();
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			VehicleSpeedLimit vsl = data.get(row);
			if (column == 0) return vsl.getFromDate();
			else if (column == 1) return vsl.getToDate();
			else if (column == 2) return vsl.getSpeedMin();
			else if (column == 3) return vsl.getSpeedMax();
			else if (column == 4) return jobs.get(vsl.getJobID());
			else if (column == 5) return vsl.isActive();
			return null;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// The checks keep fromDate no later than toDate and speedMin no higher than speedMax.
			// A rejected value shows a dialog and returns before setDirty, so the row stays
			// unchanged and clean. Example: for a row from 10:00 to 12:00, a new start of 13:00 is
			// after the end and is refused, while a start of 12:00 is accepted.
			VehicleSpeedLimit vsl = data.get(row);
			final Date from; 
			final Date to;
			if (column == 0) {
				from = (Date) aValue;
				if (vsl.getToDate() != null && from.after(vsl.getToDate())) {
					showError("Начальная дата больше конечной!");
					return;
				}
				vsl.setFromDate(from);
			} else if (column == 1) {
				to = (Date) aValue;
				if (vsl.getFromDate() != null && to.before(vsl.getFromDate())) {
					showError("Начальная дата больше конечной!");
					return;
				}
				vsl.setToDate(to);
			} else if (column == 2) {
				try {
					int min = (int) aValue;
					if (min > vsl.getSpeedMax()) {
						showError("Минимальная скорость больше максимальной!");
						return;
					}
					vsl.setSpeedMin(min);
				} catch (NumberFormatException | NullPointerException e) {
					// do nothing
				}
			} else if (column == 3) {
				try {
					int max = (int) aValue;
					if (max < vsl.getSpeedMin()) {
						showError("Минимальная скорость больше максимальной!");
						return;
					}
					vsl.setSpeedMax(max);
				} catch (NumberFormatException | NullPointerException e) {
					// do nothing
				}
			} else if (column == 4) {
				if (aValue == null || !(aValue instanceof VehicleJob)) {
					// do nothing
				} else {
					// Choosing a job copies its speed range over any speeds typed by hand, without
					// the min/max check, then repaints both speed cells.
					vsl.setJobID(((VehicleJob)aValue).getId());
					vsl.setSpeedMin(((VehicleJob)aValue).getMinSpeed());
					vsl.setSpeedMax(((VehicleJob)aValue).getMaxSpeed());
					fireTableCellUpdated(row, 3);
					fireTableCellUpdated(row, 2);
				}
			} else if (column == 5) {
				log.info("ACTIVE aValue=" + aValue);
				vsl.setActive((boolean) aValue);
			}
			// Reached by every edit that was not refused, including job values that were ignored.
			vsl.setDirty(true);
		}
	}
	
	private void showError(String errorMessage) {
		JOptionPane.showMessageDialog(this, errorMessage, "Ошибка", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Builds a new opaque JLabel for each cell and copies the table's selection or normal
	 * background, so selected date cells look like the others.
	 */
	private class DateCellRenderer implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = new JLabel();
			label.setOpaque(true);
			label.setText(dateFormat.format((Date)value));
			if (isSelected) {
				label.setBackground(table.getSelectionBackground());
			} else {
				label.setBackground(table.getBackground());
			}
			return label;
		}
	}
	
	/**
	 * Wraps VDate. Any vetoable change from VDate stops editing at once, so picking a date commits
	 * it without an extra key press. setValueAt casts the returned value to Date.
	 */
	private class DateCellEditor extends AbstractCellEditor implements TableCellEditor {
		VDate editor;
		
		public DateCellEditor() {
			editor = new VDate(DisplayType.DateTime);
			editor.addVetoableChangeListener(new VetoableChangeListener() {
				@Override
				public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
					stopCellEditing();
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
			// An empty cell opens on the current time.
			if (value == null) {
				editor.setValue(new Date());
			} else {
				Date date = (Date)value;
				editor.setValue(date);
			}
			return editor;
		}
		
		@Override
		public Object getCellEditorValue() {
			return editor.getValue();
		}
	}
	
	/**
	 * Queries the database off the event thread; a null result leaves the placeholder item and an
	 * empty jobs map. The results are applied through invokeLater so the combo and the map are
	 * changed only on the event thread.
	 */
	private class DataLoader extends Thread {
		public DataLoader() {
			super("SpeedLimitTableInitialDataLoader");
		}
		
		@Override
		public void run() {
			final Set<VehicleJob> jobs = DBProvider.getVehicleJobs();
			if (jobs == null) return;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((DefaultComboBoxModel)jobsCombo.getModel()).removeAllElements();
					for (VehicleJob job : jobs) {
						SpeedLimitTable.this.jobs.put(job.getId(), job);
						((DefaultComboBoxModel)jobsCombo.getModel()).addElement(job);
					}
					table.repaint();
				}
			});
		}
	}
	
	RowFilter<Object,Object> filter = new RowFilter<Object, Object>() {
		@Override
		public boolean include(Entry entry) {
			// The identifier is the model row index, so it indexes the data list directly.
			int rowIndex = (int) entry.getIdentifier();
			boolean deleted = ((SpeedLimitTableModel)table.getModel()).data.get(rowIndex).isDeleted();
			return !deleted;
		}
	};

	/**
	 * First removes every row whose start and end times are equal from the list itself,
	 * deleted-flagged rows included, and keeps those removals even if the check later fails. Then
	 * each pair of rows that are not flagged deleted is tested for overlap. The first overlapping
	 * pair shows an error, selects both rows and returns false. Intervals that only touch pass
	 * because after() is strict. Example: 10–12 and 12–14 pass, but 10–12 and 11–14 fail because
	 * 12 is after 11.
	 */
	public boolean verifyData() {
		List<VehicleSpeedLimit> data = ((SpeedLimitTableModel)table.getModel()).data;
		
		// delete rows with same from and to dates
		for (Iterator<VehicleSpeedLimit> it = data.iterator(); it.hasNext(); ) {
			VehicleSpeedLimit vsl = it.next();
			if (vsl.getFromDate().getTime() == vsl.getToDate().getTime()) {
				it.remove();
			}
		}
		((SpeedLimitTableModel)table.getModel()).fireTableDataChanged();
		
		// verify intersection of ranges
		for(int i=0; i<data.size(); i++) {
			VehicleSpeedLimit vsl1 = data.get(i);
			if (vsl1.isDeleted()) continue;
			for(int j=0; j<data.size(); j++) {
				if (i == j || data.get(j).isDeleted()) continue;
				
				boolean error = false;
				VehicleSpeedLimit vsl2 = data.get(j);
				if (vsl1.getFromDate().before(vsl2.getFromDate())) {
					error = vsl1.getToDate().after(vsl2.getFromDate());
				} else {
					error = vsl2.getToDate().after(vsl1.getFromDate());
				}

				if (error) {
					JOptionPane.showMessageDialog(this, "Интервалы ограничений пересекаются!", "Ошибка", JOptionPane.ERROR_MESSAGE);
					// Both rows of the pair are visible because neither is flagged deleted; their
					// model indexes are converted since hidden rows shift view positions.
					int row1 = tableRowSorter.convertRowIndexToView(i);
					table.setRowSelectionInterval(row1, row1);
					int row2 = tableRowSorter.convertRowIndexToView(j);
					table.addRowSelectionInterval(row2, row2);
					return false;
				}
			}
		}
		return true;
	}
}
