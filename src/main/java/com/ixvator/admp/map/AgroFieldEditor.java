/*
 * A dialog shows the fields held by the shared map model in a read-only table, with buttons to
 * request a reload, send a field for editing, delete a field and import outlines from files. It
 * registers as a model listener in init and unregisters in destroy. The initial list and every
 * later AGRO_FIELDS update are pushed into the table model on the event thread, and that step also
 * enables the controls. Selecting a row moves the map to fit that field's points. A field sent for
 * editing is remembered, and it is posted back as E_AGRO_FIELDS once the model clears
 * EDITING_AGRO_FIELD.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.controller.AgroFieldHelper;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.util.FieldObject;
import com.ixvator.admp.map.util.KMLGeoZoneImport;
import com.ixvator.admp.map.util.OziExplorerGeoZoneImport;
import com.ixvator.admp.util.GeoLib;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

public class AgroFieldEditor extends JDialog implements MView, MModelListener {
	private static final Log log = LogFactory.getLog(AgroFieldEditor.class);

	private static final String[] columns = { "Название", "Площадь, га",
			"Периметр, км" };

	/**
	 * Shared formatter for the area and perimeter cells, with no grouping and at most two fraction
	 * digits: 1234.5678 shows as 1234.57, using the default locale's decimal separator.
	 */
	private final static NumberFormat nf = NumberFormat.getInstance();
	/**
	 * Translucent green (alpha 50 of 255) that FieldCellRenderer paints behind unsaved rows.
	 */
	private final static Color editingColor = new Color(0, 255, 0, 50);
	static {
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
	}

	JTable fieldTable;
	private JButton update;
	private JButton edit;
	private JButton reset;
	private JButton importButton;

	private MModel model;
	/**
	 * Gives the numbers used in insertNewRow names; it starts at 1 and grows with each insertion
	 * in this dialog.
	 */
	private int globalFieldIndex = 1;

	/**
	 * The next file chooser opens in this folder; while it is null, the chooser opens in its
	 * default directory.
	 */
	private File lastImportedFileFolder;

	/**
	 * Set only by the edit button and cleared in paramsUpdated once it has been forwarded.
	 */
	private AgroField editingField;

	private AgroFieldDeleteDataThread deleteThread;

	private void saveAgroFields(List<AgroField> agroFields) {
	}

	class FieldTableModel extends DefaultTableModel {
		/**
		 * The listeners and the renderer index this list directly with table row numbers, which
		 * holds because the table has no sorter or filter.
		 */
		List<AgroField> data = new LinkedList<AgroField>();

		public FieldTableModel() {
			// The model starts with one row of id 0, which the renderer tints as unsaved, until
			// the first setData replaces the list.
			data.add(new AgroField(0L, "Полей нет...", 0d, 0d, false, null, null));
		}

		@Override
		public void removeRow(int row) {
			// Only the list changes here; no table event is fired.
			data.remove(row);
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column == 0)
				return String.class;
			if (column == 1)
				return Double.class;
			if (column == 2)
				return Double.class;
			return null;
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getRowCount() {
			if (data == null)
				return 0;
			return data.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			AgroField field = data.get(row);
			if (column == 0)
				return field.getName();
			if (column == 1)
				return nf.format(field.getArea());
			if (column == 2)
				return nf.format(field.getPerimeter());
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		void insertNewRow() {
			// Appends a field with id 0 named from the counter, such as "Новое поле 1" then "Новое
			// поле 2", and notifies the table of the new last row only.
			data.add(new AgroField(0L, "Новое поле " + (globalFieldIndex++),
					0d, 0d, true, new LinkedList<>(), null));
			fireTableRowsInserted(data.size() - 1, data.size() - 1);
		}

		void setData(List<AgroField> data) {
			this.data = data;
			// Collections.sort reorders the passed list in place by AgroField's natural order, so
			// the caller's list, often the model's AGRO_FIELDS value, is reordered as well.
			Collections.sort(this.data);
			fireTableDataChanged();
		}

		void rowChanged(int row) {
			fireTableRowsUpdated(row, row);
		}
	}

	public AgroFieldEditor(Window parent) {
		super(parent);
		setAlwaysOnTop(true);
		setTitle("Редактор полей");
		setSize(360, 500);

		fieldTable = new JTable(new FieldTableModel());

		fieldTable.setDragEnabled(false);
		fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fieldTable.setRowSelectionAllowed(true);
		// The table and the buttons stay disabled until a field list arrives through init or
		// paramsUpdated.
		fieldTable.setEnabled(false);
		fieldTable.getTableHeader().setReorderingAllowed(false);
		fieldTable.setColumnSelectionAllowed(false);
		for (int i = 0; i < fieldTable.getColumnCount(); i++)
			fieldTable.getColumnModel().getColumn(i)
					.setCellRenderer(new FieldCellRenderer());
		fieldTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// getSelectedRow returns -1 when the selection is cleared, for example
						// after setData fires a data change, so the map is moved only for a real
						// row.
						int selectedRow = fieldTable.getSelectedRow();
						if (selectedRow > -1) {
							AgroField fieldToEdit = ((FieldTableModel) fieldTable
									.getModel()).data.get(selectedRow);
							GeoLib.moveMapToFitPoints(fieldToEdit.getPoints(),
									model, false);
						}
					}
				});
		update = new JButton("Обновить");
		update.setEnabled(false);
		update.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog only sets the flag; it updates its table when the model later
				// publishes AGRO_FIELDS.
				model.setParam(Param.UDPATE_AGRO_FIELDS, true, true);
			}
		});

		edit = new JButton("Редактировать");
		edit.setEnabled(false);
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = fieldTable.getSelectedRow();
				if (row > -1) {
					AgroField fieldToEdit = ((FieldTableModel) fieldTable
							.getModel()).data.get(row);
					// Remembered so that paramsUpdated can post this field once the model clears
					// EDITING_AGRO_FIELD.
					editingField = fieldToEdit;
					model.setParam(Param.EDITING_AGRO_FIELD, fieldToEdit);
				}
			}
		});

		reset = new JButton("Удалить");
		reset.setEnabled(false);
		reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = fieldTable.getSelectedRow();
				if (row > -1) {
					AgroField fieldToEdit = ((FieldTableModel) fieldTable
							.getModel()).data.get(row);
					// The removal from the list fires no event, so passing the same list back
					// through setData is what re-sorts and refreshes the table.
					fieldToEdit.resetField();
					((FieldTableModel) fieldTable.getModel()).data.remove(row);
					((FieldTableModel) fieldTable.getModel())
							.setData(((FieldTableModel) fieldTable.getModel()).data);
					// Each removed field gets its own delete thread.
					deleteThread = new AgroFieldDeleteDataThread(
							AgroFieldEditor.this, fieldToEdit);
					// The row is already gone from the table whatever the database outcome; a
					// failure shows up only as the worker's error dialog.
					deleteThread.start();
				}
			}
		});

		importButton = new JButton("Импорт");
		importButton.setEnabled(false);
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This object receives the last object read from the file and is opened for
				// editing.
				AgroField fieldToEdit = new AgroField();
				final JFileChooser openChooser = new JFileChooser(lastImportedFileFolder);
				openChooser.setAcceptAllFileFilterUsed(true);
				openChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				openChooser.setFileFilter(new FileFilter() {

					@Override
					public String getDescription() {
						return "*.plt, *.kml";
					}

					@Override
					public boolean accept(File f) {
						// Directories stay visible so the user can navigate. Other files must end
						// in .plt or .kml, and the check is case-sensitive, so FIELD.KML is
						// rejected by this filter.
						if (!f.isDirectory() && !f.getName().endsWith(".plt")
								&& !f.getName().endsWith(".kml"))
							return false;
						return true;
					}
				});
				int result = openChooser.showOpenDialog(AgroFieldEditor.this);
				if (result == JFileChooser.APPROVE_OPTION) {
					File selectedFile = openChooser.getSelectedFile();
					lastImportedFileFolder = selectedFile.getParentFile();
					if (selectedFile != null && selectedFile.exists()) {
						List<FieldObject> points = null;
						// OziExplorer format first, KML as fallback
						try {
							points = OziExplorerGeoZoneImport.parse(selectedFile);
						} catch (ParseException ex1) {
							try {
								points = KMLGeoZoneImport
										.parse(selectedFile);
							} catch (ParseException ex2) {
								JOptionPane.showMessageDialog(
										AgroFieldEditor.this,
										"Неверный формат файла", "Ошибка",
										JOptionPane.ERROR_MESSAGE);
							} catch (IOException e1) {
								JOptionPane.showMessageDialog(
										AgroFieldEditor.this,
										"Ошибка распознавания: "
												+ e1.getLocalizedMessage(),
										"Ошибка", JOptionPane.ERROR_MESSAGE);
							}
						} catch (IOException e1) {
							JOptionPane.showMessageDialog(AgroFieldEditor.this,
									"Ошибка распознавания: "
											+ e1.getLocalizedMessage(),
									"Ошибка", JOptionPane.ERROR_MESSAGE);
						}
						log.info("points=" + points);
						// points stays null when parsing fails: the KML parser also failed, or the
						// OziExplorer parser threw IOException, which skips KML. In either case
						// nothing changes after the error dialog.
						if (points != null) {
							// The last parsed object becomes the edited field and the earlier ones
							// become new fields; for objects A, B and C, C is edited while A and B
							// are appended to agroFields.
							fieldToEdit.setPoints(points.get(points.size() - 1)
									.getPoints());
							fieldToEdit.setId(0);
							fieldToEdit.setName(points.get(points.size() - 1)
									.getName());
							log.info("n = " + fieldToEdit.getName() + " p = "
									+ fieldToEdit.getPoints());
							if (points.size() > 1) {
								points.remove(points.size() - 1);
								for (FieldObject poin : points) {
									AgroField agro = new AgroField();
									agro.setId(0);
									agro.setName(poin.getName());
									agro.setPoints(poin.getPoints());
									agroFields.add(agro);
									// Only objects with more than two points, at least a triangle,
									// are saved to the database; shorter ones are still added to
									// the list.
									if (agro.getPoints() != null
											&& agro.getPoints().size() > 2) {
										AgroFieldHelper.saveField(agro,
												model.getGlobalSettings());
									}
								}
								// agroFields is the list last received from the model, so the
								// imported fields are appended to it in place before it is set
								// again.
								model.setParam(Param.AGRO_FIELDS, agroFields,
										true);
							}
							// editingField is not set here, so a later clearing of
							// EDITING_AGRO_FIELD posts nothing back for an imported field.
							model.setParam(Param.EDITING_AGRO_FIELD,
									fieldToEdit, true);
						}
					}
				}
			}
		});

		// The table takes row 0 with full weight, and the update panel takes row 1. The counter
		// then skips index 2, so the button panel lands on row 3, and GridBagLayout leaves no gap
		// for the empty row.
		int row = 0;
		setLayout(new GridBagLayout());
		add(new JScrollPane(fieldTable), new GridBagConstraints(0, row++, 1, 1,
				1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 3, 5), 0, 0));
		JPanel row1 = new JPanel(new GridBagLayout());
		row1.add(update, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 5, 5, 3), 0, 0));
		add(row1, new GridBagConstraints(0, row++, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		row++;
		JPanel row2 = new JPanel(new GridBagLayout());
		row2.add(edit, new GridBagConstraints(0, row, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 5, 5, 3), 0, 0));
		row2.add(importButton, new GridBagConstraints(1, row, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 5, 5), 0, 0));
		row2.add(reset, new GridBagConstraints(2, row, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 5, 5), 0, 0));
		add(row2, new GridBagConstraints(0, row++, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		setLocationRelativeTo(parent);
	}

	private class FieldCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component component = super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

			AgroField field = ((FieldTableModel) table.getModel()).data
					.get(row);
			// A row counts as unsaved when its id is 0 or isDirty returns true, and it is tinted
			// green unless it is selected.
			boolean unsaved = field.getId() == 0 || field.isDirty();

			if (isSelected)
				component.setBackground(fieldTable.getSelectionBackground());
			else if (unsaved)
				component.setBackground(editingColor);
			else
				component.setBackground(Color.WHITE);
			return component;
		}
	}

	@Override
	public void destroy(JXMapViewer map, MModel model) {
		// The dialog unregisters before dropping the model, so no further callbacks reach it while
		// model is null.
		model.removeMModelListener(this);
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, MModel model) {
		this.model = model;
		model.addMModelListener(this);
		List<AgroField> agroFields = (List<AgroField>) model
				.getParam(Param.AGRO_FIELDS);
		if (agroFields != null) {
			// The model's own list is kept so that import appends to it. invokeLater queues the
			// table update and the enabling of the controls on the Swing event thread.
			this.agroFields = agroFields;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((FieldTableModel) fieldTable.getModel())
							.setData(agroFields);
					setComponentsEnabled(true);
				}
			});
		}
	}

	private void setComponentsEnabled(boolean enabled) {
		fieldTable.setEnabled(enabled);
		update.setEnabled(enabled);
		edit.setEnabled(enabled);
		reset.setEnabled(enabled);
		importButton.setEnabled(enabled);
	}

	private List<AgroField> agroFields = new LinkedList<AgroField>();

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		// Each updated param is checked in turn. A new AGRO_FIELDS list replaces agroFields and is
		// shown on the event thread. When EDITING_AGRO_FIELD becomes null while a field from the
		// edit button is pending, that field is published as E_AGRO_FIELDS and forgotten, so it is
		// posted at most once per edit.
		for (Param param : updatedParams)
			if (param == Param.AGRO_FIELDS) {
				agroFields = (List<AgroField>) model
						.getParam(Param.AGRO_FIELDS);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((FieldTableModel) fieldTable.getModel())
								.setData(agroFields);
						setComponentsEnabled(true);
					}
				});
			} else if (param == Param.EDITING_AGRO_FIELD
					&& editingField != null
					&& model.getParam(Param.EDITING_AGRO_FIELD) == null) {
				model.setParam(Param.E_AGRO_FIELDS, editingField, true);
				editingField = null;
			}
	}

}
