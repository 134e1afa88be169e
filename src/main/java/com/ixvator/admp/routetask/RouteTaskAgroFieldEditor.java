/*
 * A dialog that lists the agro fields held in a RouteTaskModel and acts on them only by writing
 * model params. Its buttons request an update or a save, hand the selected field over for map
 * editing, clear that field's outline, or replace it from an OziExplorer .plt file. init attaches
 * the model, registers the dialog as a listener and loads AGRO_FIELDS; each later AGRO_FIELDS
 * notification reloads the table on the Swing event thread. The table shows a placeholder row and
 * stays disabled until data arrives. After an edit started from this dialog, the model clearing
 * EDITING_AGRO_FIELD makes the dialog request SAVE_AGRO_FIELDS.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.util.FieldObject;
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
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteTaskAgroFieldEditor extends JDialog implements RouteTaskMView, RouteTaskModelListener
{
	private static final Log log = LogFactory.getLog (RouteTaskAgroFieldEditor.class);
	/**
	 * The column order must match getValueAt and getColumnClass: name, area, perimeter.
	 */
	private static final String[] columns = new String[]{"Название","Площадь, га","Периметр, км"};
	/**
	 * Shared formatter for the area and perimeter cells. The static block turns off grouping and
	 * keeps at most two fraction digits, so 1234.567 shows as "1234.57".
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	/**
	 * Green at alpha 50, used as the background of rows that are new (id 0) or dirty.
	 */
	private static final Color editingColor = new Color(0,255,0,50);
	private JTable fieldTable;
	private JButton update;
	private JButton save;
	private JButton edit;
	private JButton reset;
	private JButton importButton;
	private RouteTaskModel model;
	/**
	 * Numbers the "Новое поле N" names given by insertNewRow. It starts at 1 and goes up by one
	 * per inserted row.
	 */
	private int globalFieldIndex = 1;
	private File lastImportedFileFolder;
	 
	/**
	 * The field last handed to the model by the edit button. While non-null, paramsUpdated watches
	 * for EDITING_AGRO_FIELD being cleared so it can request a save.
	 */
	private RouteTaskAgroField editingField;
	
	static
	{
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
	}
	
	public RouteTaskAgroFieldEditor(Window parent)
	{
		super(parent);
		setAlwaysOnTop(true);
		setTitle("Редактор полей");
		
		setSize(360, 500);

		fieldTable = new JTable(new FieldTableModel());
		fieldTable.setDragEnabled(false);
		fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fieldTable.setRowSelectionAllowed(true);
		// Stays disabled until setComponentsEnabled(true) runs once field data has been loaded.
		fieldTable.setEnabled(false);
		fieldTable.getTableHeader().setReorderingAllowed(false);
		fieldTable.setColumnSelectionAllowed(false);
		for(int i = 0; i < fieldTable.getColumnCount(); i++)
		{
			fieldTable.getColumnModel().getColumn(i).setCellRenderer(new FieldCellRenderer());
		}
		
		// On selection, the row-2 buttons are enabled and the map is moved to fit the selected
		// field's points. Clearing the selection disables those buttons again.
		fieldTable.getSelectionModel().addListSelectionListener
		(
				new ListSelectionListener() 
				{	 
	                 public void valueChanged(ListSelectionEvent e) 
	                 {
	                	 int selectedRow = fieldTable.getSelectedRow();
	                	 if(selectedRow>-1)
	                	 {
		                	 RouteTaskAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(selectedRow);
		                	 setRow2ButtonEnabled(true);
		                	 GeoLib.moveMapToFitPointsRouteTask(fieldToEdit.getPoints(), model, false);
	                	 }
	                	 else
	                	 {
	                		 setRow2ButtonEnabled(false);
	                	 }
	                 }
				}
		);
		
		update = new JButton("Обновить");
		update.setEnabled(false);
		update.addActionListener
		(
			new ActionListener() 
			{	 
                 public void actionPerformed(ActionEvent e) 
                 {                	 
                	 model.setParam(RouteTaskModel.Param.UDPATE_AGRO_FIELDS, true, true);
                 }
			}
		);

		save = new JButton("Сохранить");
		save.setEnabled(false);
		save.addActionListener
		(
			new ActionListener() 
			{	 
                 public void actionPerformed(ActionEvent e) 
                 {                	 
                	 model.setParam(RouteTaskModel.Param.SAVE_AGRO_FIELDS, true, true);
                 }
			}
		);

		edit = new JButton("Редактировать");
		edit.setEnabled(false);
		edit.addActionListener
		(
				new ActionListener() 
				{	 
	                 public void actionPerformed(ActionEvent e) 
	                 {          
	                	 // Does nothing without a selection. Recording editingField before setting
	                	 // the param lets paramsUpdated tie the end of this edit to an automatic
	                	 // save.
	                	 int row = fieldTable.getSelectedRow();
	                	 if(row>-1)
	                	 {
		                	 RouteTaskAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
		                	 log.info("fieldToEdit="+fieldToEdit);
		                	 editingField = fieldToEdit;
		                	 model.setParam(RouteTaskModel.Param.EDITING_AGRO_FIELD, fieldToEdit);	                	 
	                	 }
	                 }
				}
				);
		
		reset = new JButton("Очистить");
		reset.setEnabled(false);
		reset.addActionListener
		(
				new ActionListener() 
				{	 
	                 public void actionPerformed(ActionEvent e) 
	                 {          
	                	 int row = fieldTable.getSelectedRow();
	                	 if(row>-1)
	                	 {
		                	 RouteTaskAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
		                	 // Clears the outline in place, repaints just that row, then
		                	 // republishes the field as EDITING_AGRO_FIELD. editingField is not
		                	 // set here, so this path alone does not trigger the automatic save.
		                	 fieldToEdit.resetField();
		                	 ((FieldTableModel)fieldTable.getModel()).rowChanged(row);
		                	 model.setParam(RouteTaskModel.Param.EDITING_AGRO_FIELD, fieldToEdit, true);	                	 
	                	 }
	                 }
				}
				);
		
		importButton = new JButton("Импорт");
		importButton.setEnabled(false);
		importButton.addActionListener(
			new ActionListener() 
			{
	                 public void actionPerformed(ActionEvent e) 
	                 {
	                	 int row = fieldTable.getSelectedRow();
	                	 if(row>-1)
	                	 {
		                	 RouteTaskAgroField fieldToEdit = ((FieldTableModel)fieldTable.getModel()).data.get(row);
		                	 log.info("fieldToEdit="+fieldToEdit);
							 final JFileChooser openChooser = new JFileChooser();
							 
							 openChooser.setAcceptAllFileFilterUsed(true);
							 openChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
							 // Accepts directories so the user can browse into them, and names
							 // ending in ".plt" (case-sensitive). The accept-all filter also stays
							 // available.
							 openChooser.setFileFilter(new FileFilter()
							 {
								@Override
								public String getDescription() 
								{
									return "OziExplorer Track Point File Version 2.1";
								}
								
								@Override
								public boolean accept(File f) 
								{
									if(f.isDirectory() || f.getName().endsWith(".plt"))
									{
										return true;
									}
									return false;
								}
							 });
							 int result = openChooser.showOpenDialog(RouteTaskAgroFieldEditor.this);
							 if(result==JFileChooser.APPROVE_OPTION)
							 {
								 File selectedFile = openChooser.getSelectedFile();
								 lastImportedFileFolder = selectedFile.getParentFile();
								 if(selectedFile!=null && selectedFile.exists())
								 {
									 List<FieldObject> points = null;
									 // On a parse or I/O failure an error dialog is shown and
									 // points stays null, so the field is left unchanged.
									 try
									 {
										points = OziExplorerGeoZoneImport.parse(selectedFile);
									} 
									catch (ParseException e1)
									{
										JOptionPane.showMessageDialog(RouteTaskAgroFieldEditor.this, "Неверный формат файла", "Ошибка", JOptionPane.ERROR_MESSAGE);
									}
									catch (IOException e1)
									{
										JOptionPane.showMessageDialog(RouteTaskAgroFieldEditor.this, "Ошибка распознавания: "+e1.getLocalizedMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
									}
									log.info("points="+points);
									
									if(points!=null)
									{
										// Only the first parsed object's points are used. Area and
										// perimeter are not recomputed here.
										fieldToEdit.setPoints(points.get(0).getPoints());
										model.setParam(RouteTaskModel.Param.EDITING_AGRO_FIELD, fieldToEdit, true);									 
									}
								 }
							 }
	                	 }
	                 }
			}
		);
		
		// Grid row 0 holds the table, which takes all extra vertical space, and row 1 holds
		// update/save. The extra increment leaves row 2 empty, so the edit/import/reset panel goes
		// to row 3. Inside that panel all three buttons share the same gridy, so they sit on one
		// line.
		int row = 0;
		setLayout(new GridBagLayout());
		add(new JScrollPane(fieldTable),new GridBagConstraints(0,row++,1,1,1.0d,1.0d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(5,5,3,5),0,0));

		JPanel row1 = new JPanel(new GridBagLayout());
		row1.add(update,new GridBagConstraints(0,0,1,1,1.0d,0.0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(3,5,5,3),0,0));
		row1.add(save,new GridBagConstraints(1,0,1,1,1.0d,0.0d,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,3,3,5),0,0));
		add(row1,new GridBagConstraints(0,row++,1,1,1.0d,0.0d,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

		row++;
		JPanel row2 = new JPanel(new GridBagLayout());
		row2.add(edit,new GridBagConstraints(0,row,1,1,1.0d,0.0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(3,5,5,3),0,0));
		row2.add(importButton,new GridBagConstraints(1,row,1,1,1.0d,0.0d,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,3,5,5),0,0));
		row2.add(reset,new GridBagConstraints(2,row,1,1,1.0d,0.0d,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(3,3,5,5),0,0));
		add(row2,new GridBagConstraints(0,row++,1,1,1.0d,0.0d,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
		setLocationRelativeTo(parent);
	}

	/**
	 * Keeps rows in its own list instead of DefaultTableModel's storage and is read-only. It
	 * starts with one placeholder row that has id 0, no points and active false.
	 */
	private class FieldTableModel extends DefaultTableModel
	{
		List<RouteTaskAgroField> data;
		
		public FieldTableModel()
		{
			data = new LinkedList<RouteTaskAgroField>();
			data.add(new RouteTaskAgroField(0,"Загрузка данных...",0,0,false,null));
		}
		
		@Override
		public String getColumnName(int column) 
		{
			return columns[column];
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			if(column == 0) return String.class;
			if(column == 1) return Double.class;
			if(column == 2) return Double.class;
			return null;
		}		
		
		@Override
		public int getColumnCount() 
		{
			return columns.length;
		}

		@Override
		public int getRowCount()
		{
			if(data == null)
			{
				return 0;
			}
			return data.size();
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			RouteTaskAgroField field = data.get(row);
			if(column == 0) return field.getName();
			// Area and perimeter are returned as formatted strings, even though getColumnClass
			// reports Double.
			if(column == 1) return nf.format(field.getArea());
			if(column == 2) return nf.format(field.getPerimeter());
			return null;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) 
		{
			// Edits are ignored, which matches isCellEditable always returning false.
			return;
		}		
		
		@Override
		public boolean isCellEditable(int row, int column) 
		{
			return false;
		}

		void insertNewRow()
		{
			data.add(new RouteTaskAgroField(0, "Новое поле "+globalFieldIndex++, 0, 0, true, new LinkedList<GeoPosition>()));
			fireTableRowsInserted(data.size()-1, data.size()-1);
		}

		/**
		 * Adopts the given list by reference and sorts it by name in place, so the caller's list
		 * is reordered too. It then tells the table that all rows changed.
		 */
		void setData(List<RouteTaskAgroField> list)
		{
			data = list;
			Collections.sort(data);
			fireTableDataChanged();
		}

		void rowChanged(int row) 
		{
			fireTableRowsUpdated(row, row);
		}
	}

	private class FieldCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row,int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			RouteTaskAgroField field = ((FieldTableModel)table.getModel()).data.get(row);
			// Rows count as being edited when unsaved (id 0) or dirty, so the placeholder row is
			// tinted too. The selection colour takes precedence over the tint.
			boolean isEditing = field.getId()==0 || field.isDirty();
			if(isSelected)
			{
				component.setBackground(fieldTable.getSelectionBackground());				
			}
			else if(isEditing)
			{
				component.setBackground(editingColor);
			}
			else
			{
				component.setBackground(Color.white);
			}
			return component;
		}

	}
	
	/**
	 * Runs the dialog on its own with no parent and no model. Being modal, setVisible blocks until
	 * the dialog closes, and the process then exits with status 1.
	 */
	public static void main(String[] args) 
	{
		RouteTaskAgroFieldEditor editor = new RouteTaskAgroFieldEditor(null);
		editor.setModal(true);
		editor.setVisible(true);
		System.exit(1);
	}

	/**
	 * Unregisters the listener and drops the model reference. The map argument is not used.
	 */
	@Override
	public void destroy(JXMapViewer map, RouteTaskModel model) 
	{
		model.removeModelListener(this);
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteTaskModel model) 
	{
		this.model = model;
		model.addModelListener(this);
        
        // If AGRO_FIELDS is null, the table keeps its placeholder row and stays disabled until an
        // AGRO_FIELDS update arrives through paramsUpdated.
        final List<RouteTaskAgroField> agroFields = (List<RouteTaskAgroField>) model.getParam(RouteTaskModel.Param.AGRO_FIELDS);
		
		if(agroFields!=null)
		{
	        // The table is filled and enabled through invokeLater so that the Swing changes run on
	        // the event thread.
	        SwingUtilities.invokeLater(
	        		new Runnable()
	        		{
		    			public void run() 
		    			{
		    				((FieldTableModel)fieldTable.getModel()).setData(agroFields);
		    				setComponentsEnabled(true);
		    			};
		    		}
	        		);
		}
	}

	/**
	 * Edit, import and reset are left alone, because they follow the row selection instead.
	 */
	private void setComponentsEnabled(boolean value) 
	{
		fieldTable.setEnabled(value);
		update.setEnabled(value);
		save.setEnabled(value);
	}

	@Override
	public void paramsUpdated(Map<RouteTaskModel.Param, Object> params, RouteTaskModel.Param... updatedParams)
	{
		for(RouteTaskModel.Param param:updatedParams)
		{
			if(param == RouteTaskModel.Param.AGRO_FIELDS)
			{
				final List<RouteTaskAgroField> agroFields = (List<RouteTaskAgroField>) model.getParam(RouteTaskModel.Param.AGRO_FIELDS);
		        SwingUtilities.invokeLater(
		        		new Runnable()
		        		{
			    			public void run() 
			    			{
			    				((FieldTableModel)fieldTable.getModel()).setData(agroFields);
			    				setComponentsEnabled(true);
			    			};
			    		}
		        		);
			}
			else 
			if(param == RouteTaskModel.Param.EDITING_AGRO_FIELD && editingField!=null)
			{
				// A null EDITING_AGRO_FIELD means the edit has ended. A save is requested once,
				// and editingField is cleared so that later notifications do not save again.
				if(model.getParam(RouteTaskModel.Param.EDITING_AGRO_FIELD)==null)
				{
					model.setParam(RouteTaskModel.Param.SAVE_AGRO_FIELDS, true, true);
					editingField = null;
				}
			}
		}
	}

	/**
	 * Toggles the three buttons that act on the selected row.
	 */
	private void setRow2ButtonEnabled(boolean value) 
	{
		edit.setEnabled(value);
		reset.setEnabled(value);		
		importButton.setEnabled(value);		
	}
}
