/*
 * Shows the route-finder model's agricultural fields in a read-only table and turns button clicks
 * into model parameter changes. init registers this dialog as a model listener and loads the
 * AGRO_FIELDS list, and paramsUpdated reloads the table whenever that parameter changes, in both
 * cases through SwingUtilities.invokeLater. Selecting a row fits the map to that field's points
 * and enables Edit, Import and Reset, each of which hands the chosen field to the model as
 * EDITING_AGRO_FIELD. When an editing session started with Edit ends, the dialog asks the model to
 * save.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.util.FieldObject;
import com.ixvator.admp.map.util.OziExplorerGeoZoneImport;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;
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

public class RouteFinderAgroFieldEditor extends JDialog implements RouteFinderMView, RouteFinderModelListener {

	private static final Log log = LogFactory.getLog(RouteFinderAgroFieldEditor.class);
	
	/**
	 * Column order must match the indices used in getColumnClass and getValueAt.
	 */
	private static final String[] columns = new String[] { "Название", "Площадь, га", "Периметр, км" };
	private static final NumberFormat nf = NumberFormat.getInstance();
	/**
	 * An alpha of 50 gives a translucent green tint for unsaved rows.
	 */
	private static final Color editingColor = new Color(0,255,0,50);
	
	static {
		// Disabling grouping and capping fractions makes 1234.567 display as 1234.57, with the
		// decimal separator of the default locale.
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
	}
	
	private JTable fieldTable;
	private JButton update;
	private JButton save;
	private JButton edit;
	private JButton reset;
	private JButton importButton;
	private RouteFinderModel model;
	/**
	 * Numbers the names of new rows, so the first is "Новое поле 1", then "Новое поле 2", and so
	 * on.
	 */
	private int globalFieldIndex = 1;
	private File lastImportedFileFolder;
	/**
	 * Set only by Edit and cleared once the model reports that editing has ended; reset and import
	 * leave it alone, so only an Edit session triggers the automatic save.
	 */
	private RouteFinderAgroField editingField;
	
	public RouteFinderAgroFieldEditor(Window parent) {
		super(parent);
		
		setAlwaysOnTop(true);		
		setTitle("Редактор полей");		
		setSize(360, 500);
		
		fieldTable = new JTable(new FieldTableModel());
		fieldTable.setDragEnabled(false);
		fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fieldTable.setRowSelectionAllowed(true);
		// The table stays disabled while it shows the loading placeholder, until
		// setComponentsEnabled runs after the data arrives.
		fieldTable.setEnabled(false);
		fieldTable.getTableHeader().setReorderingAllowed(false);
		fieldTable.setColumnSelectionAllowed(false);
		for(int i = 0; i < fieldTable.getColumnCount(); i++)
			fieldTable.getColumnModel().getColumn(i).setCellRenderer(new FieldCellRenderer());
		fieldTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// With single selection there is at most one row; -1 means the selection was
				// cleared, for example after setData replaces all rows.
				int selectedRow = fieldTable.getSelectedRow();
				if(selectedRow>-1) {
					RouteFinderAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(selectedRow);
					setRow2ButtonEnabled(true);
					GeoLib.moveMapToFitPointsRouteFinder(fieldToEdit.getPoints(), model, false);
				} else {
					setRow2ButtonEnabled(false);
				}
			}
		});
		
		update = new JButton("Обновить");
		update.setEnabled(false);
		update.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.UDPATE_AGRO_FIELDS, true, true);
			}
			
		});
		
		save = new JButton("Сохранить");
		save.setEnabled(false);
		save.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				model.setParam(Param.SAVE_AGRO_FIELDS, true, true);
			}
			
		});
		
		edit = new JButton("Редактировать");
		edit.setEnabled(false);
		edit.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = fieldTable.getSelectedRow();
				if(row>-1) {
					RouteFinderAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
					log.info("fieldToEdit="+fieldToEdit);
					editingField = fieldToEdit;
					model.setParam(Param.EDITING_AGRO_FIELD, fieldToEdit);
				}
			}
		});
		
		reset = new JButton("Очистить");
		reset.setEnabled(false);
		reset.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = fieldTable.getSelectedRow();
				if(row>-1) {
					RouteFinderAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
					// rowChanged repaints the row so that the renderer's unsaved tint reflects the
					// reset field.
					fieldToEdit.resetField();
					((FieldTableModel)fieldTable.getModel()).rowChanged(row);
					model.setParam(Param.EDITING_AGRO_FIELD, fieldToEdit, true);
				}
			}
		});
		
		importButton = new JButton("Импорт");
		importButton.setEnabled(false);
		importButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int row = fieldTable.getSelectedRow();
				if(row>-1) {
					RouteFinderAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
					log.info("fieldToEdit="+fieldToEdit);
					final JFileChooser openChooser = new JFileChooser();
					// The .plt filter is only the default; the accept-all filter stays available,
					// so a file ending in ".PLT" can still be picked even though the suffix test
					// is case-sensitive.
					openChooser.setAcceptAllFileFilterUsed(true);
					openChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					openChooser.setFileFilter(new FileFilter() {					
						@Override
						public String getDescription() {
							return "OziExplorer Track Point File Version 2.1";
						}					
						@Override
						public boolean accept(File f) {
							// Directories must be accepted so the user can navigate into folders.
							if(f.isDirectory() || f.getName().endsWith(".plt")) return true;
							return false;
						}
					});
					int result = openChooser.showOpenDialog(RouteFinderAgroFieldEditor.this);
					if(result==JFileChooser.APPROVE_OPTION) {
						File selectedFile = openChooser.getSelectedFile();
						lastImportedFileFolder = selectedFile.getParentFile();
						if(selectedFile!=null && selectedFile.exists()) {
							// points stays null if parsing fails, so after the error dialog the
							// field is left unchanged.
							List<FieldObject> points = null;
							try {
								points = OziExplorerGeoZoneImport.parse(selectedFile);
							} catch(ParseException e1) {
								JOptionPane.showMessageDialog(RouteFinderAgroFieldEditor.this, "Неверный формат файла", "Ошибка", JOptionPane.ERROR_MESSAGE);
							} catch(IOException e1) {
								JOptionPane.showMessageDialog(RouteFinderAgroFieldEditor.this, "Ошибка распознавания: "+e1.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
							}
							log.info("points="+points);
							if(points!=null) {
								// Only the first parsed object's points replace the field's
								// outline.
								fieldToEdit.setPoints(points.get(0).getPoints());
								model.setParam(Param.EDITING_AGRO_FIELD, fieldToEdit, true);
							}
						}
					}
				}
			}
		});
		
		int row = 0;		
		setLayout(new GridBagLayout());
		add(new JScrollPane(fieldTable),
				new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(5, 5, 3, 5), 0, 0));
		JPanel row1 = new JPanel(new GridBagLayout());
		row1.add(update,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END,
						GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 3), 0, 0));
		row1.add(save,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
		add(row1,
				new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		row++;
		JPanel row2 = new JPanel(new GridBagLayout());
		row2.add(edit,
				new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END,
						GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 3), 0, 0));
		row2.add(importButton,
				new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.HORIZONTAL, new Insets(3, 3, 5, 5), 0, 0));
		row2.add(reset,
				new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.HORIZONTAL, new Insets(3, 3, 5, 5), 0, 0));
		add(row2,
				new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		setLocationRelativeTo(parent);
	}
	
	private class FieldTableModel extends DefaultTableModel {
		
		/**
		 * Row i of the table is data.get(i); the renderer and the button handlers index this list
		 * directly, which holds because no row sorter is installed.
		 */
		List<RouteFinderAgroField> data = new LinkedList<RouteFinderAgroField>();
		
		public FieldTableModel() {
			// The placeholder has id 0, so the renderer tints it as unsaved until setData replaces
			// it.
			data.add(new RouteFinderAgroField(0L, "Загрузка данных...", 0.0, 0.0, false, null));
		}
		
		@Override
		public String getColumnName(int column) {
			return columns[column];
		}		
		@Override
		public Class<?> getColumnClass(int column) {
			if(column==0) return String.class;
			if(column==1) return Double.class;
			if(column==2) return Double.class;
			return null;
		}		
		@Override
		public int getColumnCount() {
			return columns.length;
		}
		@Override
		public int getRowCount() {
			if(data==null) return 0;
			return data.size();
		}	
		@Override
		public Object getValueAt(int row, int column) {
			RouteFinderAgroField field = data.get(row);
			if(column==0) return field.getName();
			if(column==1) return nf.format(field.getArea());
			if(column==2) return nf.format(field.getPerimeter());
			return null;
		}
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// The table is read-only; field changes reach the model only through the buttons'
			// parameter updates.
			return;
		}
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		
		void insertNewRow() {
			// A new row gets id 0 and an empty point list, so it renders as unsaved.
			data.add(new RouteFinderAgroField(0L, "Новое поле "+(globalFieldIndex++), 0.0, 0.0, true, new LinkedList<>()));
			fireTableRowsInserted(data.size()-1, data.size()-1);
		}	
		void setData(List<RouteFinderAgroField> data) {
			this.data = data;
			// The sort works in place on the list object returned by the model, so the model's own
			// list is reordered too, and the elements must be mutually comparable.
			Collections.sort(this.data);
			fireTableDataChanged();
		}
		void rowChanged(int row) {
			fireTableRowsUpdated(row, row);
		}
	} 
	
	private class FieldCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			RouteFinderAgroField field = ((FieldTableModel)table.getModel()).data.get(row);
			// A row counts as unsaved if it has never been stored (id 0) or has unsaved changes;
			// the selection colour still takes priority.
			boolean unsaved = field.getId()==0 || field.isDirty();
			if(isSelected) component.setBackground(fieldTable.getSelectionBackground());
			else if(unsaved) component.setBackground(editingColor);
			else component.setBackground(Color.white);
			return component;
		}
	}
	
	public static void main(String[] args) {
		RouteFinderAgroFieldEditor editor = new RouteFinderAgroFieldEditor(null);		
		editor.setModal(true);
		editor.setVisible(true);
		// Exits with status 1 once the modal dialog closes.
		System.exit(1);
	}

	@Override
	public void destroy(JXMapViewer map, RouteFinderModel model) {
		model.removeModelListener(this);
		// Clearing the model ends the link to it; init must run again before the buttons can reach
		// a model.
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteFinderModel model) {
		this.model = model;
		model.addModelListener(this);		
		// Unchecked cast; if the model does not yet hold the list, the table keeps its placeholder
		// until an AGRO_FIELDS update arrives.
		final List<RouteFinderAgroField> agroFields = (List<RouteFinderAgroField>) model.getParam(Param.AGRO_FIELDS);
		if(agroFields!=null) {
			// Table model changes and enabling happen on the event dispatch thread, as Swing
			// requires.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((FieldTableModel)fieldTable.getModel()).setData(agroFields);
					// Enables only the table, Update and Save; Edit, Import and Reset follow the
					// row selection instead.
					setComponentsEnabled(true);
				}			
			});
		}
	}

	private void setComponentsEnabled(boolean enabled) {
		fieldTable.setEnabled(enabled);
		update.setEnabled(enabled);
		save.setEnabled(enabled);
	}
	
	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		for(Param param : updatedParams) {
			if(param==Param.AGRO_FIELDS) {
				// Reads the current value from the model instead of from the params map it was
				// given.
				final List<RouteFinderAgroField> agroFields = (List<RouteFinderAgroField>) model.getParam(Param.AGRO_FIELDS);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((FieldTableModel)fieldTable.getModel()).setData(agroFields);
						setComponentsEnabled(true);
					}			
				});
			} else if(param==Param.EDITING_AGRO_FIELD && editingField!=null) {
				// editing finished: persist the changed fields
				if(model.getParam(Param.EDITING_AGRO_FIELD)==null) {
					// A null EDITING_AGRO_FIELD after an Edit session means editing has ended, so
					// the dialog asks the model to save once and then forgets the field.
					model.setParam(Param.SAVE_AGRO_FIELDS, true, true);
					editingField = null;
				}
			}
		}
	}

	/**
	 * Edit, Import and Reset act on the selected row, so they are enabled only while a row is
	 * selected.
	 */
	private void setRow2ButtonEnabled(boolean enabled) {
		edit.setEnabled(enabled);
		reset.setEnabled(enabled);
		importButton.setEnabled(enabled);
	}

}
