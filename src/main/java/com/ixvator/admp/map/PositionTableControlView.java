/*
 * Shows a sortable Swing table of vehicles with their speed or stop, latest GPS point time, last
 * connection time, power state and battery level, under a spinner that sets a stop-time threshold.
 * Rows come from the model's POSITION_DATA: paramsUpdated builds them on the notifying thread and
 * swaps them into PositionTableModel on the event thread. Selection is kept in step with the
 * POINTED_VEHICLES param in both directions, with rowSelectionLock stopping a model-driven
 * selection from being published back, and clicks or selections center the map on the chosen
 * vehicle. The three renderers color each vehicle's cells red or green by comparing its last
 * connection with the current time minus the spinner threshold. datePaintMode switches both the
 * text and the ordering of the time cells between absolute dates and elapsed time.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.MModel.PositionsDatePaintMode;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.directions.mapping.IntervalStops;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.TimeLib;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapViewer;

/**
 * Acts as an MView, attached and detached through init and destroy, and as an MModelListener, fed
 * through paramsUpdated. The model field stays null until init runs, and the table listeners, the
 * apply action and the cell renderers all read it.
 */
public class PositionTableControlView extends CPanel implements MView, MModelListener {
	
	/**
	 * Value of the activity column. A moving vehicle shows its speed; a stopped one shows when its
	 * stop began or how long it has lasted, depending on datePaintMode at the moment of the call.
	 */
	private class Activity  implements Comparable<Activity> {
		/**
		 * Stop length in seconds, from the last movement point to the latest point; -1 when either
		 * date is missing.
		 */
		int seconds;
		int velocity;
		/**
		 * Start of the current stop, taken from the last movement point date; may be null.
		 */
		Date absoluteTime;
		
		public Activity (int veocity, Date absoluteTime, int relativeSec) {
			this.absoluteTime=absoluteTime;
			this.velocity = veocity;
			this.seconds = relativeSec;
		}

		@Override
		public int compareTo(Activity o) {			
			if (datePaintMode==PositionsDatePaintMode.ABSOLUTE) {
				if (o.velocity>0 && this.velocity>0) {
					return (int) Math.signum(this.velocity-o.velocity);
				} else if (o.velocity>0 && this.velocity==0) {
					return 1;
				} else if (o.velocity==0 && this.velocity>0) {
					return -1;
				} else {
					// A missing stop start sorts before any present one, and two missing ones
					// compare equal.
					if (this.absoluteTime == null || o.absoluteTime == null) return (this.absoluteTime == null ? 0 : 1) - (o.absoluteTime == null ? 0 : 1);
					return this.absoluteTime.compareTo(o.absoluteTime);				
				}
			} else {
				if (o.velocity>0 && this.velocity>0) {
					return (int) Math.signum(this.velocity-o.velocity);
				} else if (o.velocity>0 && this.velocity==0) {
					return 1;
				} else if (o.velocity==0 && this.velocity>0) {
					return -1;
				} else {
					return (int) Math.signum(this.seconds-o.seconds);
				}
			}	
		}
		
		public String toString() {
			// A stopped vehicle shows its stop start in absolute mode and its stop length, through
			// TimeLib, in relative mode; any nonzero speed shows as a number with the km/h suffix.
			if (velocity==0) {
				// The epoch of a vehicle without a fix shows as a blank cell.
				if (this.absoluteTime == null || dateFormat.format(this.absoluteTime).startsWith("1")) return " ";
				if (datePaintMode==PositionsDatePaintMode.ABSOLUTE) {
					return " "+dateFormat.format(this.absoluteTime);
				} else {
					return " "+TimeLib.toDate(seconds);
				}
				
			} else {
				return " "+velocity+" км/ч";
			}
		}

		/**
		 * Picks the stop icon in ActivityCellRenderer; any nonzero speed, negative included,
		 * counts as moving.
		 */
		public boolean isStop() {
			if (velocity==0) return true;
			else return false;
		}

	}

	private static final Log log = LogFactory.getLog(PositionTableControlView.class);

	/**
	 * Header texts. Their positions are the column indexes that getValueAt, getColumnClass, the
	 * renderer switches and the sorter comparators use.
	 */
	private static final String[] columns = { "ТС", "Номер", "Активность",
			"Последняя точка", "Последняя связь", "Питание", "Резерв" };
	
	/**
	 * Seconds precision matters here. ColorCellRenderer formats TimeDiff times with this same
	 * format, parses them back and compares them to position dates, so the pattern serves both display and lookup.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

	private static Icon stopIcon;

	private static Icon movingIcon;
	
	private static Icon batteryAccumRed;
	
	private static Icon batteryAccumBad;
	
	private static Icon batteryPowerOn;
	
	private static Icon batteryPowerOff;

	/**
	 * Holds the stop threshold as a time of day on 1 January 1970, edited as HH:mm:ss.
	 */
	private JSpinner timeControl = new JSpinner();

	/**
	 * Enabled by typing or by a changed spinner value, and disabled again once the value is
	 * applied.
	 */
	private JButton applyTime = new JButton ("Применить");

	private IntervalStops intervalStop;

	/**
	 * Threshold as a duration in milliseconds, kept in a Date: 00:05:00 becomes 300000. The
	 * renderers subtract it from the current time. spinnedDateChanged mutates it in place.
	 */
	private Date ourFilterDate = null;

	/**
	 * Last applied spinner value as the spinner holds it, without the time zone correction; this
	 * is what is sent to the model as CONTROL_TIME.
	 */
	private Date stopTimeBottomLimit;
	
	private JTable table;

	private JScrollPane tableScroller;
	
	/**
	 * Starts true and afterwards follows DISPLAY_MODE, true only for POSITIONS. It gates map
	 * centering from selection changes but not from mouse clicks.
	 */
	private boolean enable = true;

	private MModel model;

	/**
	 * Set while the selection is changed from the model side, so the selection listener does not
	 * publish POINTED_VEHICLES back.
	 */
	private boolean rowSelectionLock = false;
	
	/**
	 * Activity and TimeDiff read this for both their text and their ordering, so changing it
	 * changes display and sort together.
	 */
	private MModel.PositionsDatePaintMode datePaintMode = PositionsDatePaintMode.ABSOLUTE;

	static {
		// If a read throws IOException, that icon and every icon after it stay null; the error is
		// only logged.
		try {
			stopIcon = new ImageIcon(ImageIO.read(PositionTableControlView.class.getResourceAsStream("icons/stop-16.png")));
			movingIcon = new ImageIcon(ImageIO.read(PositionTableControlView.class.getResourceAsStream("icons/car-16.png")));
			batteryAccumRed = new ImageIcon(ImageIO.read(PositionTableControlView.class.getResourceAsStream("icons/battery_accum_red.png")));
			batteryAccumBad = new ImageIcon(ImageIO.read(PositionTableControlView.class.getResourceAsStream("icons/battery_accum_bad.png")));
			batteryPowerOn = new ImageIcon(ImageIO.read(PositionTableControlView.class.getResourceAsStream("icons/battery_poweron.png")));
			batteryPowerOff = new ImageIcon(ImageIO.read(PositionTableView.class.getResourceAsStream("icons/battery_poweroff.png")));
		} catch (IOException e) {
			log.error("Error reading icons", e);
		}
	}

	/**
	 * Age of a timestamp, shown as the date itself in absolute mode or as elapsed time in relative
	 * mode. relativeSec is fixed when the rows are built, so the relative text does not advance
	 * until the next POSITION_DATA.
	 */
	private class TimeDiff implements Comparable<TimeDiff> {
		Date absoluteTime;

		int relativeSec;

		public TimeDiff(Date absoluteTime, int relativeSec) {
			this.absoluteTime = absoluteTime;
			if (absoluteTime == null) {
				// -1 marks a missing time, which toString turns into an empty cell in relative
				// mode.
				this.relativeSec = -1;
			} else {
				this.relativeSec = relativeSec;
			}
		}

		@Override
		public int compareTo(TimeDiff o) {
			if (datePaintMode==PositionsDatePaintMode.ABSOLUTE) {
				return this.absoluteTime.compareTo(o.absoluteTime);
			} else {
				return (int) Math.signum(this.relativeSec-o.relativeSec);
			}
		}

		public String toString() {
			// Any date whose formatted year begins with 1 renders as a blank cell in both modes.
			if (absoluteTime != null && dateFormat.format(absoluteTime).startsWith("1")) return " ";
			if (datePaintMode==PositionsDatePaintMode.ABSOLUTE) {
				if (absoluteTime==null) return "";
				return dateFormat.format(absoluteTime);
			} else {
				if (this.relativeSec == -1)
					return "";
				// E.g. 45 seconds shows the under-a-minute text; 90 seconds shows TimeLib's text
				// for 90 followed by the "ago" suffix.
				if (this.relativeSec < 60)
					return "Меньше минуты назад";
				return TimeLib.toDate(this.relativeSec) + " назад";
			}
		}
	}

	/**
	 * One table row per VehiclePosition. Identity is the vehicle alone, which lets indexOfVehicle
	 * find a row with a probe row that carries dummy power values.
	 */
	private class PositionTableRow implements Comparable<PositionTableRow> {
		Vehicle vehicle;

		/**
		 * Null when the vehicle lacks either a connection time or a latest point; the activity
		 * cell then falls to the plain renderer branch.
		 */
		Activity activity;
		
		TimeDiff pointTimediff;

		TimeDiff connTimeDiff;

		int statePower;

		/**
		 * Seconds from the last movement point to the last connection. Set only for a stopped
		 * vehicle that has both dates; otherwise it stays 0.
		 */
		int stopDuration;
		
		/**
		 * Battery level code: 3, 2, 1 and 0 map to text in column 6, and any other value, such as
		 * the placeholder's 4, gives an empty cell.
		 */
		byte battery_power;

		public PositionTableRow(Vehicle vehicle, int statePower, byte battery_power) {
			this.vehicle = vehicle;
			this.statePower = statePower;
			this.battery_power=battery_power;
		}

		@Override
		public int compareTo(PositionTableRow o) {
			// Natural order is the vehicle's own order; the first sort of each new batch of rows
			// uses it.
			return this.vehicle.compareTo(o.vehicle);
		}

		@Override
		public boolean equals(Object obj) {
			return this.vehicle.equals(((PositionTableRow) obj).vehicle);
		}

		public int getStatePower() {
			return statePower;
		}

		public byte getBattery_power() {
			return battery_power;
		}
		
	}

	/**
	 * Builds the table with its sorter, renderers and listeners, then the threshold controls above
	 * it. The map is read only for its current zoom when centering.
	 */
	public PositionTableControlView(final JXMapViewer map) {
		table = new JTable();
		table.setModel(new PositionTableModel());
		table.setAutoCreateColumnsFromModel(true);
		table.getColumnModel().getColumn(1).setMaxWidth(100);
		// The auto-created sorter is a TableRowSorter, which the casts below rely on. Activity
		// cells sort by Activity.compareTo because the column class is Comparable.
		table.setAutoCreateRowSorter(true);
		// A vehicle that never connected shows a String in the last connection column, and one
		// without a point shows a String in the last point column; such text sorts before every TimeDiff.
		((TableRowSorter<?>) table.getRowSorter()).setComparator(4, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof TimeDiff && o2 instanceof TimeDiff) return ((TimeDiff) o1).compareTo((TimeDiff) o2);
				return (o1 instanceof TimeDiff ? 1 : 0) - (o2 instanceof TimeDiff ? 1 : 0);
			}
		});
		((TableRowSorter<?>) table.getRowSorter()).setComparator(3, ((TableRowSorter<?>) table.getRowSorter()).getComparator(4));
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setDragEnabled(false);
		table.getRowSorter().addRowSorterListener(new RowSorterListener() {
			
			// Any re-sort, including one caused by fireTableDataChanged, clears the selection
			// because view row indexes change.
			public void sorterChanged(RowSorterEvent e) {
				PositionTableControlView.this.table.clearSelection();
			}
		});
		// Renderers are chosen by model column class, so only column 2 gets ActivityCellRenderer.
		// Column 5 is then switched to PowerCellRenderer, which leaves ColorCellRenderer on
		// columns 0, 1, 3, 4 and 6.
		for (int i =0; i<columns.length; i++) {
			if (this.table.getModel().getColumnClass(i).equals(Activity.class)) {
				table.getColumnModel().getColumn(i).setCellRenderer(new ActivityCellRenderer());
			} else {
				table.getColumnModel().getColumn(i).setCellRenderer(new ColorCellRenderer());
			}
		}
		table.getColumnModel().getColumn(5).setCellRenderer(new PowerCellRenderer());
		table.getColumnModel().getColumn(5).setMaxWidth(50);
		table.getColumnModel().getColumn(6).setMaxWidth(50);
		
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			// Does two passes on each settled selection. The first centers the map at the current
			// zoom on the first selected vehicle, only when enable is true; it ignores
			// rowSelectionLock, so a selection applied from the model recenters the map as well.
			// The second pass publishes the selected vehicles as POINTED_VEHICLES unless the lock
			// is set.
			public void valueChanged(ListSelectionEvent e) {
				if (e==null) return;
				try {
					if (!e.getValueIsAdjusting()) {
						final int[] selectedRows = PositionTableControlView.this.table.getSelectedRows();
						// An empty selection, such as the one left after a sort clears it, leaves
						// the whole listener, so neither pass runs.
						if (selectedRows.length == 0) return;
						
						Vehicle pointedVehicles = null;

						for (Integer index : selectedRows) {
							// data is kept in model order and the sorter may reorder the view, so
							// each view index must be converted.
							index = PositionTableControlView.this.table.convertRowIndexToModel(index);
							pointedVehicles=((PositionTableModel) PositionTableControlView.this.table.getModel()).data.get(index).vehicle;
							break;
						}
												
						if (pointedVehicles != null) {
							// The vehicle's position is found by equality in POSITION_DATA. No
							// match, or a match without coordinates, leaves the map where it is.
							Set<VehiclePosition> positions = (Set<VehiclePosition>) model
									.getParam(Param.POSITION_DATA);
							
							VehiclePosition vehPosition = null;
							
							for (VehiclePosition position : positions) {
								if (position.getVehicle().equals(pointedVehicles)) {
									vehPosition = position;
									break;
								}
							}
							
							if (vehPosition != null
									&& vehPosition.getPosition().getPosition() != null
									&& PositionTableControlView.this.enable) {
								model.setMapLocation(map.getZoom(), vehPosition.getPosition()
										.getPosition());
							}
						}
					}

					if (!rowSelectionLock && !e.getValueIsAdjusting()) {

						final int[] selectedRows = PositionTableControlView.this.table.getSelectedRows();
						List<Vehicle> pointedVehicles = new ArrayList<Vehicle>();

						for (Integer index : selectedRows) {
							index = PositionTableControlView.this.table.convertRowIndexToModel(index);
							pointedVehicles.add(((PositionTableModel) PositionTableControlView.this.table.getModel()).data.get(index).vehicle);
						}
						if (pointedVehicles.size() == 0)
							return;
						// Only a non-empty list is published; with single selection mode it holds
						// one vehicle.
						model.setParam(Param.POINTED_VEHICLES, pointedVehicles);
					}
				} catch (Exception e1) {
				}
			}
		});

		// A single click centers the map at the current zoom whatever enable holds; a double click
		// centers it at the model's guaranteed zoom. A double click first delivers an event with
		// count 1, so both centerings run in turn.
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					// rowAtPoint gives -1 for a point below the last row, so clicks on empty space
					// do nothing.
					int row = PositionTableControlView.this.table.rowAtPoint(e.getPoint());
					if (row > -1) {
						row = PositionTableControlView.this.table.convertRowIndexToModel(row);
						Vehicle vehicle =((PositionTableModel) PositionTableControlView.this.table.getModel()).data.get(row).vehicle;

						Set<VehiclePosition> positions = (Set<VehiclePosition>) model
								.getParam(Param.POSITION_DATA);
						VehiclePosition vehPosition = null;
						for (VehiclePosition position : positions) {
							if (position.getVehicle().equals(vehicle)) {
								vehPosition = position;
								break;
							}
						}
						if (vehPosition != null
								&& vehPosition.getPosition().getPosition() != null) {
							model.setMapLocation(map.getZoom(), vehPosition.getPosition()
									.getPosition());
						}
					}
				}
				
				// помимо обычного центрирования на машине, приближаем карту до гарантированного масштаба.
				if (e.getClickCount() >= 2) {
					int row = PositionTableControlView.this.table.rowAtPoint(e.getPoint());
					if (row > -1) {
						row = PositionTableControlView.this.table.convertRowIndexToModel(row);
						Vehicle vehicle =((PositionTableModel) PositionTableControlView.this.table.getModel()).data.get(row).vehicle;

						Set<VehiclePosition> positions = (Set<VehiclePosition>) model
								.getParam(Param.POSITION_DATA);
						VehiclePosition vehPosition = null;
						for (VehiclePosition position : positions) {
							if (position.getVehicle().equals(vehicle)) {
								vehPosition = position;
								break;
							}
						}
						if (vehPosition != null
								&& vehPosition.getPosition().getPosition() != null) {
							model.setMapLocation((Integer) model.getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL), vehPosition.getPosition()
									.getPosition());
						}
					}
				}
				}			
				
			});

		
		// Row 0 holds the label, the spinner and the button. col ends at 3, and the table below
		// spans that width and takes all the extra space.
		this.setLayout(new GridBagLayout());
		int col = 0;
		this.add(new CLabel("Остановка дольше"), new GridBagConstraints(col++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		this.add(timeControl, new GridBagConstraints(col++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		
		this.add(applyTime, new GridBagConstraints(col++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 2, 5), 0, 0));
		applyTime.setEnabled(false);
		applyTime.addActionListener(new ActionListener() {
			// applyTimeBottomLimit commits the typed text first. That updates ourFilterDate
			// through the change listener, so getNewDate then returns the committed threshold for
			// the IntervalStops request.
			public void actionPerformed(ActionEvent e) {
				applyTimeBottomLimit();
				IntervalStops intervalStops = new IntervalStops( getNewDate());
				model.setParam(Param.LOAD_INTREVAL_STOPS_CONTROL, intervalStops, true);

			}
		});
		// Initial spinner value and applied limit: 1 January 1970 at 00:05:00.000 local time, the
		// day the HH:mm:ss editor parses into.
		Calendar calendar = Calendar.getInstance();
		calendar.set(1970, Calendar.JANUARY, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 5);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		stopTimeBottomLimit = calendar.getTime();

		ourFilterDate = new Date();
		// 300000 ms is the same five minutes as the spinner's first value, so the coloring has a
		// threshold before the spinner is touched.
		ourFilterDate.setTime(300000L);
		// The model has no lower or upper bound; the editor shows only the time-of-day part of the
		// date.
		SpinnerDateModel dateModel = new SpinnerDateModel(calendar.getTime(), null, null, Calendar.MINUTE);

		timeControl.setModel(dateModel);
	
		JSpinner.DateEditor de = new JSpinner.DateEditor(timeControl, "HH:mm:ss");
		// Typing enables Apply at once, even before the text is committed into the spinner model.
		de.getTextField().addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				applyTime.setEnabled(true);
			}
		});
		timeControl.setEditor(de);

		tableScroller = new JScrollPane(table);
		tableScroller.setWheelScrollingEnabled(false); 	// выключена прокрутка колесиком
		timeControl.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent e) {
				spinnedDateChanged();
			}
		});

		
		this.add(tableScroller, new GridBagConstraints(0, 1, col, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5,
			5, 5), 0, 0));
	}

	@SuppressWarnings("deprecation")
	private void spinnedDateChanged(){
		// смещение часового пояса в момент 1000 мс от эпохи
		Date ds = new Date(((long) 1000));
		Date newDate = new Date( ((SpinnerDateModel) this.timeControl.getModel()).getDate().getTime() - ds.getTimezoneOffset()*60*1000L );
		// Updated in place, so any holder of the Date returned by getNewDate sees the new value.
		this.ourFilterDate.setTime(newDate.getTime());
		
		if (!newDate.equals(stopTimeBottomLimit)) applyTime.setEnabled(true);
	}

	/**
	 * Returns the field itself, not a copy; the renderers call it on every paint.
	 */
	public Date getNewDate() {
		return this.ourFilterDate;
	}

	private void applyTimeBottomLimit() {

		try {
			JSpinner.DateEditor de = (JSpinner.DateEditor) timeControl.getEditor();

			de.commitEdit();

			Date newDate = ((SpinnerDateModel) this.timeControl.getModel()).getDate();
			stopTimeBottomLimit = newDate;
			model.setParam(MModel.Param.CONTROL_TIME, stopTimeBottomLimit, false);

			setStopList();
			applyTime.setEnabled(false);

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void setStopList() {
		super.updateUI();
	}

	/**
	 * Unregisters from the model passed in, because the field is cleared first.
	 */
	public void destroy(JXMapViewer map, MModel model) {
		this.model = null;
		model.removeMModelListener(this);
	}

	/**
	 * Must run before the table is painted or clicked, because the renderers and listeners read
	 * model.
	 */
	public void init(JXMapViewer map, MModel model) {
		this.model = model;
		model.addMModelListener(this);

	}

	/**
	 * Handles each updated param in turn. Changes to table data, selection and sort order are
	 * queued with SwingUtilities.invokeLater, so they run on the event dispatch thread whatever
	 * thread sends the notification.
	 */
	public void paramsUpdated(final Map<Param, Object> params,
			Param... updatedParams) {
		for (Param param : updatedParams) {

			if (param == Param.UPDATE_CONTROL_TABLE) {
				updateUI();
			}
			
			if (param == Param.DISPLAY_MODE) {
				if (params.get(Param.DISPLAY_MODE) == DisplayMode.POSITIONS)
					this.enable = true;
				else
					this.enable = false;
			}

			if (param == Param.LOADING_DATA) {
				// LOADING_DATA true disables the panel, and false enables it again.
				this.setEnabled(!(Boolean) (params.get(Param.LOADING_DATA)));
			} else if (param == Param.POINTED_VEHICLES) {
				final List<Vehicle> pointedVehicles = (List<Vehicle>) params
						.get(Param.POINTED_VEHICLES);
				// Deferred so the selection is changed on the event thread; applySelection sets
				// rowSelectionLock itself.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						applySelection(pointedVehicles);
					}
				});
			} else if (param == Param.POSITION_DATE_PAINT_MODE) {
				PositionsDatePaintMode newValue = (PositionsDatePaintMode) params
				.get(Param.POSITION_DATE_PAINT_MODE);
				// Only a real change fires fireTableDataChanged, which re-renders and re-sorts the
				// rows with the new mode.
				if ( this.datePaintMode!=newValue) {
					this.datePaintMode=newValue;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							((PositionTableModel) table.getModel()).fireTableDataChanged();
						}
					});
				}
			} else if (param == Param.POSITION_DATA) {
				// Rows are built here on the notifying thread and handed to the table in one step
				// on the event thread. A null set yields an empty table.
				Set<VehiclePosition> positions = (Set<VehiclePosition>) params
						.get(Param.POSITION_DATA);
				final List<PositionTableRow> rows = new LinkedList<PositionTableRow>();
				// One value of now serves all rows, so every relative time in a batch is measured
				// from the same instant. E.g. now 12:00:00 and a latest point at 11:58:30 give 90
				// seconds, and a stop begun at 11:40:00 gives a stop length of 1110 seconds.
				long now = System.currentTimeMillis();
				if (positions != null) {					
					for (VehiclePosition position : positions) {
						PositionTableRow row = new PositionTableRow(position.getVehicle(),position.getStatePower(),position.getBattery_power());
						Date lastUpdateTime = position.getLastUpdateTime();
						Date pointTime = position.getLatestPointDate();
						Date stopBeginTime = position.getLastMovementPointDate(); 
						int lastPointTimeRelativeSec = pointTime == null ? -1 : (int) ((now - pointTime.getTime()) / 1000L);
						int lastUpdateTimeRelativeSec = lastUpdateTime == null ? -1 : (int) ((now - lastUpdateTime.getTime()) / 1000L);
						int stopTimeRelative = (pointTime == null || stopBeginTime == null) ? -1
								: (int) ((pointTime.getTime() - stopBeginTime.getTime()) / 1000L);
						row.connTimeDiff = position.getLastUpdateTime() == null ? null
								: new TimeDiff(lastUpdateTime, lastUpdateTimeRelativeSec);
						row.pointTimediff = position.getLatestPointDate() == null ? null
								: new TimeDiff(pointTime, lastPointTimeRelativeSec);

						int velocity = position.getLatestPointVelocity();
	
						// An activity needs both a connection time and a latest point.
						if (row.connTimeDiff != null && row.pointTimediff != null) {
							row.activity = new Activity(velocity, stopBeginTime, stopTimeRelative);			
						} 
						if (velocity == 0 && lastUpdateTime != null && stopBeginTime != null)
							row.stopDuration = (int) ((position
									.getLastUpdateTime().getTime() - position
									.getLastMovementPointDate().getTime()) / 1000L);

						rows.add(row);
					}					
					// Sorts by vehicle first. The stable sort by connection time on the event
					// thread then keeps this order among equal connection times.
					Collections.sort(rows);
				}
				SwingUtilities.invokeLater(new Runnable() {
					
					public void run() {
						((PositionTableModel) table.getModel()).data=rows;
						
						// The list was already assigned to data and is sorted in place, so the
						// model sees the sorted order. Rows without a connection time come first,
						// then the rows in TimeDiff order (oldest connection first in absolute
						// mode); an exception in the comparison counts as less.
						Collections.sort(rows,new Comparator<PositionTableRow>() {
							 public int compare( PositionTableRow o1,PositionTableRow o2) {
								try {
									if (o1.connTimeDiff == null || o2.connTimeDiff == null) return (o1.connTimeDiff == null ? 0 : 1) - (o2.connTimeDiff == null ? 0 : 1);
									return o1.connTimeDiff.compareTo(o2.connTimeDiff);
								} catch (Exception e) {
									return -1;
								}
							 }
						});
						
						List<Vehicle> pointedVehicles = (List<Vehicle>) model
								.getParam(Param.POINTED_VEHICLES);
						// Held across the refresh and the reselection, so rebuilding the table
						// does not publish POINTED_VEHICLES.
						rowSelectionLock = true;					
						((PositionTableModel) table.getModel()).fireTableDataChanged();
						if (pointedVehicles != null) {
							applySelection(pointedVehicles);
						}
						rowSelectionLock = false;
					}
				});
			}
		}
	}

	/**
	 * Selects only the first vehicle of the list; an empty list just clears the selection. The
	 * lock keeps the selection listener from publishing the change back.
	 */
	private void applySelection( List<Vehicle> pointedVehicles) {
		rowSelectionLock = true;
		table.getSelectionModel().clearSelection();
		
		if (pointedVehicles.size() > 0) {
			int index = -1;
			// Adjusting mode makes the listener act once, on setValueIsAdjusting(false), rather
			// than on each step.
			table.getSelectionModel().setValueIsAdjusting(true);

			Vehicle vehicle = pointedVehicles.iterator().next();
			// Returns a position in data, or -1 when the vehicle has no row.
			index =((PositionTableModel) table.getModel()).indexOfVehicle(vehicle);

			if (index > -1) {
				if (this.table.getSelectionModel().isSelectionEmpty()) 
					table.getSelectionModel().setSelectionInterval(index, index);
				else table.getSelectionModel().addSelectionInterval(index, index);
			}
			if (index > -1) {
				 GUILib.selectAndScrollTo(index, table,tableScroller, false);
			}
			table.getSelectionModel().setValueIsAdjusting(false);
		}
		rowSelectionLock = false;
	}

	/**
	 * Read-only model over data. paramsUpdated replaces data as a whole rather than editing it,
	 * and setValueAt ignores edits.
	 */
	private class PositionTableModel extends DefaultTableModel {

		List<PositionTableRow> data = new LinkedList<PositionTableRow>();

		/**
		 * Starts with one loading row whose two TimeDiffs have no date, so both time cells stay
		 * empty until the first POSITION_DATA arrives.
		 */
		public PositionTableModel() {
			PositionTableRow placeholder = new PositionTableRow(
					new Vehicle(-1l, -1l, -1l, "Загружаем...", "", 0.0,null,-1l,null,null), -1,(byte)4);
			placeholder.connTimeDiff = new TimeDiff(null, -1);
			placeholder.pointTimediff = new TimeDiff(null, -1);
			data.add(placeholder);
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getRowCount() {
			if (data != null)
				return data.size();
			return 0;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column == 0)
				return String.class;
			if (column == 1)
				return String.class;
			if (column == 2)
				return Activity.class;
			if (column == 3)
				return TimeDiff.class;
			if (column == 4)
				return TimeDiff.class;
			if (column == 5)
				return Integer.class;
			if (column == 6)
				return Byte.class;
			return null;
		}

		@Override
		public Object getValueAt(int row, int column) {

			PositionTableRow rowData = data.get(row);
			if (column == 0)
				return rowData.vehicle.getName();
			if (column == 1)
				return rowData.vehicle.getRegNumber();
			if (column == 2)
				return rowData.activity;
			if (column == 3) {
				if (rowData.pointTimediff == null)
					return "Нет";
				return rowData.pointTimediff;
			}
			if (column == 4) {
				if (rowData.connTimeDiff == null)
					return "Не выходил!";
				return rowData.connTimeDiff;
			}
			if (column == 5) {
				return rowData.getStatePower();
			}
			// Battery codes map to fixed text, and a code outside 0 to 3 falls through to null.
			if (column == 6) {
				if (rowData.getBattery_power()==3) return ">75%";
				else if (rowData.getBattery_power()==2) return "<50%";
				else if (rowData.getBattery_power()==1) return "<25%";
				else if (rowData.getBattery_power()==0) return "неисправен";
			
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Builds a probe row with dummy power values; equals compares only the vehicles.
		 */
		public int indexOfVehicle(Vehicle v) {
			return data.indexOf(new PositionTableRow(v, -1, (byte)4));
		}

	}
	// подсвечивает ячейки по времени последнего выхода на связь
	private class ColorCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Colors a cell red when its vehicle's last connection is older than the threshold and
		 * green otherwise, and blue when the row is selected. A cell whose vehicle cannot be
		 * matched keeps the table background.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			
			// DefaultTableCellRenderer keeps setBackground as its unselected background, so
			// clearing it first stops the previous cell's red or green from carrying over.
			setBackground(null);
			Component aComp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			
			this.setHorizontalAlignment(SwingConstants.CENTER);
			
			if (aComp instanceof JComponent) {
				JComponent jc = (JComponent) aComp;
				switch (column) {
					case 0: jc.setToolTipText("Транспортное средство"); break;
					case 1: jc.setToolTipText("Номер"); break;
					case 2: jc.setToolTipText("Скорость"); break;
					case 3: jc.setToolTipText("Время последней точки по GPS"); break;
					case 4: jc.setToolTipText("Последний выход на связь прибора");break;
					case 5: jc.setToolTipText("Питание прибора");break;
					case 6: jc.setToolTipText("Уровень заряда аккумулятора прибора");break;
				}
			}
			
			Date date = null;
			Set<VehiclePosition> positions = (Set<VehiclePosition>) model.getParam(MModel.Param.POSITION_DATA);
			
			if(positions != null){
				
					// Finds the vehicle from the cell value: a TimeDiff by matching its time to a
					// position's latest point or last update, and a name or number by equality
					// with the vehicle's. Duplicate matches resolve to the first position in set
					// iteration order.
					if (column!=6){
						
						for(VehiclePosition position:positions){			
						
							// A TimeDiff cell is matched by its time formatted and parsed back. The last update time
							// is cut to whole seconds to match the format, so 12:00:05.730
							// compares as 12:00:05.000.
							if(value instanceof TimeDiff && ((TimeDiff) value).absoluteTime != null && !" ".equals(value.toString())){
							try {
								// parse(format(t)) drops the milliseconds of the cell's time, so
								// the latest point date matches only if it falls on a whole
								// second.
								if(position.getLatestPointDate() != null && position.getLatestPointDate().getTime() == (dateFormat.parse(dateFormat.format(((PositionTableControlView.TimeDiff) value).absoluteTime))).getTime()){									
										date = position.getLastUpdateTime();
										break;
									} else 
								if(position.getLastUpdateTime() != null && ((position.getLastUpdateTime().getTime()/1000)*1000) == (dateFormat.parse(dateFormat.format(((PositionTableControlView.TimeDiff) value).absoluteTime))).getTime()) {
									date = position.getLastUpdateTime();
									break;									
								}
								
								
							} catch (ParseException e) {
								e.printStackTrace();
							}						
						} 
							// Runs for every position, whether or not the cell is a TimeDiff, so a
							// text cell matches by vehicle name or registration number.
							if((position.getVehicle().getName().equals(value) ||
									position.getVehicle().getRegNumber().equals(value))){
								date = position.getLastUpdateTime();
								break;
							}
					}
				}
				
					
				if (column==6){
					for(VehiclePosition position:positions){	
					// The battery text says nothing about the vehicle, so the vehicle is found by
					// the name in column 0 of the same model row.
					if (table.getModel().getValueAt(table.getRowSorter().convertRowIndexToModel(row),0).toString().equals(position.getVehicle().getName())) {
						date = position.getLastUpdateTime();
						break;
					}
									
				}
				}
			}	
			
			if(date!=null){			
				try{		
					Date stopTimeAdjusted = null;
					try{
						
						Calendar calendar = GregorianCalendar.getInstance();
						stopTimeAdjusted = new Date();
						// The threshold is now minus the filter duration. E.g. at 12:00:00 with
						// 300000 ms it is 11:55:00, so a last connection at 11:54:00 turns red and
						// one at 11:56:00 turns green.
						stopTimeAdjusted.setTime(calendar.getTime().getTime() - getNewDate().getTime());
						if((stopTimeAdjusted.getTime() > date.getTime())) {
								aComp.setBackground(new Color(255, 0, 0, 100));
						}else {
								aComp.setBackground(new Color(0, 255, 0, 100));
						}
					}catch(Exception e){}
					
				}catch (Exception e) {
					e.printStackTrace();
				}			
			}

			
			// Selection overrides red and green with a translucent blue.
			if (isSelected) {
				aComp.setBackground(new Color(0, 0, 255, 100));
			}
			return aComp;
		}

	}
	
	

	/**
	 * Builds a new panel on each call, with the stop or moving icon followed by the Activity text;
	 * a null activity falls back to the plain label.
	 */
	private class ActivityCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			Component panel = null;
			if (value != null) { 
			Activity activity = (Activity) value;				
			panel = new JPanel (new FlowLayout(FlowLayout.LEFT,2,0));
			JLabel icon = new JLabel(activity.isStop()?stopIcon:movingIcon);
				JComponent valueComponent = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				((JPanel) panel).add(icon);
				((JPanel) panel).add(valueComponent);
			// Transparent label and icon let the panel's background color show through.
			valueComponent.setOpaque(false);
			icon.setOpaque(false);
			} else {
				panel = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
			}
			
			if (panel instanceof JComponent) {
				JComponent jc = (JComponent) panel;
				switch (column) {
					case 0: jc.setToolTipText("Транспортное средство"); break;
					case 1: jc.setToolTipText("Номер"); break;
					case 2: jc.setToolTipText("Скорость"); break;
					case 3: jc.setToolTipText("Время последней точки по GPS"); break;
					case 4: jc.setToolTipText("Последний выход на связь прибора");break;
					case 5: jc.setToolTipText("Питание прибора");break;
					case 6: jc.setToolTipText("Уровень заряда аккумулятора прибора");break;
				}
			}			
			
			
			Date date = null;
			Set<VehiclePosition> positions = (Set<VehiclePosition>) model.getParam(MModel.Param.POSITION_DATA);
			
			if(positions != null) {
				// Matches the vehicle by the name in column 0 of the same row, as the battery
				// column does, then applies the same threshold coloring.
				if (column==2){
					for(VehiclePosition position:positions){	
				if (table.getModel().getValueAt(table.getRowSorter().convertRowIndexToModel(row),0).toString().equals(position.getVehicle().getName())) {
							date = position.getLastUpdateTime();
							break;
						}							
				}
				}
			}
			if(date!=null){			
				try{		
					Date stopTimeAdjusted = null;
					try{						
						Calendar calendar = GregorianCalendar.getInstance();
						stopTimeAdjusted = new Date();						
						stopTimeAdjusted.setTime(calendar.getTime().getTime() - getNewDate().getTime());
						
						if((stopTimeAdjusted.getTime() > date.getTime())) {							
								panel.setBackground(new Color(255, 0, 0, 100));							
						}else {
							
								panel.setBackground(new Color(0, 255, 0, 100));
						}
					}catch(Exception e){}					
				}catch (Exception e) {
					e.printStackTrace();
				}			
			}

			
			if (isSelected) {
				panel.setBackground(new Color(0, 0, 255, 100));
			}
			return panel;
		}	
		
	}

	/**
	 * Shows one of four power icons for the state codes 0 to 3, with a matching tooltip; any other
	 * code gives an empty cell with no state tooltip.
	 */
	private class PowerCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row,int column) {

			JLabel icon = null;
			
			if (value != null) {
				int powerState = (Integer)value;
	
				// Per the tooltips below: 0 is power off, 1 is on-board voltage below the allowed
				// level, 2 is normal, and 3 is voltage above the allowed level.
				if (powerState == 0) icon = new JLabel(batteryPowerOff);
				else if (powerState == 1) icon = new JLabel(batteryAccumBad); 
				else if (powerState == 2) icon = new JLabel(batteryPowerOn);
				else if (powerState == 3) icon = new JLabel(batteryAccumRed);
				else icon = new JLabel();
			
			} else {
				icon = new JLabel();
			}
			// Uses a fresh centered panel on each call, so no background state carries over
			// between cells.
			JPanel panel = new JPanel (new FlowLayout(FlowLayout.CENTER,0,0));
			panel.add(icon);
			icon.setOpaque(false);
			
			if (panel instanceof JComponent) {
				JComponent jc = (JComponent) panel;
				int powerState = (Integer)value;
				switch (column) {
					case 0: jc.setToolTipText("Транспортное средство"); break;
					case 1: jc.setToolTipText("Номер"); break;
					case 2: jc.setToolTipText("Скорость"); break;
					case 3: jc.setToolTipText("Время последней точки по GPS"); break;
					case 4: jc.setToolTipText("Последний выход на связь прибора");break;
					case 5: if (powerState == 0 ) {
						jc.setToolTipText("Питание отключено");
						}
						else if (powerState == 1 ) {
							jc.setToolTipText("Бортовое питание ниже допустимого");
							}
						else if (powerState == 2 ) {
							jc.setToolTipText("Питание в норме");
							}
						else if (powerState == 3 ) {
							jc.setToolTipText("Напряжение выше допустимого");
							}
						break;
					case 6: jc.setToolTipText("Уровень заряда аккумулятора прибора");break;
				}
			}			
			
			
			Date date = null;
			Set<VehiclePosition> positions = (Set<VehiclePosition>) model.getParam(MModel.Param.POSITION_DATA);
			
			if(positions != null) {
				// Applies the same name-based lookup and threshold coloring as the other
				// renderers, here to the panel.
				if (column==5){
					for(VehiclePosition position:positions){	
				if (table.getModel().getValueAt(table.getRowSorter().convertRowIndexToModel(row),0).toString().equals(position.getVehicle().getName())) {
							date = position.getLastUpdateTime();
							break;
						}							
				}
				}
			}
			if(date!=null){			
				try{		
					Date stopTimeAdjusted = null;
					try{						
						Calendar calendar = GregorianCalendar.getInstance();
						stopTimeAdjusted = new Date();						
						stopTimeAdjusted.setTime(calendar.getTime().getTime() - getNewDate().getTime());
						
						if((stopTimeAdjusted.getTime() > date.getTime())) {							
								panel.setBackground(new Color(255, 0, 0, 100));							
						}else {
							
								panel.setBackground(new Color(0, 255, 0, 100));
						}
					}catch(Exception e){}					
				}catch (Exception e) {
					e.printStackTrace();
				}			
			}

			
			if (isSelected) {
				panel.setBackground(new Color(0, 0, 255, 100));
			}
			return panel;
		}	
		
	}
	
}
