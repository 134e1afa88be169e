/*
 * Swing panel where the user picks a truck for a transport order. The loading date and loading
 * position are pushed in from outside. Each time both are known, trySelect runs VehSelectionLogic
 * on a new background thread, and only the newest thread's result reaches the read-only table,
 * which replaces a loading label when results first arrive. Pressing OK copies the selected truck,
 * a status, and start and end dates onto the parent GridTab, if one was set. init must run before
 * the setters, because their results are shown through the table it creates.
 */
package com.ixvator.logistics.vehselection;

import com.ixvator.admp.util.TimeLib;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.grid.ed.VDate;
import org.compiere.model.GridTab;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 *  Vehicle selection form
 */
public class VehicleSelectionForm extends CPanel implements FormPanel {

	private static final Log log = LogFactory.getLog(VehicleSelectionForm.class);
	/**
	 * Date editor; a calculation reads its current value when it starts.
	 */
	private VDate loadingDate =new VDate();
	private JTextField positionText = new JTextField();
	/**
	 * Loading point parsed by setLoadingPosition. While it is null, trySelect starts nothing.
	 */
	private GeoPosition positionPoint;
	private JButton ok = new JButton("OK");
	private JFrame frame;
	private JTable table;
	private GridTab parent;
	private JLabel loadingLabel = new JLabel("Загрузка данных...", JLabel.CENTER);
	/**
	 * Most recently started calculation thread. It is volatile because it is written on the
	 * caller's thread and read on the event dispatch thread to drop stale results.
	 */
	private volatile Thread selectThread;

	@Override
	public void dispose() {
		
		// Disposes the host frame, if any, and forgets it so that a second call does nothing.
		if( frame!=null)
			frame.dispose();
		
		frame = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		init(frame);
	}

	public void setLoadingDate(Date date) {
		log.info("loadingDate="+loadingDate);
		// Stores the date in the editor, then starts a recalculation if a position is also known.
		loadingDate.setValue(date);
		trySelect();
	}
	
	/**
	 * Set loading point
	 * 
	 * @param position 
	 */
	public void setLoadingPosition(String position) {
		log.info("position="+position);
		// The expected format is label|latitude,longitude. Text before the first '|' is shown, the
		// number between '|' and the last ',' is the latitude, and the rest is the longitude; e.g.
		// "Depot|48.5,35.0" gives 48.5 and 35.0. Without a '|' or a ',' substring throws, and no
		// position is set.
		positionText.setText(position.substring(0, position.indexOf("|")));
		double lat = Double.parseDouble( position.substring(position.indexOf("|")+1, position.lastIndexOf(",")));
		double lon = Double.parseDouble(position.substring(position.lastIndexOf(",")+1, position.length()));
		positionPoint = new GeoPosition(lat, lon);
		trySelect();
	}

	public void setParentPanel(GridTab panel) {
		log.info("parent="+parent);
		parent = panel;
	}

	/**
	 * Set data to be displayed 
	 */
	public void setData(final List<VehSelectionRow> data) {
		
		// Replaces the table's rows on the event dispatch thread. The list is stored as given
		// rather than copied.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				((VehSelectionTableModel)table.getModel()).data = data;
				((VehSelectionTableModel)table.getModel()).fireTableDataChanged();
			}
		});
	}

	/**
	 * Initialize w/ external frame
	 * 
	 * @param frame
	 */
	public void init(JFrame frame) {
		
		// Builds the panel and, when a frame is given, installs the panel as the frame's content.
		// That frame setup runs on the event dispatch thread, and a caller on another thread waits
		// for it, so the frame is ready when this returns.
		init();
		
		if( frame!=null) {
			this.frame = frame;
			
			try {
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						frame.setTitle("Выбор ТС для рейса");
						frame.getContentPane().setLayout(new BorderLayout());
						frame.getContentPane().add(VehicleSelectionForm.this);
	
						frame.setSize(800, 600);
						frame.setLocationRelativeTo(null);
					}
				};
				
				if( !SwingUtilities.isEventDispatchThread() )
					SwingUtilities.invokeAndWait(task);
				else
					task.run();
			} catch (InterruptedException
					| InvocationTargetException e) {
				
			}
		}
	}

	/**
	 *  Common initialization
	 */
	public void init() {
		
		// Lays out a two-column grid: labels in column 0, editors in column 1, the main area in
		// row 2 spanning both columns, and the OK button in row 3.
		positionText.setEditable(false);
		setLayout(new GridBagLayout());
		int row = 0;
		add(new JLabel("Дата загрузки:", JLabel.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
				GridBagConstraints.EAST , GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
		add(loadingDate, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER , GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
		
		++row;
		add(new JLabel("Место загрузки:", JLabel.RIGHT), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, 
				GridBagConstraints.EAST , GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
		add(positionText, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER , GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
		++row;
		
		/* create table */
		table = createTable();
		
		// The table already exists, but only the loading label is shown; trySelect swaps in the
		// table once results arrive.
		addMainComponent(loadingLabel, GridBagConstraints.NONE);
		++row;
		add(ok, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER , GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
		ok.addActionListener( new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Does nothing without a selection. The view index is used directly as the model
				// index, which holds because no sorter is installed on the table.
				int selectedRow = table.getSelectedRow();
				if( selectedRow <0)
					return;
				
				VehSelectionRow row = ((VehSelectionTableModel)table.getModel()).data.get(selectedRow);
				log.info("selected row="+row);
				
				if( parent != null ) {
					
					try {

						log.info("parent.getValue(\"Aus_TransOrderStatus\");="+parent.getValue("Aus_TransOrderStatus"));
						
						// Writes a fixed status into both status columns of the parent tab, then
						// the chosen truck. The route end is set three days after the start: 3 *
						// 24 * 3600 * 1000 = 259,200,000 ms, which is within int range.
						parent.setValue("Aus_TransOrderStatus", 1000001);
						parent.setValue("aus_transorderstatus_id", 1000001);
						parent.setValue("aus_truck_id", row.getTruckId());
						
						parent.setValue("aus_to_routestartdate", loadingDate.getTimestamp());
						parent.setValue("aus_to_routeenddate", new Timestamp(loadingDate.getTimestamp().getTime() + 3 * 24 * 3600 * 1000));
							
					} catch (Exception e1) {
						e1.printStackTrace();
					}					
				}
			}
		});
	}

	/**
	 * Add component to the main row of the panel
	 * 
	 * @param component
	 */
	private void addMainComponent(JComponent component, int fill) {
		// Every main component goes into the same cell, row 2 across both columns with all the
		// extra space, so the loading label and the scrolled table take turns there.
		add(component, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, 
				GridBagConstraints.CENTER , fill, new Insets(2,2,2,2), 0, 0));
		
	}

	private JTable createTable() {
		// Single-row selection with no dragging; the columns come from the model's fixed headers.
		JTable table = new JTable();		
		table.setModel(new VehSelectionTableModel());
		table.setAutoCreateColumnsFromModel(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setDragEnabled(false);
		return table;
	}
	
	private static final String[] columns = {"ТС", "Позиция", "Расстояние до т. загрузки, км", "Время подхода", "Время ожидания"};
	
	private class VehSelectionTableModel extends DefaultTableModel {
		
		/**
		 * Rows in display order, replaced as a whole by setData.
		 */
		List<VehSelectionRow> data = new LinkedList<VehSelectionRow>();
		
		public VehSelectionTableModel() {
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
		public int getColumnCount() {
			return columns.length;
		}
		
		@Override
		public int getRowCount() {
			// data is still null while the DefaultTableModel constructor runs, because field
			// initializers run after it, and that constructor already asks for the row count.
			if( data!=null )
				return data.size();
			
			return 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Column 0 joins vendor and registration number, and columns 3 and 4 pass second
			// counts to TimeLib.toDate. For a row without a route, column 1 may be null and column
			// 2 is 0.
			VehSelectionRow dao = data.get(row);
			if( column ==0 )
				return dao.getModel()+" - "+dao.getRegNumber();
			if( column ==1 )
				return dao.getCurrentPositionStr();
			if( column ==2 )
				return dao.getApproachDistance();
			if( column ==3 )
				return TimeLib.toDate(dao.getApproachTime());
			if( column ==4 )
				return TimeLib.toDate(dao.getWaitBeforeLoadingTime());
			
			return null;
		}
		
		@Override
		public void setValueAt(Object aValue, int row, int column) {
		}
		
	}

	private void trySelect() {
		
		// Reads both inputs on the calling thread and returns until both are present. The
		// background thread gets final copies, so later setter calls do not change a calculation
		// that is already running.
		final Date loadingDate = (Date)this.loadingDate.getValue();
		if( loadingDate == null || positionPoint == null)
			return;
		
		final GeoPosition loadingLocation =positionPoint;
		log.info("CALC loadingDate="+loadingDate+" loadingLocation="+loadingLocation);
		
		// Each call starts a new thread without stopping older ones; an older thread's result is
		// discarded if a newer thread has started by the time it arrives.
		Thread thread = new Thread() {
			
			public void run() {
				
				final List<VehSelectionRow> data = VehSelectionLogic.getVehiclesFor(loadingLocation, loadingDate);
				final Thread self = this;
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Only the most recently started calculation may update the table.
						if (selectThread != self)
							return;
						setData(data);
						// Swaps the loading label for the scrolled table once data has arrived; later
						// results only refresh the table.
						if (table.getParent() == null) {
							remove(loadingLabel);
							addMainComponent(new JScrollPane(table), GridBagConstraints.BOTH);
						}
						revalidate();
						repaint();
					}
				});
			}
		};
		
		// Recorded before start, so the thread's own check on the event dispatch thread already
		// sees it as current.
		selectThread = thread;
		thread.start();
	}
}
