/*
 * Shows one row per vehicle from the model's position data: name, registration number, activity,
 * last GPS point time, last connection time, power state and battery level. init registers the
 * table as a model listener; paramsUpdated turns each POSITION_DATA update into a new row list,
 * swaps it into PositionTableModel on the event thread, re-sorts it by last connection and
 * reapplies the model's pointed vehicle under rowSelectionLock. Selecting or clicking a row finds
 * the vehicle in POSITION_DATA and asks the model to move the map to it. A right-click popup
 * starts AlarmActiveThread or opens AlarmWindow, and alarmDone reports the result and clears the
 * row's alarm mark. All three renderers paint alarm rows red and selected rows blue.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.MModel.PositionsDatePaintMode;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.TimeLib;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

public class PositionTableView extends JTable implements MView, MModelListener
{
	/**
	 * Identity and natural order come only from the vehicle, so indexOfVehicle can find a row with
	 * a probe row, and the first sort in paramsUpdated orders rows by vehicle.
	 */
	private class PositionTableRow implements Comparable<PositionTableRow>
	{
		Vehicle vehicle;
		Activity activity;
		TimeDiff pointTimediff;
		TimeDiff connTimeDiff;
		/**
		 * Code shown in column 5. PowerCellRenderer maps 0 to 3 to icons and any other value, such
		 * as the placeholder's -1, to an empty label.
		 */
		int statePower;
		/**
		 * Code shown in column 6. getValueAt maps 0 to 3 to text, and any other value, such as 4
		 * in the placeholder and probe rows, leaves the cell blank.
		 */
		byte battery_power;
		// для отсчета времени стоянки
		int stopDuration;		

		public PositionTableRow(Vehicle vehicle, int statePower, byte battery_power)
		{
			this.vehicle = vehicle;
			this.statePower = statePower;
			this.battery_power = battery_power;
		}

		@Override
		public int compareTo(PositionTableRow o)
		{
			return vehicle.compareTo(o.vehicle);
		}

		@Override
		public boolean equals(Object obj)
		{
			// Compares only the vehicles, so rows with different power or battery values still
			// match.
			return vehicle.equals(((PositionTableRow)obj).vehicle);
		}
		
		public int getStatePower()
		{
			return statePower;
		}

		public byte getBattery_power()
		{
			return battery_power;
		}
	}
	
	/**
	 * Holds both an absolute time and the seconds elapsed since it. The view's current
	 * datePaintMode decides on each call which one orders and displays the value, so a mode switch
	 * needs only a table refresh.
	 */
	private class  TimeDiff implements Comparable<TimeDiff>
	{
		Date absoluteTime;
		int relativeSec;
		
		public TimeDiff(Date absoluteTime, int relativeSec)
		{
			this.absoluteTime = absoluteTime;
			// A null time becomes the 1970-01-01 placeholder, parsed in the local time zone.
			// toString recognises it by its leading "1" and shows a blank.
			if(this.absoluteTime == null)
			{
				try
				{
					this.absoluteTime = dateFormat.parse("1970-01-01 00:00:00");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
			// relativeSec becomes -1 only if the placeholder parse failed and the time is still
			// null.
			if(this.absoluteTime == null)
			{
				this.relativeSec = -1;
			}
			else
			{
				this.relativeSec = relativeSec;
			}
		}
		
		@Override
		public int compareTo(TimeDiff o)
		{
			if(absoluteTime == null) return 0;
			if(datePaintMode == PositionsDatePaintMode.ABSOLUTE)
			{
				return absoluteTime.compareTo(o.absoluteTime);
			}
			else
			{
				// Returns the sign of the difference. For example, 30 against 90 seconds gives -1,
				// so in ascending order the more recent time comes first.
				return (int)Math.signum(relativeSec - o.relativeSec);
			}
		}

		@Override
		public String toString()
		{
			
			// Any formatted time that begins with "1", such as the placeholder, renders as a
			// single space in both modes.
			if(dateFormat.format(absoluteTime).startsWith("1",0))
				{
					return " ";
				}
			
			if(datePaintMode == PositionsDatePaintMode.ABSOLUTE)
			{
				if(absoluteTime == null) return "";
				return dateFormat.format(absoluteTime);
			}
			else
			{
				if(relativeSec == -1) return "";
				// For example, 45 seconds gives the fixed text; 600 seconds gives
				// TimeLib.toDate(600) followed by " назад".
				if(relativeSec < 60) return "Меньше минуты назад";
				return String.valueOf(TimeLib.toDate(relativeSec))+" назад";
			}
			
		}
		
	}
	
	/**
	 * Speed of the latest point, plus the time the vehicle stopped and the stop length in seconds.
	 * A moving vehicle displays its speed; a stopped one displays when it stopped or how long it
	 * has stood, depending on the mode.
	 */
	private class Activity implements Comparable<Activity>
	{
		int seconds;
		int velocity;
		Date absoluteTime;
		
		
		public Activity(int veocity, Date absoluteTime, int relativeSec)
		{
			this.absoluteTime = absoluteTime;
			this.velocity = veocity;
			this.seconds = relativeSec;
		}
 
		/**
		 * In both modes, two moving vehicles are ordered by speed and a moving vehicle sorts
		 * before a stopped one. Two stopped vehicles are ordered by stop time in absolute mode and
		 * by stop length in relative mode. For example, 40 against 60 km/h gives -1; 0 against 50
		 * gives 1.
		 */
		@Override
		public int compareTo(Activity o)
		{
			
			if(datePaintMode == PositionsDatePaintMode.ABSOLUTE)
			{
				
				if((o.velocity > 0) && (velocity > 0))
				{
					return (int)Math.signum(velocity - o.velocity);
				}
				else if((o.velocity > 0) && (velocity == 0))
				{
					return 1;
				}
				else if((o.velocity == 0) && (velocity > 0))
				{
					return -1;
				}
				else
				{
					return absoluteTime.compareTo(o.absoluteTime);
				}
			}
			else
			{
				if((o.velocity > 0) && (velocity > 0))
				{
					return (int)Math.signum(velocity - o.velocity);
				}
				else if((o.velocity > 0) && (velocity == 0))
				{
					return 1;
				}
				else if((o.velocity == 0) && (velocity > 0))
				{
					return -1;
				}
				else
				{
					return (int)Math.signum(seconds - o.seconds);
				}
			}
		}
		
		@Override
		public String toString()
		{
			
			if(velocity == 0)
					{
						
			// A stop time formatted with a leading "1", such as the placeholder, shows a blank.
			if(dateFormat.format(absoluteTime).startsWith("1",0))
							{
								return " ";
							}
			
			
			
				if(datePaintMode == PositionsDatePaintMode.ABSOLUTE)
				{
					return " "+dateFormat.format(absoluteTime);
				}
				else
				{
					return " "+TimeLib.toDate(seconds);
				}
			}
			else
			{
				// For example, velocity 72 renders as " 72 км/ч".
				return " "+velocity+" км/ч";
			}
		}
		
		/**
		 * Picks the stop icon or the car icon in ActivityCellRenderer.
		 */
		public boolean isStop()
		{
			if(velocity == 0) return true;
			else return false;
		}
	}
	
	private static final Log log = LogFactory.getLog(PositionTableView.class);
	/**
	 * The column positions are hard-coded as 1 and 4 to 6 in the constructor, and by index in
	 * getColumnClass, getValueAt and the renderers' tooltip switches. These must stay in step with
	 * this array.
	 */
	private static final String[] columns = {"ТС", "Номер", "Активность", "Последняя точка", "Последняя связь", "Питание", "Резерв"};
	
	/**
	 * One shared pattern serves the placeholder parse and every displayed time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static Icon stopIcon;
	private static Icon movingIcon;
	
	// иконки батарейки
	private static Icon batteryAccumRed;
	private static Icon batteryAccumBad;
	private static Icon batteryPowerOn;
	private static Icon batteryPowerOff;
	
	/**
	 * True only while the model's DISPLAY_MODE is POSITIONS. It gates map moves from the selection
	 * listener only; mouse clicks move the map regardless.
	 */
	private boolean enable = true;
	
	private JPopupMenu popup;
	
	/**
	 * Icons load from resources next to the class. On an IOException the error is logged and the
	 * icons not yet read stay null, so their labels show no image.
	 */
	static
	{
		try
		{
			stopIcon = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/stop-16.png")));
			movingIcon = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/car-16.png")));
			batteryAccumRed = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/battery_accum_red.png")));
			batteryAccumBad = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/battery_accum_bad.png")));
			batteryPowerOn = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/battery_poweron.png")));
			batteryPowerOff = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/battery_poweroff.png")));
		}
		catch(IOException e)
		{
			log.error("Error reading icons", e);
		}
	}
	
	private MModel model;
	/**
	 * Set while the view changes the selection itself, so the selection listener does not write
	 * POINTED_VEHICLES back to the model and start a loop.
	 */
	private boolean rowSelectionLock = false;
	
	/**
	 * Read by every compareTo and toString of TimeDiff and Activity. Only paramsUpdated changes
	 * it.
	 */
	private PositionsDatePaintMode datePaintMode = PositionsDatePaintMode.ABSOLUTE;

	/**
	 * Orders last connection times. A vehicle that never connected has no TimeDiff (the column
	 * shows a String, the row holds null); it sorts before every TimeDiff.
	 */
	private final Comparator<Object> connectionOrder = new Comparator<Object>()
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			if(o1 instanceof TimeDiff && o2 instanceof TimeDiff) return ((TimeDiff)o1).compareTo((TimeDiff)o2);
			// When just one value is a TimeDiff this gives 1 or -1. For example, a String against
			// a TimeDiff gives 0 - 1 = -1; two Strings give 0.
			return (o1 instanceof TimeDiff ? 1 : 0) - (o2 instanceof TimeDiff ? 1 : 0);
		}
	};
	
	/**
	 * Supplies the current zoom for map moves and serves as the parent of dialogs.
	 */
	final JXMapViewer map;
	
	/**
	 * At most one alarm thread runs at a time; popup actions are dropped while it is alive.
	 */
	private AlarmActiveThread alarmThread;
	/**
	 * Null when no alarm window is open. windowClosing resets it so the next click can open a new
	 * window.
	 */
	private AlarmWindow alarmWindow = null;
	
	public PositionTableView(JXMapViewer mapViewer)
	{
		this.map = mapViewer;
		// The model must be set before columns are read; the auto-created column model takes its 7
		// columns from getColumnCount.
		setModel(new PositionTableModel());
		setAutoCreateColumnsFromModel(true);
		getColumnModel().getColumn(1).setMaxWidth(100);
		setAutoCreateRowSorter(true);
		((TableRowSorter<?>)getRowSorter()).setComparator(4, connectionOrder);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setDragEnabled(false);
		
		getRowSorter().addRowSorterListener(new RowSorterListener()
		{
			@Override
			public void sorterChanged(RowSorterEvent e)
			{
				// Sorting changes view indexes, so the selection is cleared rather than left on
				// other vehicles.
				clearSelection();
			}
		});
		
		// Only column 2 reports Activity.class and gets ActivityCellRenderer. Column 5's renderer
		// is replaced after the loop.
		for(int i = 0; i < columns.length; i++)
		{
			if(getModel().getColumnClass(i).equals(Activity.class))
			{
				getColumnModel().getColumn(i).setCellRenderer(new ActivityCellRenderer());
			}
			else
			{
				getColumnModel().getColumn(i).setCellRenderer(new ColorCellRenderer());
			}
		}
		// для ячейки Питание задается CellRenderer
		getColumnModel().getColumn(5).setCellRenderer(new PowerCellRenderer());
		getColumnModel().getColumn(5).setMaxWidth(50);
		getColumnModel().getColumn(6).setMaxWidth(50);
		
		
		
		// Handles a settled selection in two phases. The first moves the map to the selected
		// vehicle when enable is set; the second publishes the selected vehicles unless
		// rowSelectionLock is set.
		getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Any exception in the map-move phase is swallowed, and the publishing phase still
				// runs.
				try
				{
				if(e == null) return;
				
				if(!e.getValueIsAdjusting())
				{
					int[] selectedRows = getSelectedRows();
					if(selectedRows.length == 0) 
					{
						return;
					}
					Vehicle pointedVehicles = null;
					
					if(selectedRows.length != 0)
					{
						Integer index = selectedRows[0];
						// The sorter reorders rows, so view indexes must be converted before
						// indexing data.
						index = convertRowIndexToModel(index);
						pointedVehicles = ((PositionTableModel)getModel()).data.get(index).vehicle;
					}
					
					if(pointedVehicles != null)
					{
						// A linear scan of POSITION_DATA by Vehicle.equals; the first match wins.
						Set<VehiclePosition> positions = (Set<VehiclePosition>)model.getParam(Param.POSITION_DATA);
						
						VehiclePosition vehPosition = null;
						
						for (VehiclePosition position: positions)
						{
							if (position.getVehicle().equals(pointedVehicles))
							{
								vehPosition = position;
								break;
							}
						}
						
						
						if(vehPosition != null 
								&& vehPosition.getPosition().getPosition() != null
								&& enable
						)
						{	
							// Keeps the map's current zoom level.
							model.setMapLocation(map.getZoom(), vehPosition.getPosition().getPosition());
						}
					}
				}
				} catch(Exception ignored){}
					
				// applySelection and the data refresh hold the lock, so changes the view makes
				// itself are not republished.
				if(rowSelectionLock || e.getValueIsAdjusting())
				{
					return;
				}
				int[] selectedRows = getSelectedRows();
				List<Vehicle> pointedVehicles = new ArrayList<Vehicle>();
				for (Integer index : selectedRows)
				{
					index = convertRowIndexToModel(index);
					pointedVehicles.add(((PositionTableModel)getModel()).data.get(index).vehicle);
				}	
					
				// An empty selection, such as the one left by a sort, publishes nothing, so the
				// model keeps its last pointed vehicles.
				if(pointedVehicles.size() != 0)
				{
					model.setParam(Param.POINTED_VEHICLES, pointedVehicles);
				}
				
				

			}	
		});
		
		
		
		// A single click moves the map at the current zoom. Button 3 opens the alarm popup. A
		// double click moves the map at MAP_GUARANTEED_ZOOM_LEVEL. Swing first delivers click
		// count 1, so a double click also passes through the single-click branch.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					if(e.getClickCount() == 1)
					{
						int row = rowAtPoint(e.getPoint());
						if(row > -1)
						{
							row = convertRowIndexToModel(row);
							Vehicle vehicle = ((PositionTableModel)getModel()).data.get(row).vehicle;
							
							Set<VehiclePosition> positions = (Set<VehiclePosition>)model.getParam(Param.POSITION_DATA);
							
							VehiclePosition vehPosition = null;
							
							for (VehiclePosition position: positions)
							{
								if (position.getVehicle().equals(vehicle))
								{
									vehPosition = position;
									break;
								}
							}
							
							if(vehPosition != null 
									&& vehPosition.getPosition().getPosition() != null
							)
							{	
								model.setMapLocation(map.getZoom(), vehPosition.getPosition().getPosition());
							}
						}
					}
					///Открытие всплывающего меню
					if(e.getButton() == 3) {
					int row = rowAtPoint(e.getPoint());
					if (row > -1) {
						row = convertRowIndexToModel(row);
						Vehicle vehicle = ((PositionTableModel) getModel()).data
								.get(row).vehicle; 
						//Значение ID
						popup = initPopup(vehicle.getID());
						popup.show(PositionTableView.this,
								(int) e.getPoint().getX(), (int) e.getPoint()
										.getY());
						e.consume();
					}
				}					
					
					///конец кода отображения попап меню
					
					if(e.getClickCount() >= 2)
					{
						int row = rowAtPoint(e.getPoint());
						if(row > -1)
						{
							row = convertRowIndexToModel(row);
							Vehicle vehicle = ((PositionTableModel)getModel()).data.get(row).vehicle;
							
							Set<VehiclePosition> positions = (Set<VehiclePosition>)model.getParam(Param.POSITION_DATA);
							
							VehiclePosition vehPosition = null;
							
							for (VehiclePosition position: positions)
							{
								if (position.getVehicle().equals(vehicle))
								{
									vehPosition = position;
									break;
								}
							}
							
							if(vehPosition != null 
									&& vehPosition.getPosition().getPosition() != null
							)
							{	
								// Zooms to the model's guaranteed level instead of keeping the
								// current zoom.
								model.setMapLocation((Integer)model.getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL), vehPosition.getPosition().getPosition());
							}
							
							return;
						}
					}
				}  catch(Exception ignore) {}
				
			}
		});
	}

	/**
	 * The model is unregistered through the argument, because the field is already cleared.
	 */
	@Override
	public void destroy(JXMapViewer map, MModel model)
	{
		this.model = null;
		model.removeMModelListener(this);
	}

	/**
	 * The click and selection handlers dereference this model, so this must run before the user
	 * can interact.
	 */
	@Override
	public void init(JXMapViewer map, MModel model)
	{
		this.model = model;
		model.addMModelListener(this);
	}

	/**
	 * Sets enable and datePaintMode directly on the calling thread, while every change to the
	 * table's data is deferred to the event dispatch thread with invokeLater.
	 */
	@Override
	public void paramsUpdated(final Map<Param, Object> params, Param... updatedParams)
	{
		for (Param param : updatedParams)
		{		
			// A separate check from the if-else chain below, so DISPLAY_MODE is handled in the
			// same loop pass as any other parameter.
			if(param == Param.DISPLAY_MODE)
			{
				if (params.get(Param.DISPLAY_MODE) == MModel.DisplayMode.POSITIONS ) 
				{
					enable = true;
				}
				else 
				{
					enable = false;
				}
			}
			
			if(param == Param.LOADING_DATA)
			{
				// Greys out the table while LOADING_DATA is true; the value is unboxed from a
				// Boolean.
				setEnabled(!((Boolean)params.get(Param.LOADING_DATA)));
			}
			else if(param == Param.POINTED_VEHICLES)
			{
				final List<Vehicle> pointedVehicles = (List<Vehicle>)params.get(Param.POINTED_VEHICLES);
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						applySelection(pointedVehicles);
					}
				});
			}
			else if(param == Param.POSITION_DATE_PAINT_MODE)
			{
				PositionsDatePaintMode newValue = (PositionsDatePaintMode)params.get(Param.POSITION_DATE_PAINT_MODE);
				// Refreshes only on a real change. The data stays the same, but every cell's text
				// and ordering follow the new mode.
				if(datePaintMode != newValue)
				{
					datePaintMode = newValue;
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							((PositionTableModel)getModel()).fireTableDataChanged();
						}
					});
				}
			}
			else if(param == Param.POSITION_DATA)
			{
				Set<VehiclePosition> positions = (Set<VehiclePosition>)params.get(Param.POSITION_DATA);

				// Built on the calling thread and handed to the runnable below, which becomes the
				// list's only user.
				final List<PositionTableRow> rows = new LinkedList<PositionTableRow>();
				
				// One timestamp for all rows, so every relative time is measured from the same
				// instant.
				long now = System.currentTimeMillis();
				
				if(positions != null)
				{
					for (VehiclePosition position : positions)
					{
						PositionTableRow row = new PositionTableRow(position.getVehicle(), position.getStatePower(), position.getBattery_power());
						
						Date lastUpdateTime   = position.getLastUpdateTime();
						Date pointTime        = position.getLatestPointDate();
						// для отсчета времени стоянки
						Date stopBeginTime    = position.getLastMovementPointDate();
						
						// For example, now minus the point time of 150000 ms gives 150 seconds; a
						// missing time gives -1.
						int lastPointTimeRelativeSec = pointTime == null ? -1 : (int)((now-pointTime.getTime())/1000);
						int lastUpdateTimeRelativeSec = lastUpdateTime == null ? -1 : (int)((now-lastUpdateTime.getTime())/1000);
						// для отсчета времени стоянки
						int stopTimeRelative = (pointTime == null || stopBeginTime == null) ? -1 : (int)((pointTime.getTime()-stopBeginTime.getTime())/1000);
						
						// A null connTimeDiff means the vehicle never connected; column 4 then
						// shows "Не выходил!".
						row.connTimeDiff = position.getLastUpdateTime() == null ? null : new TimeDiff(lastUpdateTime, lastUpdateTimeRelativeSec);
						row.pointTimediff = position.getLatestPointDate() == null ? null : new TimeDiff(pointTime, lastPointTimeRelativeSec);
						
						
						int velocity = position.getLatestPointVelocity();
						// Activity is set only when both times are known; otherwise column 2 holds
						// null and ActivityCellRenderer falls back to plain rendering.
						if(row.connTimeDiff != null && row.pointTimediff != null)
						{
							row.activity = new Activity(velocity, stopBeginTime, stopTimeRelative);
						}
						
						// для отсчета времени стоянки
						if(velocity == 0 && lastUpdateTime != null && stopBeginTime != null)
						{
							// For example, a last update at 12:10:00 and a last movement at
							// 12:00:00 give 600.
							row.stopDuration= (int)((position.getLastUpdateTime().getTime() - position.getLastMovementPointDate().getTime())/1000);							
						}
						
						rows.add(row);
					}
					// Collections.sort is stable, so after the later sort by connection time, rows
					// with equal times keep this vehicle order.
					Collections.sort(rows);
				}
				
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						((PositionTableModel)getModel()).data = rows;

						// Sorts the same list just assigned to data, so the model order becomes
						// the last connection time. A vehicle that never connected (null
						// connTimeDiff) sorts first. A comparison that throws counts as less.
						Collections.sort(rows, new Comparator<PositionTableRow> () 
						{
							@Override
							public int compare(PositionTableRow o1, PositionTableRow o2)
							{
								try
								{
									return connectionOrder.compare(o1.connTimeDiff, o2.connTimeDiff);
								} catch (Exception e)
								{
									return -1;
								}
							}
						});
						
						// Reads the pointed vehicles as the model holds them when the runnable
						// runs, not when the update arrived.
						final List<Vehicle> pointedVehicles = (List<Vehicle>)model.getParam(Param.POINTED_VEHICLES);
						// The lock spans both the data refresh, which clears the selection, and
						// the reapply, so neither is echoed to the model.
						rowSelectionLock = true;
						((PositionTableModel)getModel()).fireTableDataChanged();
						if(pointedVehicles != null)
						{
							applySelection(pointedVehicles);
						}
						rowSelectionLock = false;
						
						
					}
				});
			}
		}
	}

	/**
	 * Only the first pointed vehicle is used. Its position in the model's data list is selected
	 * and scrolled to; if it is absent, the selection stays cleared. The lock suppresses
	 * republishing.
	 */
	private void applySelection(List<Vehicle> pointedVehicles)
	{
		rowSelectionLock = true;
		getSelectionModel().clearSelection();
		if(pointedVehicles.size() > 0)
		{
			int index = -1;
			// Events raised while adjusting are skipped by the listener. The closing non-adjusting
			// event can still run its map-move phase, because that phase does not check the lock.
			getSelectionModel().setValueIsAdjusting(true);
			
			for (Vehicle vehicle : pointedVehicles) //get only first vehicle
			{
				index = ((PositionTableModel)getModel()).indexOfVehicle(vehicle);
				if(index > -1)
				{
					if(getSelectionModel().isSelectionEmpty())
					{
						getSelectionModel().setSelectionInterval(index, index);
					}
					else
					{
						getSelectionModel().addSelectionInterval(index, index);
					}
				}
				// Leaves after the first vehicle whether or not it was found.
				break;//save only first selected item
			}
			if(index > -1)
			{
				// Requires the table to sit in a JViewport inside a JScrollPane; any other parent
				// makes the casts throw.
				GUILib.selectAndScrollTo(index, this, (JScrollPane) ((JViewport)getParent()).getParent(), false);
			}
			getSelectionModel().setValueIsAdjusting(false);
		}
		rowSelectionLock = false;
	}
	
	/**
	 * Reads every cell from the data list rather than DefaultTableModel's own storage. setValueAt
	 * does nothing and no cell is editable.
	 */
	private class PositionTableModel extends DefaultTableModel
	{
		List<PositionTableRow> data = new LinkedList<PositionTableRow>();
		
		public PositionTableModel()
		{
			// A placeholder row shown until the first POSITION_DATA arrives. Its power -1 and
			// battery 4 render as an empty icon and blank text, and its null times become the
			// blank epoch placeholder.
			PositionTableRow e = new PositionTableRow(new Vehicle(-1L, -1L, -1L, "Загружаем...", "", 0.0d, null, -1L, null, null), -1, (byte) 4);
			e.connTimeDiff = new TimeDiff(null, -1);
			e.pointTimediff = new TimeDiff(null, -1);
			data.add(e);
		}
		
		@Override
		public String getColumnName(int column)
		{
			return columns[column];
		}
		@Override
		public int getColumnCount()
		{
			return columns.length;
		}
		@Override
		public int getRowCount()
		{
			// data can still be null while the superclass constructor runs, before field
			// initializers.
			if(data != null)
			{
				return data.size();
			}
			else return 0;
		}
		
		/**
		 * The constructor picks renderers by these classes, and the sorter compares Comparable
		 * columns by their compareTo.
		 */
		@Override
		public Class<?> getColumnClass(int column)
		{
			if(column == 0) return String.class;
			if(column == 1) return String.class;
			if(column == 2) return Activity.class;
			if(column == 3) return TimeDiff.class;
			if(column == 4) return TimeDiff.class;
			// Питание
			if(column == 5) return Integer.class;
			if(column == 6) return Byte.class;
			return null;
		}
		
		@Override
		public Object getValueAt(int row, int column)
		{
			PositionTableRow dao = data.get(row);
			if(column == 0) return dao.vehicle.getName();
			if(column == 1) return dao.vehicle.getRegNumber();			
			if(column == 2) return dao.activity;
			if(column == 3)
			{
				if(dao.pointTimediff == null)
				{
					return "Нет";
				}
				else
				{
					return dao.pointTimediff;
				}
			}
			if(column == 4)
			{
				if(dao.connTimeDiff == null)
				{
					return "Не выходил!";
				}
				else
				{
					return dao.connTimeDiff;
				}
			}
			// Питание
			if(column == 5) return dao.getStatePower();
			
			if(column == 6) 
			{
				// For example, code 2 shows "<50%"; any code other than 0 to 3 falls through to
				// null and a blank cell.
				if (dao.getBattery_power() == 3) return ">75%";
				else if (dao.getBattery_power() == 2) return "<50%";
				else if (dao.getBattery_power() == 1) return "<25%";
				else if (dao.getBattery_power() == 0) return "неисправен";
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column){}
		
		@Override
		public boolean isCellEditable(int row, int column){return false;}
		
		public int indexOfVehicle(Vehicle v)
		{
			// A probe row whose power values are dummies, since equals compares only vehicles.
			// Returns -1 when the vehicle has no row.
			return data.indexOf(new PositionTableRow(v, -1, (byte) 4));
		}
	}
	
	/**
	 * The background is set in order: table background, translucent red for a vehicle with an
	 * alarm mark, then translucent blue if selected. The last one set wins.
	 */
	private class ColorCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// DefaultTableCellRenderer reuses one component for every cell, so the background is
			// reset on each call.
			component.setBackground(table.getBackground());
			setHorizontalAlignment(JLabel.CENTER);
			if(component instanceof JComponent)
			{
				JComponent jc = (JComponent)component;
				switch(column)
				{
					case 0:
						jc.setToolTipText("Транспортное средство");
						break;
					case 1:
						jc.setToolTipText("Номер");
						break;
					case 2:
						jc.setToolTipText("Скорость");
						break;
					case 3:
						jc.setToolTipText("Время последней точки по GPS");
						break;
					case 4:
						jc.setToolTipText("Последний выход на связь прибора");
						break;
					case 5:
						jc.setToolTipText("Питание прибора");
						break;
					case 6:
						jc.setToolTipText("Уровень заряда аккумулятора прибора");
						break;
					default:
				}
			}
			try
			{
				// row is a view index, converted to the model's. A failed lookup is printed and
				// the row keeps its default background.
				final Vehicle vehicle = ((PositionTableModel)getModel()).data.get(table.convertRowIndexToModel(row)).vehicle;
				if(vehicle.getEvt_format() != null)
				{
					component.setBackground(new Color(255, 0, 0, 100));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(isSelected)
			{
				component.setBackground(new Color(0, 0, 255, 100));
			}
			
			return component;
		}
	}
	
	/**
	 * Builds a fresh panel per call holding the stop or car icon and the text from
	 * Activity.toString; a null activity renders as a plain label.
	 */
	private class ActivityCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component panel = null;
			if(value != null)
			{
				Activity activity = (Activity)value; 
				panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
				JLabel icon = new JLabel(activity.isStop() ? stopIcon : movingIcon);
				JComponent textField = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				((JPanel)panel).add(icon);
				((JPanel)panel).add(textField);
				// Transparent children let the panel's background colour show through.
				textField.setOpaque(false);
				icon.setOpaque(false);
			}
			else
			{
				panel = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			
			panel.setBackground(table.getBackground());
			if(panel instanceof JComponent)
			{
				JComponent jc = (JComponent)panel;
				switch(column)
				{
					case 0:
						jc.setToolTipText("Транспортное средство");
						break;
					case 1:
						jc.setToolTipText("Номер");
						break;
					case 2:
						jc.setToolTipText("Скорость");
						break;
					case 3:
						jc.setToolTipText("Время последней точки по GPS");
						break;
					case 4:
						jc.setToolTipText("Последний выход на связь прибора");
						break;
					case 5:
						jc.setToolTipText("Питание прибора");
						break;
					case 6:
						jc.setToolTipText("Уровень заряда аккумулятора прибора");
						break;
					default:
				}
			}
			
			try
			{
				final Vehicle vehicle = ((PositionTableModel)getModel()).data.get(table.convertRowIndexToModel(row)).vehicle;
				if(vehicle.getEvt_format() != null)
				{
					panel.setBackground(new Color(255, 0, 0, 100));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(isSelected)
			{
				panel.setBackground(new Color(0, 0, 255, 100));
			}
			
			return panel;
		}
	}
	// В ячейке Питание задается иконка батарейки в зависимости от полученного state_power 
	private class PowerCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel icon = null; 
			if (value != null) {
				int powerState = (Integer)value;
				
					if (powerState == 0){
						icon = new JLabel(batteryPowerOff);	
					}
					else if (powerState == 1){
						icon = new JLabel(batteryAccumBad);						
					}
					else if (powerState == 2){
						icon = new JLabel(batteryPowerOn);						
					}
					else if (powerState == 3){
						icon = new JLabel(batteryAccumRed);
					}else icon = new JLabel();
			}	else icon = new JLabel();		
			
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));	
			panel.add(icon);
			icon.setOpaque(false);
			panel.setBackground(table.getBackground());
			if(panel instanceof JComponent)
			{
				JComponent jc = (JComponent)panel;
				int powerState = (Integer)value;
				switch(column)
				{
					case 0:
						jc.setToolTipText("Транспортное средство");
						break;
					case 1:
						jc.setToolTipText("Номер");
						break;
					case 2:
						jc.setToolTipText("Скорость");
						break;
					case 3:
						jc.setToolTipText("Время последней точки по GPS");
						break;
					case 4:
						jc.setToolTipText("Последний выход на связь прибора");
						break;
					case 5:
						// Any state other than 0 to 3 leaves the new panel without a tooltip.
						if (powerState == 0) 					
						jc.setToolTipText("Питание отключено");
						else if (powerState == 1)
						jc.setToolTipText("Бортовое питание ниже допустимого");
						else if (powerState == 2)
						jc.setToolTipText("Питание в норме");
						else if (powerState == 3)
						jc.setToolTipText("Напряжение выше допустимого");			
						break;
					case 6:
						jc.setToolTipText("Уровень заряда аккумулятора прибора");
						break;
					default:
				}
			}
			
			try
			{
				final Vehicle vehicle = ((PositionTableModel)getModel()).data.get(table.convertRowIndexToModel(row)).vehicle;
				if(vehicle.getEvt_format() != null)
				{
						panel.setBackground(new Color(255, 0, 0, 100));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(isSelected)
			{
				panel.setBackground(new Color(0, 0, 255, 100));
			}
			
			return panel;
		}
	}
	
		/**
		 * All four items are bound to the vehicle ID. Three start AlarmActiveThread with modes 0,
		 * 1 and 2, the same modes alarmDone handles; the fourth opens AlarmWindow.
		 */
		private JPopupMenu initPopup(final long s_resource_id) {
		
		JPopupMenu popup = new JPopupMenu();
		JMenuItem newSinglePointPOI = new JMenuItem("Снять все тревоги");
		newSinglePointPOI.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(map,
						"Снять все тревоги?", "Подтверждение",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION) {
					// If the previous thread is still alive, the request is dropped without
					// notice.
					if (alarmThread == null || !alarmThread.isAlive()) {
						alarmThread = new AlarmActiveThread(PositionTableView.this, s_resource_id, 0);
						alarmThread.start();
					}
				}
			}
		});
		popup.add(newSinglePointPOI);
		
		
		JMenuItem newPolygonPOI = new JMenuItem("Активные тревоги");
		newPolygonPOI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {		
					// Only one alarm window is open at a time; further clicks do nothing until it
					// closes.
					if(alarmWindow == null) {
						alarmWindow = new AlarmWindow(map, s_resource_id);
						alarmWindow.addWindowListener(new WindowAdapter(){
							@Override
							public void windowClosing(WindowEvent e) {
								alarmWindow = null;								
							}
						});
						alarmWindow.setVisible(true);
					}													
				}
			});
		popup.add(newPolygonPOI);		
	
		JMenuItem showAlarm = new JMenuItem("Включить индикацию тревог");
		showAlarm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (alarmThread == null || !alarmThread.isAlive()) {
					alarmThread = new AlarmActiveThread(PositionTableView.this, s_resource_id, 1);
					alarmThread.start();
				}
			}
		});
		popup.add(showAlarm);	
		
		
		
		JMenuItem doNotShowAlarm = new JMenuItem("Выключить индикацию тревог");
		doNotShowAlarm.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				if (alarmThread == null || !alarmThread.isAlive()) {
					alarmThread = new AlarmActiveThread(PositionTableView.this, s_resource_id, 2);
					alarmThread.start();
				}
			}
		});
		popup.add(doNotShowAlarm);	
		
		return popup;
	}
		
		/**
		 * Modes 0 and 2 clear evt_format on every row whose vehicle ID matches, so the renderers
		 * stop painting it red. Mode 1 only shows its message. Any other mode does nothing.
		 */
		public void alarmDone(long s_resource_id, int showAlarm) {
			if (showAlarm == 0) {
				if (!((PositionTableModel) getModel()).data.isEmpty()
						&& ((PositionTableModel) getModel()).data.size() > 0) {
					for (int row = 0; row < ((PositionTableModel) getModel()).data
							.size(); row++) {
						// Checks every row, so duplicate rows for one ID are all cleared.
						if (s_resource_id == ((PositionTableModel) getModel()).data
								.get(row).vehicle.getID()) {
							((PositionTableModel) getModel()).data.get(row).vehicle
									.setEvt_format(null);
							repaint();
						}
					}
				}
				JOptionPane
						.showMessageDialog(map, "Тревоги отмечены как прочитанные",
								"Сообщение", JOptionPane.INFORMATION_MESSAGE);
			
			
			} else if (showAlarm == 1) {
				JOptionPane.showMessageDialog(map, "Индикация тревог включена",
						"Сообщение", JOptionPane.INFORMATION_MESSAGE);
			
			
			} else if (showAlarm == 2) {
				if (!((PositionTableModel) getModel()).data.isEmpty()
						&& ((PositionTableModel) getModel()).data.size() > 0) {
					for (int row = 0; row < ((PositionTableModel) getModel()).data
							.size(); row++) {
						if (s_resource_id == ((PositionTableModel) getModel()).data
								.get(row).vehicle.getID()) {
							((PositionTableModel) getModel()).data.get(row).vehicle
									.setEvt_format(null);
							repaint();
						}
					}
				}
				JOptionPane.showMessageDialog(map,
						"Индикация тревог выключена", "Сообщение",
						JOptionPane.INFORMATION_MESSAGE);
			}
			}
}
