/*
 * Swing panel that lists vehicle-to-device links in a table and lets the user pick, in the third
 * column, a device from a popup of unassigned ones. A DrozdLinkPanelInitDataThread loads data off
 * the event thread and calls setData, which on the event thread replaces the rows in data and
 * rebuilds freeDrozds. Editing a cell moves devices between freeDrozds and the rows and marks
 * changed rows dirty. Saving stops any open edit and hands the panel's own freeDrozds and data
 * lists to a DrozdLinkDataSaver; saveDone starts a reload. Buttons and table stay disabled while a
 * load or save runs, and setData re-enables them.
 */
package com.ixvator.admp.drozdlink;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class DrozdLinkPanel extends JPanel {
	/**
	 * Editor for the device column: returns a JLabel with the current serial number and shows a
	 * popup of free devices under the cell. Choosing an item stops editing with that device;
	 * moving, resizing or deactivating the window cancels the edit.
	 */
	private class DrozdCellEditor extends AbstractCellEditor implements TableCellEditor {
		/**
		 * One popup is reused for every edit; it is emptied and refilled on each call to
		 * getTableCellEditorComponent.
		 */
		JPopupMenu  popup = new JPopupMenu();
		Drozd value;
		
		public DrozdCellEditor() {
			super();
			
			// Hides the popup whenever editing ends, whether committed or cancelled, so it never
			// outlives the edit.
			addCellEditorListener(new CellEditorListener() {
				@Override
				public void editingStopped(ChangeEvent e) {
					popup.setVisible(false);
				}
				
				@Override
				public void editingCanceled(ChangeEvent e) {
					popup.setVisible(false);
				}
			});
		}

		@Override
		public Object getCellEditorValue() {
			return value;
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row, final int column) {
			// Starts from the cell's current device, so stopping without a choice hands the same
			// value back; a null value is then ignored by setValueAt.
			this.value = (Drozd)value;
			
			final DrozdLink dl = data.get(row);
			final JLabel label = new JLabel();
			if (dl.getDrozd() != null) {
				label.setText(dl.getDrozd().getSerialNumber());
			}			
			
			popup.removeAll();
			
			// Cell bounds in table coordinates, used both for the popup position and for the item
			// width.
			final Rectangle cr = table.getCellRect(row, column, true);
			
			// One item per free device, including the emptyDrozd sentinel, which setValueAt turns
			// into "no device".
			for (Drozd d: freeDrozds) {
				JMenuItem item = new JMenuItem(d.getSerialNumber());
				item.setOpaque(true);
				item.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						DrozdCellEditor.this.value = d;
						fireEditingStopped();
					}
				});
				
				item.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						item.setBackground(table.getSelectionBackground());
						// The one-pixel line border on hover and the one-pixel empty border
						// otherwise keep each item the same size.
						item.setBorder(BorderFactory.createLineBorder(Color.black, 1));
					}
					@Override
					public void mouseExited(MouseEvent e) {
						item.setBackground(table.getBackground());
						item.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
					}
				});
				// Items are one pixel narrower than the cell and 18 high; a 120-wide cell gives
				// 119x18 items.
				item.setPreferredSize(new Dimension((int)cr.getWidth()-1, 18));
				popup.add(item);
			}
			
			// The popup sits at fixed screen coordinates, so a moved or resized window would leave
			// it misplaced; the edit is cancelled instead.
			final ComponentListener cl = new ComponentAdapter() {
				@Override
				public void componentMoved(ComponentEvent e) {
					fireEditingCanceled();
				}
				
				@Override
				public void componentResized(ComponentEvent e) {
					fireEditingCanceled();
				}
			};
			
			final WindowListener wl = new WindowAdapter() {
				@Override
				public void windowDeactivated(WindowEvent e) {
					fireEditingCanceled();
				}
			};
			
			// show the popup under the cell while the editor label is on screen
			label.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					// Reacts only to showing changes. On show, the popup goes to the table's
					// screen origin plus the cell offset plus the cell height: table at (100,200),
					// cell at (240,36) with height 18 gives (340,254). Listeners go on the window
					// only while the label shows, so a label from an earlier edit stops cancelling
					// later ones.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
						if (label.isShowing()) {
							Point tl = table.getLocationOnScreen();
							popup.setLocation((int)(tl.getX()+cr.getX()), (int)(tl.getY()+cr.getY()+cr.getHeight()));
							SwingUtilities.windowForComponent(label).addComponentListener(cl);
							SwingUtilities.windowForComponent(label).addWindowListener(wl);
							popup.setVisible(true);
						} else {
							SwingUtilities.windowForComponent(label).removeComponentListener(cl);
							SwingUtilities.windowForComponent(label).removeWindowListener(wl);
							popup.setVisible(false);
						}
					}
				}
			});
			
			return label;
		}
	}

	
	/**
	 * Sentinel meaning "no device"; it stays in freeDrozds so the user can clear a link.
	 */
	private static final Drozd emptyDrozd = new Drozd(-1, "", -1);
	/**
	 * Translucent green marks rows with an unsaved change.
	 */
	private static final Color dirtyColor = new Color(0, 255, 0, 100);
	private static String[] columns = {"Название ТС", "Гос. Номер", "Дрозд"};
	private JTable table;
	/**
	 * Unassigned devices plus the sentinel, kept sorted; null until the first setData, then
	 * replaced whole by each setData and mutated through the combo model.
	 */
	private List<Drozd> freeDrozds;
	/**
	 * One DrozdLink per table row; holds a single placeholder row until loading finishes.
	 */
	private List<DrozdLink> data = new ArrayList<>();
	private JButton save, update;
	/**
	 * The model reads and writes freeDrozds directly, so adding or removing items here edits the
	 * popup's source list.
	 */
	private JComboBox drozd = new JComboBox(new DrozdComboModel());
	/**
	 * Kept so the buttons can refuse to start a second load or save while one is alive.
	 */
	private DrozdLinkPanelInitDataThread initThread;
	private DrozdLinkDataSaver saveThread;
	
	/**
	 * Stores no rows itself; every read goes to data and columns, and only the device column is
	 * editable.
	 */
	private class DrozdTableModel extends DefaultTableModel {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return super.getColumnClass(columnIndex);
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
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			DrozdLink link = data.get(row);
			if (column == 0) return link.getVehicleName();
			if (column == 1) return link.getVehicleRegNumber();
			if (column == 2) return link.getDrozd();
			return null;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			DrozdLink link = data.get(row);
			
			if (column == 2 && aValue != null) {
				Drozd oldValue = link.getDrozd();
				
				// The sentinel is compared by equals and stored as null.
				if (emptyDrozd.equals(aValue)) {
					link.setDrozd(null);
				} else {
					link.setDrozd((Drozd)aValue);
				}

				// Dirty compares against the value just replaced: null to null or A to A clears
				// dirty, while null to A or A to B sets it.
				boolean notChanged = oldValue == null && link.getDrozd() == null ||
						oldValue != null && oldValue.equals(link.getDrozd());
				link.setDirty(!notChanged);
				
				// The old device returns to the free list through addItem, which appends; the new
				// one is removed by equals lookup. The sort afterwards restores order. The
				// sentinel is never removed here because a cleared link holds null.
				if (oldValue != null) {
					drozd.addItem(oldValue);
				}
				if (link.getDrozd() != null) {
					drozd.removeItem(link.getDrozd());
				}

				Collections.sort(freeDrozds);
				
				// Repaints the row so the renderer picks up the new dirty state.
				fireTableRowsUpdated(row, row+1);
			}
		}
		
		void updateTableData() {
			// Deferred to the event queue, so when called from setData's runnable it fires after
			// that runnable finishes.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					fireTableDataChanged();
				}
			});
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
			if (column == 2) return true;
			return false;
		}
	}
	
	/**
	 * Holds no elements of its own; every operation goes straight to freeDrozds, and getSize
	 * returns 0 before the first load.
	 */
	private class DrozdComboModel extends DefaultComboBoxModel {
		@Override
		public void insertElementAt(Object anObject, int index) {
			freeDrozds.add(index, (Drozd)anObject);
			fireIntervalAdded(this, index, index);
		}
		
		@Override
		public void addElement(Object anObject) {
			if (anObject instanceof Drozd) {
				freeDrozds.add((Drozd)anObject);
				fireIntervalAdded(this, freeDrozds.size()-1, freeDrozds.size()-1);
			}
		}
		
		@Override
		public void removeElement(Object anObject) {
			int index = freeDrozds.indexOf(anObject);
			if (index > -1) {
				removeElementAt(index);
			}
		}
		
		@Override
		public void removeElementAt(int index) {
			freeDrozds.remove(index);
			fireIntervalRemoved(this, index, index);
		}
		
		@Override
		public Object getElementAt(int index) {
			return freeDrozds.get(index);
		}
		
		@Override
		public int getSize() {
			if (freeDrozds == null) return 0;
			return freeDrozds.size();
		}
		
		@Override
		public int getIndexOf(Object anObject) {
			return freeDrozds.indexOf(anObject);
		}
	}
	
	/**
	 * Applied to every column, so the whole row shows selection color, then dirty green, then
	 * white.
	 */
	private class DrozdCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			
			DrozdLink link = data.get(row);
			Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column); 
			
			if (isSelected) {
				renderer.setBackground(table.getSelectionBackground());
			} else {
				if (link.isDirty()) {
					renderer.setBackground(dirtyColor);
				} else {
					renderer.setBackground(Color.white);
				}
			}
	
			return renderer;
		}
	}
	
	public DrozdLinkPanel() {
		// Placeholder row with ids -1 and no device, shown until setData replaces it.
		data.add(new DrozdLink(-1, -1, "Загрузка данных...", "", null));
		
		table = new JTable(new DrozdTableModel());
		table.setDragEnabled(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.getTableHeader().setReorderingAllowed(false);
		// Disabled so nothing can be edited before real data arrives.
		table.setEnabled(false);
		
		table.getTableHeader().getColumnModel().getColumn(2).setCellEditor(new DrozdCellEditor());
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(new DrozdCellRenderer());
		}	
		
		save = new JButton("Сохранить");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stopping the editor first commits a pending choice into data before the saver
				// receives the lists. The controls stay disabled until a later setData re-enables
				// them.
				if (saveThread == null || !saveThread.isAlive()) {
					table.getTableHeader().getColumnModel().getColumn(2).getCellEditor().stopCellEditing();
					table.setEnabled(false);
					save.setEnabled(false);
					update.setEnabled(false);
					
					saveThread = new DrozdLinkDataSaver(DrozdLinkPanel.this, freeDrozds, data);
					saveThread.start();
				}
			}
		});
		
		update = new JButton("Обновить");
		update.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// initThread is never null here because the constructor always starts one.
				if (!initThread.isAlive()) {
					table.setEnabled(false);
					update.setEnabled(false);
					save.setEnabled(false);

					initThread = new DrozdLinkPanelInitDataThread(DrozdLinkPanel.this);
					initThread.start();
				}
			}
		});

		setLayout(new GridBagLayout());
		int row = 0;
		// Table spans both columns with full weight; update is right-aligned in column 0 and save
		// left-aligned in column 1, so the buttons meet in the middle.
		add(new JScrollPane(table), new GridBagConstraints(0, row++, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
		add(update, new GridBagConstraints(0, row, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 5, 5, 3), 0, 0));
		add(save, new GridBagConstraints(1, row++, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 5, 5), 0, 0));
		
		initThread = new DrozdLinkPanelInitDataThread(this);
		initThread.start();
	}
	
	
	public void destroy() {
	}
	
	
	/**
	 * Called from the loader thread; all work runs on the event thread. The free list is every
	 * device, minus those on loaded links, minus those with vehID above 0, plus the sentinel,
	 * sorted. Devices A (vehID 0), B (vehID 5) and C (vehID 0, linked) give A and the sentinel.
	 */
	public void setData(Map<Long, Drozd> drozds, List<DrozdLink> data) {
		SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		DrozdLinkPanel.this.data.clear();
		DrozdLinkPanel.this.data.addAll(data);
		((DrozdTableModel)table.getModel()).updateTableData();
		

		List<Drozd> freeDrozds = new ArrayList<>();
		for (Map.Entry<Long, Drozd> entry: drozds.entrySet()) {
			freeDrozds.add(entry.getValue());
		}
		for (DrozdLink link: data) {
			// Removal uses Drozd.equals, so the link's device must equal the map's instance.
			if (link.getDrozd() != null) 
				freeDrozds.remove(link.getDrozd());
		}
		
		for (Iterator<Drozd> dIterator = freeDrozds.iterator(); dIterator.hasNext(); ) {
			Drozd drozd = dIterator.next();
			if (drozd.getVehID() > 0) dIterator.remove();
		}
		
		freeDrozds.add(emptyDrozd);
		Collections.sort(freeDrozds);
		// The field is swapped whole; the combo model reads the field on each call, so it sees the
		// new list.
		DrozdLinkPanel.this.freeDrozds = freeDrozds;

		table.setEnabled(true);
		save.setEnabled(true);
		update.setEnabled(true);
		}
		});
	}
	
	/**
	 * Reloads after a save; the resulting setData re-enables the controls.
	 */
	public void saveDone() {
		initThread = new DrozdLinkPanelInitDataThread(this);
		initThread.start();
	}
}
