/*
 * Swing panel that lists a selected vehicle's alternating stops and movements in a read-only table
 * and keeps that table in step with a shared MModel. Track data arrives through paramsUpdated and
 * fills the vehicle combo. Picking a vehicle runs setStopList, which drops stops shorter than the
 * spinner's time of day and merges the movements that then sit next to each other. Row selection
 * and clicks push the chosen activity, map centre or zoom back into the model, and model changes
 * select the matching row in return. init must be called before any listener fires, since every
 * handler reads the model field.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehicleStop;
import com.ixvator.admp.map.directions.mapping.IntervalStops;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.admp.util.TimeLib;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Acts both as a view installed on a map viewer through init and destroy, and as a listener that
 * receives model parameter changes.
 */
public class TrackStopAndGoTableView extends CPanel implements MView,
		MModelListener {

	private static final Log log = LogFactory
			.getLog(TrackStopAndGoTableView.class);
	/**
	 * Column headers; getValueAt, the renderer loop and the address-width code all depend on this
	 * order, with the address at index 7.
	 */
	private static final String[] columns = new String[] { "Тип", "Начало",
			"Окончание", "Длительность", "Расстояние, км", "Ср. скорость, км/ч",
			"Макс. скорость, км/ч", "Адрес" };
	private MModel model;
	/**
	 * Used both to format the start and end cells and to parse that text back in the click handler
	 * and setFlagOpen, so both directions share one pattern.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"D HH:mm:ss");
	/**
	 * Formats distances with grouping and at most three fraction digits; in an English locale
	 * 1234.56789 becomes 1,234.568.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	private JTable table;
	/**
	 * Activities per vehicle, taken from the model's track data; the combo's entries are this
	 * map's keys.
	 */
	private Map<Vehicle, List<VehicleActivity>> activities;
	private JComboBox vehicleCombo = new JComboBox();
	private JSpinner timeControl = new JSpinner();
	private JButton applyTime = new JButton("Применить");
	private IntervalStops intervalStop;
	/**
	 * Threshold whose time of day sets the shortest stop that filterStopList keeps; it changes
	 * only through applyTimeBottomLimit.
	 */
	private Date stopTimeBottomLimit;

	static {
		nf.setMaximumFractionDigits(3);
		nf.setGroupingUsed(true);
	}

	public TrackStopAndGoTableView() {
		super();
		ourFilterDate = new Date();
		// Starts 30 000 ms after the epoch and is replaced only when the spinner fires a change
		// event.
		ourFilterDate.setTime(30 * 1000);

		table = new JTable();

		// The inner model reads its rows from its own data list, so every refresh replaces that
		// list and then fires fireTableDataChanged.
		table.setModel(new TrackStopsTableModel());
		table.setAutoCreateColumnsFromModel(true);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setDragEnabled(false);

		// Each of the eight columns gets the renderer that shades stop rows and sizes the address
		// column.
		for (int i = 0; i < columns.length; i++) {
			table.getColumnModel().getColumn(i)
					.setCellRenderer(new ColorCellRenderer());
		}
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Selecting a row publishes the activity as TRACK_MODE_SELECTED_ACTIVITY and moves the
		// map; paramsUpdated answers stop selections by selecting the row again.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						int rowIndex = table.getSelectedRow();
						if (rowIndex > -1) {
							// The model index is needed because data is indexed by model rows, not
							// by view rows.
							rowIndex = table.convertRowIndexToModel(rowIndex);
							VehicleActivity activity = ((TrackStopsTableModel) table
									.getModel()).data.get(rowIndex);
							// A stop is published only when it differs from the model's current
							// selection, so the round trip through paramsUpdated does not set the
							// same stop again.
							if (activity instanceof VehicleStop
									&& !activity
											.equals(model
													.getParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY))) {
								VehicleStop stop = (VehicleStop) activity;
								GeoPosition location = stop.getLocation();
								model.setParam(
										MModel.Param.TRACK_MODE_SELECTED_ACTIVITY,
										stop);
								model.setMapCenterPosition(location);
							}
							// A movement has no single location, so the map is centred on the row
							// before it, and only when that row is a stop.
							if (activity instanceof VehicleMovement) {
								VehicleMovement movement = (VehicleMovement) activity;
								model.setParam(
										MModel.Param.TRACK_MODE_SELECTED_ACTIVITY,
										movement);
								// center on the stop preceding the movement
								if (rowIndex > 0
										&& ((TrackStopsTableModel) table.getModel()).data
												.get(rowIndex - 1) != null) {
									VehicleActivity lastActivity = ((TrackStopsTableModel) table
											.getModel()).data.get(rowIndex - 1);
									if (lastActivity instanceof VehicleStop) {

										VehicleStop lastStop = (VehicleStop) lastActivity;
										model.setMapCenterPosition(lastStop
												.getLocation());
									}
								}

							}
						}
					}
				});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint returns -1 when the click is below the last row, so nothing is stored
				// then.
				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0 && row <= table.getRowCount()) {

					// A single click stores the row's start text and its parsed date in the global
					// settings for setFlagOpen. A blank start does not parse, so nothing is
					// stored.
					try {

						// The date is set before the text; when parsing fails neither call runs,
						// so the stored text and date stay a matching pair.
						model.getGlobalSettings().setEvt_ftime_date(
								dateFormat.parse(table.getModel()
										.getValueAt(row, 1).toString()));
						model.getGlobalSettings().setEvt_ftime(
								table.getModel().getValueAt(row, 1).toString());
					} catch (ParseException e1) {
					}
				}
				// A double click is handled on top of the single-click storing above.
				if (e.getClickCount() >= 2 && row > -1) {
					row = table.convertRowIndexToModel(row);
					VehicleActivity activity = ((TrackStopsTableModel) table
							.getModel()).data.get(row);
					if (activity instanceof VehicleStop) {

						// A stop zooms the map to the level the model holds as
						// MAP_GUARANTEED_ZOOM_LEVEL, without re-centring.
						model.setMapZoom((Integer) model
								.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL));
					} else if (activity instanceof VehicleMovement
							&& row > 0
							&& row + 1 < ((TrackStopsTableModel) table.getModel()).data
									.size()
							&& ((TrackStopsTableModel) table.getModel()).data
									.get(row - 1) != null
							&& ((TrackStopsTableModel) table.getModel()).data
									.get(row + 1) != null) {
						// Only a movement with a stop directly on each side gets its map view
						// fitted to both stop locations; the first and last rows are excluded by
						// the bounds checks.
						VehicleActivity lastActivity = ((TrackStopsTableModel) table
								.getModel()).data.get(row - 1);
						VehicleActivity nextActivity = ((TrackStopsTableModel) table
								.getModel()).data.get(row + 1);
						// fit the map to the stops around the movement
						if (lastActivity instanceof VehicleStop
								&& nextActivity instanceof VehicleStop) {
							VehicleStop lastStop = (VehicleStop) lastActivity;
							VehicleStop nextStop = (VehicleStop) nextActivity;
							List<GeoPosition> points = new ArrayList<GeoPosition>();
							points.add(lastStop.getLocation());
							points.add(nextStop.getLocation());
							GeoLib.moveMapToFitPoints(points, model, true);
						}
					}

				}
			}
		});
		// Each combo selection, including programmatic ones from paramsUpdated, rebuilds the table
		// and publishes the chosen vehicle to the model.
		vehicleCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vehicle vehicle = setStopList();
				model.setParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE,
						vehicle);
			}
		});

		// col counts the header cells, so after the five add calls it is 5 and the table below
		// spans all of them.
		int col = 0;
		setLayout(new GridBagLayout());
		add(new CLabel("Транспортное средство:"), new GridBagConstraints(col++,
				0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 2, 2), 0, 0));
		add(vehicleCombo, new GridBagConstraints(col++, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						2, 2, 5), 0, 0));
		// The only header cell with horizontal weight, so it absorbs extra width and pushes the
		// spinner and button right.
		add(new CLabel("Остановки >"),
				new GridBagConstraints(col++, 0, 1, 1, 1, 0,
						GridBagConstraints.EAST, GridBagConstraints.NONE,
						new Insets(5, 2, 2, 5), 0, 0));
		add(timeControl, new GridBagConstraints(col++, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						2, 2, 5), 0, 0));
		add(applyTime, new GridBagConstraints(col++, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						2, 2, 5), 0, 0));
		// Stays disabled until typing or a spinner change that differs from the applied limit
		// enables it.
		applyTime.setEnabled(false);
		applyTime.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The table is refiltered before the model is told, so the view already uses the
				// new limit when LOAD_INTREVAL_STOPS is published.
				applyTimeBottomLimit();
				// getNewDate returns the spinner's last reported date, which can differ from the
				// value just committed if commitEdit changed it without a change event.
				IntervalStops in = new IntervalStops(getNewDate());
				model.setParam(MModel.Param.LOAD_INTREVAL_STOPS, in, true);
			}
		});
		// The default limit is 00:00:30 on 1 January 1970, the day the HH:mm:ss editor parses
		// into. The table filter reads only the time of day; the map's stop filter reads the date.
		final Calendar c = Calendar.getInstance();
		c.set(1970, Calendar.JANUARY, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 30);
		c.set(Calendar.MILLISECOND, 0);
		stopTimeBottomLimit = c.getTime();
		// With null bounds the spinner is unlimited; arrow steps change the minute field.
		SpinnerDateModel sm = new SpinnerDateModel(c.getTime(), null, null,
				Calendar.MINUTE);
		timeControl.setModel(sm);
		JSpinner.DateEditor de = new JSpinner.DateEditor(timeControl,
				"HH:mm:ss");
		// Typing alone enables Apply, since typed text reaches the model only on commit and fires
		// no change event before that.
		de.getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				applyTime.setEnabled(true);
			}
		});
		timeControl.setEditor(de);
		tableScroller = new JScrollPane(table);
		// Registered after setModel, so the initial value does not trigger spinnedDateChanged.
		timeControl.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				spinnedDateChanged();

			}
		});
		// The table takes all remaining space, with weights of 1 in both directions.
		add(tableScroller, new GridBagConstraints(0, 1, col, 1, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(2, 5, 5, 5), 0, 0));

	}

	/**
	 * Records the spinner value for getNewDate and enables Apply when it differs from the applied
	 * limit; it never disables the button.
	 */
	private void spinnedDateChanged() {
		Date newDate = ((SpinnerDateModel) timeControl.getModel()).getDate();
		this.ourFilterDate = newDate;

		if (!newDate.equals(stopTimeBottomLimit)) {
			applyTime.setEnabled(true);
		}
	}

	/**
	 * Date sent with IntervalStops when Apply is pressed.
	 */
	private Date ourFilterDate = null;

	public Date getNewDate() {
		return this.ourFilterDate;
	}

	/**
	 * Commits typed text first so the spinner model holds what the user sees; on a parse error the
	 * old limit stays and Apply stays enabled.
	 */
	private void applyTimeBottomLimit() {
		try {
			JSpinner.DateEditor de = (JSpinner.DateEditor) timeControl
					.getEditor();
			// Throws ParseException when the text does not match HH:mm:ss.
			de.commitEdit();
			Date newDate = ((SpinnerDateModel) timeControl.getModel())
					.getDate();
			stopTimeBottomLimit = newDate;
			setStopList();
			applyTime.setEnabled(false);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read-only table model backed by an activity list that the outer class replaces; cell text is
	 * derived on each call, partly from the neighbouring rows and the period bounds.
	 */
	private class TrackStopsTableModel extends DefaultTableModel {
		/**
		 * Replaced wholesale by setStopList and paramsUpdated rather than edited in place.
		 */
		List<VehicleActivity> data = new LinkedList<VehicleActivity>();

		public TrackStopsTableModel() {

		}

		@Override
		public String getColumnName(int columnIndex) {
			return columns[columnIndex];
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getRowCount() {
			// A null list reads as an empty table.
			return data != null ? data.size() : 0;
		}

		/**
		 * End text for the last row: the period end formatted, or the placeholder when no end is
		 * known, which setFlagOpen cannot parse.
		 */
		private String functionGetTimeNow() {
			final Calendar now = GregorianCalendar.getInstance();
			if (periodEnd != null) {
				now.setTime(periodEnd);
				return dateFormat.format(now.getTime());
			} else
				return "-//-//-";
		}

		/**
		 * Falls back to the current time while no period start has arrived from the model.
		 */
		private Date getPeriodStartTimeNow() {
			if (periodStart != null) {
				return periodStart;
			}
			return new Date();
		}

		private Date getPeriodEndTimeNow() {
			if (periodEnd != null) {
				return periodEnd;
			}
			return new Date();
		}

		/**
		 * For a movement, start and end are taken from the neighbouring rows instead of the
		 * movement itself, so after a short stop is filtered out the merged movement spans exactly
		 * from one kept stop to the next.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			VehicleActivity dao = data.get(rowIndex);
			if (columnIndex == 0) {
				// An activity without a start shows a placeholder type and blank cells in every
				// other column.
				if (dao.getStart() == null) {
					return "нет данных";
				}
				return dao instanceof VehicleStop ? "Стоянка" : "Движение";
			}
			// Начало
			else if (columnIndex == 1) {

				if (dao.getStart() == null) {
					return " ";
				}

				if (rowIndex > 0) {
					VehicleActivity daoLast = data.get(rowIndex - 1);
					// For example, a stop that ends at 10:05:00 followed by a movement gives the
					// movement a start of 10:05:00, whatever the movement's own start is.
					return dao instanceof VehicleStop ? dateFormat
							.format(dao.getStart()) : dateFormat.format(daoLast
							.getFinish());
				}

				// A movement in the first row starts at the period start, or at the current time
				// when none is set.
				return dao instanceof VehicleStop ? dateFormat.format(dao
						.getStart()) : dateFormat
						.format(getPeriodStartTimeNow().getTime());
			}
			// Окончание
			else if (columnIndex == 2) {
				if (dao.getStart() == null) {
					return " ";
				}

				// With a following row, a stop shows its own finish and a movement shows the next
				// row's start.
				if (data.size() > rowIndex + 1) {
					VehicleActivity daoNext = data.get(rowIndex + 1);
					return dao instanceof VehicleStop ? dateFormat.format(dao
							.getFinish()) : dateFormat.format(daoNext
							.getStart());
				}
				// In the last row both stops and movements show the period end instead of their
				// own finish.
				return functionGetTimeNow();
			}
			// Длительность
			else if (columnIndex == 3) {
				// Durations follow the same neighbour rules as the start and end cells and go
				// through TimeLib.formatTime as millisecond differences.
				if (dao.getStart() == null) {
					return " ";
				}

				if (data.size() > rowIndex + 1) {
					VehicleActivity daoNext = data.get(rowIndex + 1);
					// Middle rows: a movement lasts from the previous finish to the next start,
					// for example 10:05:00 to 10:35:00 gives 30 minutes; a stop lasts from its
					// start to its finish.
					if (rowIndex > 0) {
						VehicleActivity daoLast = data.get(rowIndex - 1);
						return dao instanceof VehicleMovement ? TimeLib
								.formatTime(daoNext.getStart().getTime()
										- daoLast.getFinish().getTime()) : TimeLib
								.formatTime(dao.getFinish().getTime()
										- dao.getStart().getTime());
					}
					// First row: a movement is measured from the period start.
					return dao instanceof VehicleMovement ? TimeLib
							.formatTime(daoNext.getStart().getTime()
									- getPeriodStartTimeNow().getTime())
							: TimeLib.formatTime(dao.getFinish().getTime()
									- dao.getStart().getTime());
				}

				// Last row: both kinds run up to the period end, or to the current time when no
				// end is set.
				if (rowIndex > 0) {
					VehicleActivity daoLast = data.get(rowIndex - 1);
					return dao instanceof VehicleMovement ? TimeLib
							.formatTime(getPeriodEndTimeNow().getTime()
									- daoLast.getFinish().getTime()) : TimeLib
							.formatTime(getPeriodEndTimeNow().getTime()
									- dao.getStart().getTime());
				}
				// A single movement row spans the whole period.
				return dao instanceof VehicleMovement ? TimeLib
						.formatTime(getPeriodEndTimeNow().getTime()
								- getPeriodStartTimeNow().getTime()) : TimeLib
						.formatTime(getPeriodEndTimeNow().getTime()
								- dao.getStart().getTime());
			}
			// Расстояние
			else if (columnIndex == 4) {
				if (dao.getStart() == null) {
					return " ";
				}
				// Distance appears only for movements; stops get an empty cell.
				return dao instanceof VehicleMovement ? nf
						.format(((VehicleMovement) dao).getDistance()) : "";
			}
			// Ср. скорость
			else if (columnIndex == 5) {
				if (dao.getStart() == null) {
					return " ";
				}
				// The average speed is rounded to a whole number, for example 47.6 becomes 48.
				return dao instanceof VehicleMovement ? Long
						.valueOf(Math.round(((VehicleMovement) dao)
								.getAvgVelocity())) : "";
			}
			// Макс. скорость
			else if (columnIndex == 6) {
				if (dao.getStart() == null) {
					return " ";
				}
				return dao instanceof VehicleMovement ? Integer
						.valueOf(((VehicleMovement) dao).getMaxVelocity())
						: "";
			}
			// Адрес
			else if (columnIndex == 7) {
				if (dao.getStart() == null) {
					return " ";
				}
				// The address appears only for stops and can be null.
				return dao instanceof VehicleStop ? ((VehicleStop) dao)
						.getAddress() : "";
			}
			return null;
		}

		/**
		 * Edits are ignored; together with isCellEditable returning false this keeps the table
		 * display-only.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	}

	private JScrollPane tableScroller;

	/**
	 * Period bounds from the model; both stay null until their parameters arrive, and the table
	 * falls back to the current time.
	 */
	private Date periodEnd = null;
	private Date periodStart = null;

	@Override
	public void destroy(JXMapViewer map, MModel model) {
		// The field is cleared first, but the listener is removed through the parameter, so the
		// argument must be the model passed to init.
		this.model = null;
		model.removeMModelListener(this);
	}

	/**
	 * Must run before the panel is used, because the Swing listeners dereference the model field.
	 */
	@Override
	public void init(JXMapViewer map, MModel model) {
		this.model = model;
		model.addMModelListener(this);
	}

	/**
	 * Period values are read from the params map, while activities, vehicle and selection are read
	 * back through the model; all widget changes are posted to the Swing event thread.
	 */
	@Override
	public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
		for (MModel.Param param : updatedParams) {
			if (param == MModel.Param.LOADING_DATA) {
				// ignored
			} else if (param == MModel.Param.PERIOD_END) {
				// Only stored; the table shows the new value the next time its cells are read.
				periodEnd = (Date) params.get(MModel.Param.PERIOD_END);
			} else if (param == MModel.Param.PERIOD_START) {
				periodStart = (Date) params.get(MModel.Param.PERIOD_START);
			} else if (param == MModel.Param.LOAD_INTREVAL_STOPS) {
			} else if (param == MModel.Param.TRACK_DATA_ACTIVITIES) {
				// Cleared so that the next filterStopList run measures addresses from the new data
				// only.
				this.longestAddress = null;
				activities = (Map<Vehicle, List<VehicleActivity>>) model
						.getParam(MModel.Param.TRACK_DATA_ACTIVITIES);
				if (activities != null && activities.size() > 0) {

					// Built here, but installed only later on the event thread; entries keep the
					// map's iteration order.
					final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
					for (Map.Entry<Vehicle, List<VehicleActivity>> entry : activities
							.entrySet()) {
						comboModel.addElement(entry.getKey());
					}
					// Captures the map so the later runnable checks this data even if another
					// update replaces the field first.
					final Map<Vehicle, List<VehicleActivity>> current = activities;
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							vehicleCombo.setModel(comboModel);

							// Selecting index 0 fires the combo's action listener, which runs
							// setStopList and publishes that vehicle.
							if (current.size() > 0) {
								vehicleCombo.setSelectedIndex(0);
							} else {
								((TrackStopsTableModel) table.getModel()).data = new LinkedList<VehicleActivity>();
								((TrackStopsTableModel) table.getModel())
										.fireTableDataChanged();
							}
						}
					});
				} else {
					// With no data, an empty combo model is installed and the table list is
					// replaced by an empty one.
					final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							vehicleCombo.setModel(comboModel);

							// Reads the field at run time, so data that arrived after this branch
							// was queued still selects its first vehicle.
							if (activities != null && activities.size() > 0) {
								vehicleCombo.setSelectedIndex(0);
							} else {
								((TrackStopsTableModel) table.getModel()).data = new LinkedList<VehicleActivity>();
								((TrackStopsTableModel) table.getModel())
										.fireTableDataChanged();
							}
						}
					});

				}
			} else if (param == MModel.Param.TRACK_MODE_SELECTED_VEHICLE) {
				final Vehicle vehicle = (Vehicle) model
						.getParam(MModel.Param.TRACK_MODE_SELECTED_VEHICLE);
				// Skipped while the combo is empty; selecting the item fires the action listener,
				// which rebuilds the table and publishes the vehicle again.
				if (vehicle != null && this.vehicleCombo.getModel().getSize() > 0) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							vehicleCombo.setSelectedItem(vehicle);
						}
					});

				}
			} else if (param == MModel.Param.TRACK_MODE_SELECTED_ACTIVITY) {

				VehicleActivity activity = (VehicleActivity) model
						.getParam(MModel.Param.TRACK_MODE_SELECTED_ACTIVITY);
				// A null selection clears the table selection.
				if (activity == null) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							table.getSelectionModel().clearSelection();
						}
					});
				} else if (activity != null && activity instanceof VehicleStop) {
					// Only stops are looked up; a selected movement leaves the table as it is.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// indexOf relies on the activity's equals, and a stop that the
							// duration filter removed is not found and selects nothing.
							int rowIndex = ((TrackStopsTableModel) table
									.getModel()).data.indexOf(activity);
							if (rowIndex > -1) {
								GUILib.selectAndScrollTo(rowIndex, table,
										tableScroller, false);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Fills the table for the combo's current vehicle and returns it; a null vehicle or a missing
	 * list gives an empty table.
	 */
	private Vehicle setStopList() {
		Vehicle vehicle = (Vehicle) vehicleCombo.getSelectedItem();
		List<VehicleActivity> data = activities != null ? activities
				.get(vehicle) : null;
		if (data == null) {
			data = new LinkedList<VehicleActivity>();
		}
		((TrackStopsTableModel) table.getModel()).data = filterStopList(
				stopTimeBottomLimit, data);
		((TrackStopsTableModel) table.getModel()).fireTableDataChanged();
		return vehicle;
	}

	// longest stop address seen, used to size the address column
	private String longestAddress = "1";

	/**
	 * Drops stops shorter than the threshold's time of day, then merges the runs of movements left
	 * between the kept stops into single movements, keeping the original order.
	 */
	private List<VehicleActivity> filterStopList(Date timeThreshold,
			List<VehicleActivity> data) {
		final Calendar c = Calendar.getInstance();
		c.setTime(timeThreshold);
		// Only the time of day counts, for example 00:02:30 gives 150.
		int seconds = c.get(Calendar.HOUR_OF_DAY) * 60 * 60
				+ c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
		// Filters a copy, so the list held in the activities map is never changed.
		List<VehicleActivity> filtered = new LinkedList<VehicleActivity>(data);
		for (Iterator<VehicleActivity> iter = filtered.iterator(); iter
				.hasNext();) {
			VehicleActivity activity = iter.next();
			if (activity instanceof VehicleStop) {
				// Also records the longest stop address seen. longestAddress is reset to null on new
				// track data, so the first address then seeds it.
				if (longestAddress == null) {
					longestAddress = ((VehicleStop) activity).getAddress();
				} else if (((VehicleStop) activity).getAddress() != null
						&& longestAddress.length() < ((VehicleStop) activity).getAddress()
								.length()) {
					longestAddress = ((VehicleStop) activity).getAddress();
				}
				// The duration is multiplied by 0.001 before the comparison, so with a 150-second
				// limit a stop whose duration is 120000 gives 120 and is removed.
				if (activity.getDuration() * 0.001 < seconds) {
					iter.remove();
				}
			}
		}
		List<VehicleActivity> result = new LinkedList<VehicleActivity>();
		List<VehicleMovement> tmp = new LinkedList<VehicleMovement>();
		// consecutive movements left after removing short stops are merged
		for (VehicleActivity activity : filtered) {
			// Each kept stop first flushes the pending movements as one merged entry; activities
			// that are neither stops nor movements are dropped here.
			if (activity instanceof VehicleStop) {
				VehicleMovement movement = mergeMovements(tmp);
				if (movement != null) {
					result.add(movement);
					tmp.clear();
				}
				result.add(activity);
			} else if (activity instanceof VehicleMovement) {
				tmp.add((VehicleMovement) activity);
			}
		}
		// Flushes any movements after the last stop.
		VehicleMovement movement = mergeMovements(tmp);
		if (movement != null) {
			result.add(movement);
			tmp.clear();
		}
		return result;
	}

	/**
	 * Returns null for no movements, the same object for one, and for several a new movement built
	 * from the first's id, vehicle and start and the last's finish.
	 */
	private VehicleMovement mergeMovements(List<VehicleMovement> movements) {
		if (movements.size() > 1) {
			long id = 0;
			Vehicle veh = null;
			Date start = null;
			Date end = null;
			double avgSum = 0;
			int maxVel = 0;
			double distance = 0;
			// Relies on the list being in time order, so the first sets the start and the last
			// sets the finish.
			boolean first = true;
			for (VehicleMovement movement : movements) {
				if (first) {
					id = movement.getId();
					veh = movement.getVehicle();
					start = movement.getStart();
					first = false;
				}
				// Speeds combine as an unweighted mean and a maximum; distances add up. For
				// example, averages of 40 and 60 give 50, and distances of 1.2 and 3.4 give 4.6.
				end = movement.getFinish();
				avgSum += movement.getAvgVelocity();
				maxVel = Math.max(maxVel, movement.getMaxVelocity());
				distance += movement.getDistance();
			}
			VehicleMovement movement = new VehicleMovement(id, veh, start, end,
					avgSum / movements.size(), maxVel, distance);
			return movement;
		} else if (movements.size() == 1) {
			// A single movement is returned unchanged, with no new object.
			return movements.iterator().next();
		} else {
			return null;
		}
	}

	/**
	 * Shades stop rows light grey, centres all text and sizes the address column from the longest
	 * address seen.
	 */
	private class ColorCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object obj, boolean isSelected, boolean hasFocus, int row,
				int col) {

			Component comp = super.getTableCellRendererComponent(table, obj,
					isSelected, hasFocus, row, col);
			// Any exception, such as an index past a list that was just replaced, leaves the
			// default background instead of stopping the paint.
			try {
				if (((TrackStopsTableModel) table.getModel()).data.get(row) instanceof VehicleStop) {
					// Sizing happens only while painting the address cell of row 0, and only when
					// that row is a stop.
					if (col == 7 && row == 0) {
						FontMetrics fmt = table.getFontMetrics(table.getFont());
						// The extra "w" width leaves a margin so the longest address fits without
						// being cut off.
						int w = fmt.stringWidth(longestAddress != null ? longestAddress : "")
								+ fmt.stringWidth("w");
						TableColumn tc = table.getColumnModel().getColumn(col);
						tc.setPreferredWidth(w);

					}
					comp.setBackground(Color.LIGHT_GRAY);
				} else {
					comp.setBackground(table.getBackground());
				}
			} catch (Exception e2) {
			}

			// Set on the renderer itself, so every cell it paints is centred.
			setHorizontalAlignment(SwingConstants.CENTER);

			// Selection colouring is applied last and overrides the stop shading with translucent
			// red.
			if (isSelected) {
				comp.setBackground(new Color(255, 0, 0, 100));
			}
			return comp;
		}


	}

	/**
	 * Selects and scrolls to the first row whose end time is later than the start stored by the
	 * last click.
	 */
	public void setFlagOpen(boolean b) {
		// Nothing happens until a click has stored a start text.
		if(model.getGlobalSettings().getEvt_ftime() != null) {
			TableModel tm = table.getModel();
			for (int j = 0; j < tm.getRowCount(); ++j) {
				try {
					// Rows whose end text does not parse, such as blanks or the placeholder, are
					// skipped.
					if (dateFormat.parse(table.getModel().getValueAt(j, 2).toString())
							.getTime() > model.getGlobalSettings().getEvt_ftime_date().getTime()) {
							table.setRowSelectionInterval(j, j);
							table.scrollRectToVisible(table.getCellRect(j, 0,
									true));
							return;
						}
					} catch (ParseException e) {
					}
			}
		}
	}

}
