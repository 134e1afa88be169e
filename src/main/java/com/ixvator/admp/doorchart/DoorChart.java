/*
 * Charts, for a vehicle picked from a list, per-channel states read from the database between two
 * chosen times. init lays out a selector row and a chart, then a background InitTask fills the
 * vehicle list. The Apply button starts an ApplyTask, which reads and checks the inputs on the
 * event thread, then queries and parses rows on its own thread. doFinish then hands the built
 * series and time labels back to the event thread. Each channel gets one horizontal band holding a
 * step line for its masked state and a line of percentages, and all bands share one time axis that
 * the user pans by dragging. Apply stays disabled from the click until doFinish runs.
 */
package com.ixvator.admp.doorchart;

import com.ixvator.admp.CA;
import com.ixvator.admp.chart.util.MyMouseWheelHandler;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.TimeLib;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.grid.ed.VDate;
import org.compiere.swing.CButton;
import org.compiere.swing.CLabel;
import org.compiere.swing.CPanel;
import org.compiere.util.DisplayType;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class DoorChart extends CPanel implements FormPanel {

	private static Log log = LogFactory.getLog(DoorChart.class);
	
	private int windowNo;
	private JFrame frame;
	private JComboBox vehicle = new JComboBox();
	private VDate startDate;
	private VDate finishDate;
	private CButton apply;
	/**
	 * Drag origin, set in mousePressed and read by every mouseDragged, so a drag is always
	 * measured from the press point and the range at that moment, not from the previous drag
	 * event.
	 */
	private int chartPressedX;
	private Range chartCurrentAxisRange;
	/**
	 * Created once in initChartPanel; later runs never replace these collections, doFinish only
	 * swaps the series inside them on the event thread.
	 */
	private TimeSeriesCollection passangersData;
	private TimeSeriesCollection zadvijkaData;
	private NumberAxis passangersAxis;
	private DateAxis compoundTimeAxis;
	/**
	 * Time-of-day format used by the percentage tooltip.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
	"HH:mm:ss");
	private JPanel chartPanel;
	private static final String passChartDescription = "Канал ";
	/**
	 * Item-label generator of the step renderer; doFinish passes it each run's time annotations.
	 */
	private FlowLabelPositions generator;

	@Override
	public void dispose() {
		
		if (frame != null) {
			frame.dispose();
		}
		frame = null;
	}

	@Override
	public void init(int WindowNo, FormFrame frame) {
		CA.ca();
		// The manager is shared, so the 300 ms first-show delay applies to every tooltip in the
		// application, not only the chart's.
		ToolTipManager.sharedInstance().setInitialDelay(300);

		windowNo = WindowNo;
		setLayout(new BorderLayout());
		add(initTopPanel(), BorderLayout.NORTH);
		chartPanel = initChartPanel();
		add(chartPanel, BorderLayout.CENTER);
		setPreferredSize(new Dimension(900, 500));
		// The parameter shadows the field; with no frame given the field stays null and dispose
		// has nothing to close.
		if (frame != null) {
			frame.setJMenuBar(null);
			frame.setTitle("График пассажиропотока (ver. 0.925.b)");
			this.frame = frame;
			this.frame.getContentPane().add(this, BorderLayout.CENTER);
		}
		// Vehicle loading runs off the event thread; the combo box stays empty until InitTask's
		// invokeLater adds the entries.
		new InitTask().start();
	}

	private JPanel initTopPanel() {

		CPanel topPanel = new CPanel();

		CLabel chartLabel = new CLabel("График задвижек для ");

		CLabel fromLabel = new CLabel("c");
		startDate = new VDate(DisplayType.DateTime);
		startDate.setPreferredSize(new Dimension(150, 20));

		CLabel untilLabel = new CLabel("по");
		finishDate = new VDate(DisplayType.DateTime);
		finishDate.setPreferredSize(new Dimension(150, 20));

		apply = new CButton("Применить");
		apply.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Apply stays disabled until the task's doFinish runs, so a second click cannot
				// start another ApplyTask writing to the same datasets.
				apply.setEnabled(false);
				new ApplyTask().start();
			}
		});

		topPanel.setLayout(new GridBagLayout());

		int x = 0;
		// One row laid out left to right by incrementing x; the combo box gets weight 2 and each
		// date field weight 1, so spare width goes mostly to the vehicle list.
		topPanel.add(chartLabel, new GridBagConstraints(x++, 0, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
		5, 5, 2), 0, 0));
		topPanel.add(vehicle, new GridBagConstraints(x++, 0, 1, 1, 2, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
		5, 2, 5, 2), 0, 0));
		topPanel.add(fromLabel, new GridBagConstraints(x++, 0, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
		2, 5, 2), 0, 0));
		topPanel.add(startDate, new GridBagConstraints(x++, 0, 1, 1, 1, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
		5, 2, 5, 2), 0, 0));
		topPanel.add(untilLabel, new GridBagConstraints(x++, 0, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
		2, 5, 2), 0, 0));
		topPanel.add(finishDate, new GridBagConstraints(x++, 0, 1, 1, 1, 0,
		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
		5, 2, 5, 2), 0, 0));
		topPanel.add(apply, new GridBagConstraints(x++, 0, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
		2, 5, 5), 0, 0));

		return topPanel;
	}

	/**
	 * Creates a chart.
	 * 
	 * @return Сhart panel
	 */
	private JPanel initChartPanel() {

		passangersData = new TimeSeriesCollection(new TimeSeries(
		passChartDescription));

		// Create a single plot containing both the door channels and
		// the door states.

		XYPlot flowmeterPlot = null;

		{
			// XYToolTip supplies the step-line tooltips; the null URL generator leaves items
			// without links.
			XYStepRenderer stepRenderer = new XYStepRenderer(
			new XYToolTip(), null);
			stepRenderer.setStroke(new BasicStroke(3));

			// create passangers axis
			passangersAxis = new NumberAxis("Задвижки");
			passangersAxis.setAutoRange(true);

			// create plot
			flowmeterPlot = new XYPlot(passangersData, null, passangersAxis,
			stepRenderer);
			flowmeterPlot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);

			// Series i holds channel i+1 because doFinish adds them in channel order, and both
			// renderers use the same four colours, so a channel's step and percentage lines match;
			// channels past four get the renderer's default paints.
			stepRenderer.setSeriesPaint(0, Color.red.darker());
			stepRenderer.setSeriesPaint(1, Color.blue.darker());
			stepRenderer.setSeriesPaint(2, Color.green.darker());
			stepRenderer.setSeriesPaint(3, Color.gray.darker());

			generator = new FlowLabelPositions(
			flowmeterPlot, stepRenderer);
			stepRenderer.setBaseItemLabelGenerator(generator);

			generator.setZSPertrol(true);
			stepRenderer.setBaseItemLabelsVisible(true);
		}

		// Create a zadvijkadata
		zadvijkaData = new TimeSeriesCollection(new TimeSeries(
		"Задвижка"));
		{
			StandardXYItemRenderer standardRenderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES,
			new XYToolTipGenerator() {

				@Override
				public String generateToolTip(XYDataset dataset, int series, int item) {
					// Each percentage point was stored as procent/100 plus the channel offset, and
					// series i is channel i+1, so subtracting the series index leaves the
					// fraction: series 2 with y = 2.45 gives 0.45, then 45.00 after rounding,
					// shown as 45%.
					Number x = dataset.getX(series, item);
					Number y = dataset.getY(series, item);

					StringBuilder sb = new StringBuilder("Состояние задвижки: ");

					// округляем и непроцент в процент
					double r = y.doubleValue() - series;
					r = r * 100;
					int decimalPlaces = 2;
					BigDecimal bd = new BigDecimal(r);
					bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
					r = bd.doubleValue();

					sb.append(((int) r));
					sb.append("% Время: ");
					// The cast expects the collection to report X as a Long of milliseconds.
					sb.append(dateFormat.format(new Date(((Long) x)
							.longValue())));
					return sb.toString();
				}
			});

			standardRenderer.setSeriesPaint(0, Color.red.darker());
			standardRenderer.setSeriesPaint(1, Color.blue.darker());
			standardRenderer.setSeriesPaint(2, Color.green.darker());
			standardRenderer.setSeriesPaint(3, Color.gray.darker());
			// With no axis mapping of its own, dataset 1 is drawn against the same range axis, so
			// the percentage lines sit in the same channel bands as the steps.
			flowmeterPlot.setDataset(1, zadvijkaData);
			flowmeterPlot.setRenderer(1, standardRenderer);
		}

		// Create compound time axis
		compoundTimeAxis = new DateAxis("Время");
		compoundTimeAxis
		.setDateFormatOverride(new SimpleDateFormat(
		"yy-MM-dd HH:mm:ss"));

		// Create compound plot.
		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(
		compoundTimeAxis);
		// The flowmeter plot is the only subplot; the combined plot exists to carry the shared
		// date axis.
		plot.add(flowmeterPlot, 1);

		// Return complete chart.
		JFreeChart chart = new JFreeChart(plot);
		// Properties, save and print menu items on, zoom items off, tooltips on.
		final ChartPanel panel = new ChartPanel(chart, true, true, true,
		false, true);

		panel.setRangeZoomable(false);
		panel.setDomainZoomable(false);

		// Turn zoom-via-rubberband off
		panel.setMouseZoomable(false);
		panel.setMouseWheelEnabled(false);
		// Built-in wheel zoom is off and wheel events go to MyMouseWheelHandler instead.
		panel.addMouseWheelListener(new MyMouseWheelHandler(panel));
		panel.setPreferredSize(new java.awt.Dimension(500, 270));

		panel.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				panel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				chartPressedX = e.getX();
				chartCurrentAxisRange = panel.getChart().getXYPlot()
				.getDomainAxis().getRange();
			}

			public void mouseReleased(MouseEvent e) {

				panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

			public void mouseExited(MouseEvent e) {

				if (panel.getCursor().getType() != Cursor.DEFAULT_CURSOR) {
					panel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		panel.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {

				// Find the number of pixels in the current range
				int deltaX = e.getX() - chartPressedX;
				// Pixels map to axis units in proportion: on a 500-pixel plot showing 1,000,000
				// ms, a 50-pixel drag moves the view by 100,000 ms.
				double plotWidth = panel.getChartRenderingInfo()
				.getPlotInfo().getPlotArea().getWidth();
				double currentAxisWidth = chartCurrentAxisRange
				.getUpperBound()
				- chartCurrentAxisRange.getLowerBound();
				int absDeltaX = Math.abs(deltaX);

				// Calculate how much time the pixels represent
				double absAxisShift = (absDeltaX * currentAxisWidth)
				/ plotWidth;
				// A rightward drag (positive deltaX) lowers the start, so the data moves with the
				// pointer.
				double axisShift = Math.signum(deltaX) * absAxisShift;

				// Set the new axis range
				double newAxisStartPoint = chartCurrentAxisRange
				.getLowerBound()
				- axisShift;
				double newAxisFinishPoint = newAxisStartPoint
				+ currentAxisWidth;

				// Push axis to limits if any over data range
				Range dataRange = panel.getChart().getXYPlot()
				.getDataRange(
				panel.getChart().getXYPlot()
				.getDomainAxis());
				// The data range is null when the plot has no data, so dragging an empty chart
				// does nothing.
				if (dataRange == null) {
					return;
				}
				// Clamping keeps the width fixed: with data from 0 to 10,000 and a 2,000-wide
				// view, a start of -500 becomes 0 to 2,000; when the view is wider than the data
				// the first branch wins and the end can still pass the data's upper bound.
				if (newAxisStartPoint < dataRange.getLowerBound()) {
					newAxisStartPoint = Math.max(newAxisStartPoint,
					dataRange.getLowerBound());
					newAxisFinishPoint = newAxisStartPoint
					+ currentAxisWidth;
				} else if (newAxisFinishPoint > dataRange.getUpperBound()) {
					newAxisFinishPoint = Math.min(newAxisFinishPoint,
					dataRange.getUpperBound());
					newAxisStartPoint = newAxisFinishPoint
					- currentAxisWidth;
				}
				panel.getChart()
				.getXYPlot()
				.getDomainAxis()
				.setRange(
				new Range(newAxisStartPoint,
				newAxisFinishPoint));
			}

			@Override
			public void mouseMoved(MouseEvent arg0) {
			}
		});

		return panel;

	}

	/**
	 * Loads the vehicle list on its own thread and publishes it to the combo box on the event
	 * thread; started once from init.
	 */
	private class InitTask extends Thread {

		public InitTask() {
		}

		@Override
		public void run() {
			try {
				// Vehicles from every group are merged into one list and sorted by Vehicle's own
				// ordering; a vehicle in several groups is listed once per group.
				Set<VehicleGroup> vehicleGroups = DBProvider
				.getVehicleGroups(480);
				final List<Vehicle> vehicles = new LinkedList<Vehicle>();
				for (VehicleGroup group : vehicleGroups)
					vehicles.addAll(group.getVehicles());
				Collections.sort(vehicles);

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						for (Vehicle v : vehicles)
							((DefaultComboBoxModel) DoorChart.this.vehicle
							.getModel()).addElement(v);
					}
				});
			} catch (Exception e) {
				// On failure the combo box stays empty and the user gets an error dialog on the
				// event thread.
				e.printStackTrace();
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						JOptionPane.showMessageDialog(DoorChart.this,
						"Не удалось загрузить список транспортных средств", "Ошибка",
						JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
	}

	/**
	 * One instance per click, so its series and annotations start empty each run and reach the
	 * chart whole in doFinish.
	 */
	private class ApplyTask extends Thread {

		public ApplyTask() {
		}

		private ArrayList<TimeSeries> passangerSeries = new ArrayList<TimeSeries>();
		private ArrayList<TimeSeries> zadvijkaSeries = new ArrayList<TimeSeries>();
		private ArrayList<XYTextAnnotation> annotationsSmooth = new ArrayList<XYTextAnnotation>();
		private final SimpleDateFormat labelFormat = new SimpleDateFormat("HH:mm:ss");
		private Vehicle veh;
		private Timestamp start;
		private Timestamp finish;
		/**
		 * Set on the event thread inside invokeAndWait and read afterwards by this thread; it
		 * stays false whenever a check fails, and doFinish has then already been queued.
		 */
		private boolean inputValid;

		@Override
		public void run() {

			try {
				// invokeAndWait blocks until the selected vehicle and dates are in the fields, so
				// the query below uses them.
				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {
			veh = (Vehicle) vehicle.getSelectedItem();
			start = startDate.getTimestamp();
			finish = finishDate.getTimestamp();

			// 3 * 24 * 3600 * 1000 = 259,200,000 ms, which fits in an int, so with both dates
			// empty the view defaults to the three days before now.
			if ((start == null) && (finish == null)) {
				finishDate.setValue(new Date());
				Date startD = new Date();
				startD.setTime(System.currentTimeMillis() - 3 * 24 * 3600
				* 1000);
				startDate.setValue(startD);
				start = startDate.getTimestamp();
				finish = finishDate.getTimestamp();
			}
			// Reached when exactly one of the two dates is set.
			if (start == null) {
				JOptionPane.showMessageDialog(DoorChart.this,
				"Начальная дата не задана", "Ошибка",
				JOptionPane.ERROR_MESSAGE);
				doFinish();
				return;
			}
			if (finish == null) {
				JOptionPane.showMessageDialog(DoorChart.this,
				"Конечная дата не задана", "Ошибка",
				JOptionPane.ERROR_MESSAGE);
				doFinish();
				return;
			}
			// A finish equal to the start passes.
			if (finish.before(start)) {
				JOptionPane
				.showMessageDialog(
				DoorChart.this,
				"Конечная дата должна быть больше начальной",
				"Ошибка", JOptionPane.ERROR_MESSAGE);
				// doFinish installs this task's still-empty series lists, so a rejected input also
				// clears the chart as well as re-enabling Apply.
				doFinish();
				return;
			}
			inputValid = true;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				doFinish();
				return;
			}
			if (!inputValid) {
				return;
			}
			// Отображаем данные

			try {
				// выборка для задвижек
				PreparedStatement passangersStmt = DBProvider
				.prepareStatement(
				DBProvider
				.getSQLQuery("/com/ixvator/admp/doorchart/selectDoorByDate.sql"),
				null);
				// Bounds are passed through TimeLib.toGMT, and row timestamps below go through
				// TimeLib.toLocalTime before plotting.
				passangersStmt.setLong(1, veh.getDevID());
				passangersStmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(start
				.getTime())));
				passangersStmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(finish
				.getTime())));

				ResultSet passangersResult = passangersStmt
				.executeQuery();
				int numberOfChanel;
				int minPass = 0;
				// Each channel occupies a band one unit high, from channel-1 to channel on the
				// range axis.
				int maxPass = 1;
				// Channel 1 always exists, so the axis spans at least 0 to 1 even with no rows.
				passangerSeries.add(new TimeSeries(passChartDescription + 1));
				zadvijkaSeries.add(new TimeSeries("Задвижка " + 1));
				try {
				while (passangersResult.next()) {
					String passAmount = passangersResult.getString(1);
					numberOfChanel = 0;
					double value = 0;
					double procent = 0;
					// Text shaped like "a: 3;b: 1;c: 45" yields channel 3, second "b: 1;c: 45",
					// value 1 and procent 45; each +2 skips the colon and the character after it.
					// A null text leaves channel 0.
					if (passAmount != null) {
						String second = passAmount.substring(passAmount
						.indexOf(";") + 1, passAmount.length());
						numberOfChanel = Integer.parseInt(passAmount
						.substring(
						passAmount.indexOf(":") + 2,
						passAmount.indexOf(";")));

						value = Integer.parseInt(second.substring(
						second.indexOf(":") + 2,
						second.indexOf(";")));

						procent = Integer.parseInt(second.substring(
						second.lastIndexOf(":") + 2,
						second.length()));

						// маскирование для красиво рисования
						if (value == 1)
							value = 0;
						else if (value > 1)
							value = 0.75;
						else if (value == 0)
							value = 0.37;
					}

					Date passDate = passangersResult.getTimestamp(2);

					// If channel 4 arrives while only channel 1 exists, series 2, 3 and 4 are
					// created together, so index channel-1 is always valid below.
					if (passangerSeries.size() < numberOfChanel) {
						for (int i = passangerSeries.size(); i < numberOfChanel; i++) {
							passangerSeries
							.add(new TimeSeries(
							passChartDescription
							+ (i + 1)));
						}
					}
					if (zadvijkaSeries.size() < numberOfChanel) {
						for (int i = zadvijkaSeries.size(); i < numberOfChanel; i++) {
							zadvijkaSeries.add(new TimeSeries("Задвижка " + (i + 1)));
						}
					}
					// Channel 0 gets no points, yet its annotation is still added, at y = -0.12.
					if (numberOfChanel != 0) {
						TimeSeries ch = passangerSeries.get(numberOfChanel - 1);
						// Points are keyed by second, so a later row in the same second overwrites
						// the earlier one.
						ch.addOrUpdate((new Second(new Date(TimeLib.toLocalTime(passDate.getTime())))), value + (double) (numberOfChanel - 1));
						TimeSeries zadv = zadvijkaSeries.get(numberOfChanel - 1);
						zadv.addOrUpdate((new Second(new Date(TimeLib.toLocalTime(passDate.getTime())))), procent / 100 + (double) (numberOfChanel - 1));
					}

					// The label sits just below the top of its channel band, e.g. y = 2.88 for
					// channel 3, with the local time of the row as text.
					XYTextAnnotation text = new XYTextAnnotation((new StringBuilder()).append(labelFormat.format(Long.valueOf(TimeLib.toLocalTime(passDate.getTime())))).toString(), (double) (TimeLib.toLocalTime(passDate.getTime())), ((double) numberOfChanel - 0.12D));

					text.setFont(new Font("ARIAL", 0, 10));
					annotationsSmooth.add(text);
				}
				} finally {
				// Runs even when parsing throws, such as for a row whose text lacks ';', so the
				// statement and result set are closed on every path.
				DBProvider.close(passangersResult, passangersStmt);
				}

				final int minAxis = minPass;
				// One unit per series, e.g. 3 channels give a range of 0 to 3.
				final int maxAxis = maxPass * passangerSeries.size();
				final Date rangeStart = start;
				final Date rangeEnd = finish;
				// Queued before doFinish's own invokeLater, so the axis ranges are set before the
				// series swap on the event thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						passangersAxis.setRange(minAxis, maxAxis);
						compoundTimeAxis.setRange(rangeStart, rangeEnd);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				// The error dialog is shown on the event thread, and doFinish below still runs
				// afterwards.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						JOptionPane.showMessageDialog(DoorChart.this,
						"Не удалось загрузить данные графика", "Ошибка",
						JOptionPane.ERROR_MESSAGE);
					}
				});
			}
			// Runs after success and after a query failure; after a failure it installs whatever
			// series were built before the error.
			doFinish();
		}

		/**
		 * Swaps the chart's series and labels for the ones built by this task and re-enables Apply. All
		 * chart changes are made on the event thread.
		 */
		private void doFinish() {

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (passangerSeries != null) {
						// Clearing then refilling in list order keeps series index i equal to
						// channel i+1, which the colours and the percentage tooltip depend on.
						passangersData.removeAllSeries();
						if (!passangerSeries.isEmpty()) {
							for (int i = 0; i < passangerSeries.size(); i++) {
								passangersData.addSeries(passangerSeries.get(i));
							}
						}
					}
					if (zadvijkaSeries != null) {
						zadvijkaData.removeAllSeries();
						if (!zadvijkaSeries.isEmpty()) {
							for (int i = 0; i < zadvijkaSeries.size(); i++) {
								zadvijkaData.addSeries(zadvijkaSeries.get(i));
							}
						}
					}
					// The generator receives this run's annotation list, replacing the previous
					// run's labels, before Apply is enabled again.
					generator.setZSAnnotations(annotationsSmooth);
					apply.setEnabled(true);
				}
			});
		}
	}
}
