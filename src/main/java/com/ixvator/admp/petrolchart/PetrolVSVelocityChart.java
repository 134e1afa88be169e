/*
 * A form panel that charts one vehicle's fuel level, refuellings and speed over a period, with the
 * fuel plot above the speed plot on one shared time axis. The top bar, or a caller through show,
 * picks the vehicle and period. ApplyTask then runs three queries on its own thread, turning GMT
 * times into local ones, and swaps the new series into fuelData and velocityData on the event
 * thread. Clicks on fuel points open a menu whose edit and delete threads report back through the
 * ChartPan callbacks, which reload the chart with the vehicle and period shown last.
 */
package com.ixvator.admp.petrolchart;

import com.ixvator.admp.CA;
import com.ixvator.admp.chart.util.MyMouseWheelHandler;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.TimeLib;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CButton;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.compiere.util.DisplayType;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * График топлива: уровень топлива с заправками и скорость ТС за период на одной оси времени.
 * Щелчок по заправке - изменить или удалить её, по точке уровня - удалить точку.
 */
public class PetrolVSVelocityChart extends CPanel implements FormPanel {

	/**
	 * Shared by the tooltips and by fuelMenu; the text it gives for a level point's time is the
	 * value passed to DeleteFuelThread.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private FormFrame frame;
	/**
	 * Empty until the loader thread in initTopPanel replaces its model; while it is empty, Apply
	 * refuses to run.
	 */
	private JComboBox vehicle = new JComboBox();
	private VDate startDate;
	private VDate finishDate;
	private CButton apply;
	private ChartPan chartPanel;
	/**
	 * Shared by both plots; ApplyTask sets its range to the requested period.
	 */
	private DateAxis compoundTimeAxis;
	/** Серия 0 - уровень топлива, серия 1 - заправки (TimeSeriesMy с литрами для подписей) */
	private TimeSeriesCollection fuelData = new TimeSeriesCollection();
	private TimeSeriesCollection velocityData = new TimeSeriesCollection();
	/** Заправки в порядке точек серии заправок */
	private List<FuelZS> refuelments = new ArrayList<FuelZS>();
	/**
	 * These hold the vehicle and period requested last; reloads after an edit or a delete reuse
	 * them, and fuelMenu takes the object id from shownVehicle.
	 */
	private Vehicle shownVehicle;
	private Date shownStart;
	private Date shownFinish;

	@Override
	public void dispose() {
		if (frame != null)
			frame.dispose();
		// Cleared so that a second dispose call does nothing.
		frame = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		CA.ca();
		// init always builds the full panel, including the bar for choosing the vehicle and
		// period.
		initPanel(false);
		if (frame != null) {
			frame.setJMenuBar(null);
			frame.setTitle("График топлива (ver. 0.925.b)");
			this.frame = frame;
			this.frame.getContentPane().add(this, BorderLayout.CENTER);
		}
	}

	/**
	 * Builds the chart. With single set only the chart is shown, for the vehicle and period given
	 * to show (one refuelling); otherwise a bar to choose them is added above it and the vehicles
	 * are loaded into it.
	 */
	public void initPanel(boolean single) {
		setLayout(new BorderLayout());
		if (!single)
			add(initTopPanel(), BorderLayout.NORTH);
		add(initChartPanel(), BorderLayout.CENTER);
		setPreferredSize(new Dimension(900, 500));
	}

	/**
	 * Loads and shows the fuel level, refuellings and velocity of the vehicle between the given
	 * local times, on a thread of its own.
	 */
	public void show(Vehicle v, Date start, Date end) {
		// These are stored before the thread starts. Each call starts a new ApplyTask, and when
		// two of them overlap, the one that finishes last decides what is shown.
		shownVehicle = v;
		shownStart = start;
		shownFinish = end;
		new ApplyTask(v, start, end).start();
	}

	private CPanel initTopPanel() {
		CPanel topPanel = new CPanel();
		startDate = new VDate(DisplayType.DateTime);
		finishDate = new VDate(DisplayType.DateTime);
		startDate.setPreferredSize(new Dimension(150, 20));
		finishDate.setPreferredSize(new Dimension(150, 20));
		apply = new CButton("Применить");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With both dates empty the last three days are shown, as in the other charts.
				if (startDate.getTimestamp() == null && finishDate.getTimestamp() == null) {
					finishDate.setValue(new Date());
					// 3 × 86 400 000 ms = 259 200 000 ms, three days before now.
					startDate.setValue(new Date(System.currentTimeMillis() - 3 * 86400000l));
				}
				Timestamp start = startDate.getTimestamp();
				Timestamp finish = finishDate.getTimestamp();
				// A finish equal to start passes; only a finish strictly before start is refused.
				if (vehicle.getSelectedItem() == null || start == null || finish == null || finish.before(start)) {
					JOptionPane.showMessageDialog(PetrolVSVelocityChart.this, "Выберите ТС и период", "Ошибка", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The button stays disabled until ApplyTask's event-thread step enables it again,
				// which also happens when loading fails.
				apply.setEnabled(false);
				show((Vehicle) vehicle.getSelectedItem(), start, finish);
			}
		});
		topPanel.add(new CLabel("График топлива для "));
		topPanel.add(vehicle);
		topPanel.add(new CLabel("c"));
		topPanel.add(startDate);
		topPanel.add(new CLabel("по"));
		topPanel.add(finishDate);
		topPanel.add(apply);
		new Thread() {
			public void run() {
				try {
					final List<Vehicle> vehicles = new ArrayList<Vehicle>();
					for (VehicleGroup group : DBProvider.getVehicleGroups(480))
						vehicles.addAll(group.getVehicles());
					// Vehicles from all groups are gathered and sorted off the event thread, and
					// only the finished array is handed to the combo through invokeLater.
					Collections.sort(vehicles);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							vehicle.setModel(new DefaultComboBoxModel(vehicles.toArray()));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(PetrolVSVelocityChart.this, "Не удалось загрузить список ТС", "Ошибка", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		}.start();
		return topPanel;
	}

	private ChartPan initChartPanel() {
		// Series 0 (the level) is drawn as lines without shapes; series 1 (refuellings) is drawn
		// as separate marks with no lines.
		XYLineAndShapeRenderer fuelRenderer = new XYLineAndShapeRenderer(true, false);
		fuelRenderer.setSeriesLinesVisible(1, false);
		fuelRenderer.setSeriesShapesVisible(1, true);
		// {0} is the series name, {1} the time formatted by dateFormat and {2} the value with no
		// decimals, e.g. "Скорость: 57 (<time>)".
		fuelRenderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(
				"{0}: {2} ({1})", dateFormat, new DecimalFormat("0")));
		XYPlot fuelPlot = new XYPlot(fuelData, null, new NumberAxis("Топливо, л"), fuelRenderer);
		FuelZSLabelPositions labels = new FuelZSLabelPositions(fuelPlot, fuelRenderer);
		labels.setZSPertrol(true);
		fuelRenderer.setBaseItemLabelGenerator(labels);
		fuelRenderer.setBaseItemLabelsVisible(true);

		XYLineAndShapeRenderer velocityRenderer = new XYLineAndShapeRenderer(true, false);
		// The speed plot reuses the fuel tooltip generator, so both plots show the same time and
		// number format.
		velocityRenderer.setBaseToolTipGenerator(fuelRenderer.getBaseToolTipGenerator());
		XYPlot velocityPlot = new XYPlot(velocityData, null, new NumberAxis("Скорость, км/ч"), velocityRenderer);

		compoundTimeAxis = new DateAxis("Время");
		compoundTimeAxis.setDateFormatOverride(new SimpleDateFormat("yy-MM-dd HH:mm:ss"));
		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(compoundTimeAxis);
		// Weights 2 and 1 give the fuel plot two thirds of the height and the speed plot one
		// third.
		plot.add(fuelPlot, 2);
		plot.add(velocityPlot, 1);

		// After an edit or a delete the chart is loaded again.
		chartPanel = new ChartPan(new JFreeChart(plot), true, true, true, false, true) {
			public void deleteDone(long ID) {
				// The ChartPan handling runs first, then the whole chart is reloaded so the refuel
				// series and refuelments are rebuilt together.
				super.deleteDone(ID);
				PetrolVSVelocityChart.this.show(shownVehicle, shownStart, shownFinish);
			}

			public void updateDone(long ID) {
				super.updateDone(ID);
				PetrolVSVelocityChart.this.show(shownVehicle, shownStart, shownFinish);
			}
		};
		// A drag zooms the time axis, the wheel is handled by MyMouseWheelHandler.
		chartPanel.setRangeZoomable(false);
		// The panel's own wheel zoom is turned off so that the wheel zooms through
		// MyMouseWheelHandler alone.
		chartPanel.setMouseWheelEnabled(false);
		chartPanel.addMouseWheelListener(new MyMouseWheelHandler(chartPanel));
		chartPanel.addChartMouseListener(new ChartMouseListener() {
			public void chartMouseClicked(ChartMouseEvent event) {
				// Only items of fuelData open the menu; speed points and empty space do nothing.
				// The check compares by identity, which holds because fuelData is refilled and
				// never replaced.
				if (event.getEntity() instanceof XYItemEntity && ((XYItemEntity) event.getEntity()).getDataset() == fuelData)
					fuelMenu((XYItemEntity) event.getEntity()).show(chartPanel, event.getTrigger().getX(), event.getTrigger().getY());
			}

			public void chartMouseMoved(ChartMouseEvent event) {
			}
		});
		return chartPanel;
	}

	/** Menu for a clicked point of the fuel plot: edit or delete a refuelling, or delete a level point. */
	private JPopupMenu fuelMenu(XYItemEntity item) {
		JPopupMenu menu = new JPopupMenu();
		final long objID = shownVehicle.getObjID();
		// Series 1 is the refuelling series, and its item index is used directly as the index into
		// refuelments.
		if (item.getSeriesIndex() == 1) {
			final FuelZS zs = refuelments.get(item.getItem());
			menu.add(new AbstractAction("Изменить заправку") {
				public void actionPerformed(ActionEvent e) {
					DialogUpdateDeleteFuel dialog = new DialogUpdateDeleteFuel(chartPanel, zs.getFuelStartTime(), zs.getFuelEndTime(), zs.getLiters(), zs.getFuelID());
					dialog.setVisible(true);
					// The update starts only when the dialog's getID() returns 1; any other result
					// leaves the refuelling unchanged.
					if (dialog.getID() == 1)
						new UpdateFuelThread(chartPanel, dialog.getStartDate(), dialog.getEndDate(), dialog.getLiters(), zs.getFuelID()).start();
				}
			});
			menu.add(new AbstractAction("Удалить заправку") {
				// The multiplication is done in long, so object 42 gives 420000.
				public void actionPerformed(ActionEvent e) {
					// moved to the object 10000*is_obj_id, as DeleteFuelThread does with fuel points
					new DeleteFuelThread(chartPanel, zs.getFuelID(), 10000 * objID).start();
				}
			});
		} else {
			// The clicked point's time is read from series 0 and formatted to the second; this
			// text, not the item index, tells DeleteFuelThread which point to delete.
			final String time = dateFormat.format(new Date((long) item.getDataset().getXValue(0, item.getItem())));
			menu.add(new AbstractAction("Удалить точку " + time) {
				public void actionPerformed(ActionEvent e) {
					new DeleteFuelThread(chartPanel, time, objID).start();
				}
			});
		}
		return menu;
	}

	/**
	 * Reads the fuel level, refuellings and velocity of one vehicle and period, then puts them on
	 * the chart on the event thread.
	 */
	private class ApplyTask extends Thread {

		private Vehicle veh;
		private Date start;
		private Date finish;

		public ApplyTask(Vehicle veh, Date start, Date finish) {
			this.veh = veh;
			this.start = start;
			this.finish = finish;
		}

		@Override
		public void run() {
			// The series are built on this thread and attached to the datasets only later on the
			// event thread, so the chart never sees them half-filled.
			final TimeSeries fuel = new TimeSeries("Уровень топлива");
			final TimeSeriesMy refuel = new TimeSeriesMy("Заправки");
			final TimeSeries velocity = new TimeSeries("Скорость");
			final List<FuelZS> zs = new ArrayList<FuelZS>();
			PreparedStatement stmt = null;
			ResultSet res = null;
			try {
				stmt = prepare("selectFuel.sql");
				res = stmt.executeQuery();
				// addOrUpdate keeps one value per second, so of two readings in the same second
				// only the one read later remains.
				while (res.next())
					fuel.addOrUpdate(new Second(local(res.getTimestamp("fuel_ftime"))), res.getInt("fuel_level"));
				// Each statement is closed before the next is prepared; the finally closes
				// whichever pair was open when an exception left a loop.
				DBProvider.close(res, stmt);

				stmt = prepare("selectFuelReport.sql");
				res = stmt.executeQuery();
				while (res.next()) {
					// the mark stands at the end of the refuelling, on the first fuel level read after it
					Date end = local(res.getTimestamp("fuel_end_time"));
					// getIndex returns -(insertion point)-1 when no reading has that second, so
					// -index-1 is the first reading after the end, capped at the last one. For
					// example, with readings at 10:00, 10:05 and 10:10 and an end at 10:07, index
					// is -3 and the 10:10 level (item 2) is used; an end after 10:10 gives
					// insertion point 3, which is capped to 2.
					int index = fuel.getIndex(new Second(end));
					if (index < 0)
						index = Math.min(-index - 1, fuel.getItemCount() - 1);
					// With no fuel readings at all, the cap leaves the index at -1 and the mark is
					// placed at level 0.
					int level = index < 0 ? 0 : fuel.getValue(index).intValue();
					// FuelZS is given the end time twice: once as read from the database and once
					// converted to local time.
					zs.add(new FuelZS(level, res.getTimestamp("fuel_end_time"), res.getLong("is_fuel_id"),
							local(res.getTimestamp("fuel_start_time")), end, res.getInt("fuel_change")));
					refuel.addOrUpdate(new Second(end), level, res.getInt("fuel_change"));
				}
				DBProvider.close(res, stmt);

				stmt = prepare("selectVelocity.sql");
				res = stmt.executeQuery();
				while (res.next())
					velocity.addOrUpdate(new Second(local(res.getTimestamp("rmc_ftime"))), res.getInt("rmc_vel"));
				DBProvider.close(res, stmt);
			} catch (Exception e) {
				e.printStackTrace();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(PetrolVSVelocityChart.this, "Не удалось загрузить данные графика", "Ошибка", JOptionPane.ERROR_MESSAGE);
					}
				});
			} finally {
				DBProvider.close(res, stmt);
			}
			// This runs after success and failure alike.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// refuelments is swapped in the same event-thread step as the refuel series,
					// so menu lookups always match the series on screen.
					refuelments = zs;
					fuelData.removeAllSeries();
					fuelData.addSeries(fuel);
					fuelData.addSeries(refuel);
					velocityData.removeAllSeries();
					velocityData.addSeries(velocity);
					// The axis covers the requested period rather than the data, so stretches
					// without readings at either end stay visible.
					compoundTimeAxis.setRange(start, finish);
					if (apply != null)
						apply.setEnabled(true);
				}
			});
		}

		/** A query of this package for the vehicle's object and the period in GMT. */
		private PreparedStatement prepare(String resource) throws Exception {
			// Every query takes the same three parameters: the object id, then the period's start
			// and end converted to GMT.
			PreparedStatement stmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/petrolchart/" + resource), null);
			stmt.setLong(1, veh.getObjID());
			stmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(start.getTime())));
			stmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(finish.getTime())));
			return stmt;
		}

		/**
		 * Times read from the database are converted to local time, the same zone as the dates
		 * passed to show.
		 */
		private Date local(Timestamp gmt) {
			return new Date(TimeLib.toLocalTime(gmt.getTime()));
		}
	}
}
