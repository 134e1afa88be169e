/*
 * Drives the petrol-versus-velocity chart over bus A's test data. shownChart builds the chart,
 * shows a two-hour morning and waits until the fuel dataset has been filled. The tests check the
 * fuel, refuelling and velocity series, wheel zoom on the time axis, and what the update and
 * delete threads write to the fuel report and fuel point tables. Times are written in UTC, as the
 * database holds them, and are converted to local or Kiev time where the chart and dialogs expect
 * them.
 */
package com.ixvator.admp.petrolchart;

import static org.junit.Assert.assertEquals;

import com.ixvator.admp.ChartsData;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.util.TimeLib;

import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class PetrolVSVelocityChartTest extends ChartsData
{
	private static final Vehicle bus = new Vehicle(9101, 9101, 9101, "Bus A", "AA1111AA", 0, null, 9100, null, null);


	/** The local time of a UTC time as the database holds it. */
	private static Date local(String utc)
	{
		// Shifts the UTC milliseconds to local time, so show() receives the same kind of times the
		// user interface passes to it.
		return new Date(TimeLib.toLocalTime(Timestamp.valueOf(utc).getTime()));
	}

	/** The chart the refuellings table opens, showing bus A's morning of 10 May 2024. */
	private static ChartPanel shownChart() throws Exception
	{
		final PetrolVSVelocityChart chart = new PetrolVSVelocityChart();
		chart.initPanel(true);
		// The chart shows the span from 07:00 to 09:00 UTC, turned to local time.
		chart.show(bus, local("2024-05-10 07:00:00"), local("2024-05-10 09:00:00"));
		final ChartPanel panel = (ChartPanel) chart.getComponent(0);
		final TimeSeriesCollection fuel = (TimeSeriesCollection) plot(panel, 0).getDataset();
		// The fuel data arrives off the test thread; this polls at most 100 times 100 ms, about 10
		// s, until a series appears.
		for (int i = 0; i < 100 && fuel.getSeriesCount() == 0; i++)
			Thread.sleep(100);
		// An empty task run with invokeAndWait returns only after the events queued before it, so
		// chart updates posted to the event thread have been applied.
		SwingUtilities.invokeAndWait(() -> {});
		return panel;
	}

	private static XYPlot plot(ChartPanel panel, int index)
	{
		// Subplot 0 holds fuel level and refuellings, and subplot 1 holds velocity.
		return (XYPlot) ((CombinedDomainXYPlot) panel.getChart().getPlot()).getSubplots().get(index);
	}

	@Test
	public void showsFuelLevelRefuellingsAndVelocity() throws Exception
	{
		final ChartPanel panel = shownChart();
		final TimeSeriesCollection fuel = (TimeSeriesCollection) plot(panel, 0).getDataset();
		// Series 0 is the fuel level, with four readings; the third reads 150 at 08:20 UTC.
		assertEquals(4, fuel.getSeries(0).getItemCount());
		assertEquals(150, fuel.getSeries(0).getValue(2).intValue());
		assertEquals(local("2024-05-10 08:20:00").getTime(), fuel.getSeries(0).getTimePeriod(2).getFirstMillisecond());
		// the refuelling of 55 l ends at 08:18, on the level read after it at 08:20, and is labelled with its litres
		assertEquals(1, fuel.getSeries(1).getItemCount());
		assertEquals(150, fuel.getSeries(1).getValue(0).intValue());
		assertEquals(local("2024-05-10 08:18:00").getTime(), fuel.getSeries(1).getTimePeriod(0).getFirstMillisecond());
		assertEquals("[+55 л]", plot(panel, 0).getRenderer().getItemLabelGenerator(1, 0).generateLabel(fuel, 1, 0));
		final TimeSeriesCollection velocity = (TimeSeriesCollection) plot(panel, 1).getDataset();
		// Series 0 of the velocity plot has three points, and the second is 40.
		assertEquals(3, velocity.getSeries(0).getItemCount());
		assertEquals(40, velocity.getSeries(0).getValue(1).intValue());
	}

	@Test
	public void wheelZoomsTheTimeAxisOnlyAroundThePointer() throws Exception
	{
		final ChartPanel panel = shownChart();
		panel.setSize(800, 500);
		// Sizing the panel and painting it once lays out the data area, so getScreenDataArea and
		// java2DToValue work on real bounds.
		panel.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).createGraphics());
		final Range time = plot(panel, 0).getDomainAxis().getRange();
		final Range fuel = plot(panel, 0).getRangeAxis().getRange();
		final Rectangle2D area = panel.getScreenDataArea();
		// The pointer is placed a quarter of the way across the data area, away from the centre,
		// so a zoom around the centre would fail the check at 182.
		final int x = (int) (area.getX() + area.getWidth() / 4);
		final double atPointer = plot(panel, 0).getDomainAxis().java2DToValue(x, area, plot(panel, 0).getDomainAxisEdge());

		// A wheel rotation of -1 zooms in; 181 expects the new length to be the old one divided by
		// 1.1, for example 7,200,000 ms becomes about 6,545,455 ms.
		panel.dispatchEvent(new MouseWheelEvent(panel, MouseWheelEvent.MOUSE_WHEEL, 0, 0, x, (int) area.getCenterY(), 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));

		final Range zoomed = plot(panel, 0).getDomainAxis().getRange();
		assertEquals(time.getLength() / 1.1, zoomed.getLength(), 1);
		// The time under the pointer may move by at most 1000 ms, and 183 checks that the fuel
		// axis range is left as it was.
		assertEquals(atPointer, plot(panel, 0).getDomainAxis().java2DToValue(x, area, plot(panel, 0).getDomainAxisEdge()), 1000);
		assertEquals(fuel, plot(panel, 0).getRangeAxis().getRange());
	}

	/** A Kiev wall-clock time as the edit dialog and the fuel point menu give it, for a UTC time. */
	private static String kiev(String utc)
	{
		// Reads the string as a UTC time and formats the same instant as Kiev wall-clock time,
		// which is the form the threads receive.
		return Timestamp.valueOf(utc).toLocalDateTime().atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of("Europe/Kiev"))
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * A ChartPan with empty completion callbacks, so the threads can run without a shown chart.
	 */
	private static final ChartPan done = new ChartPan(null, true, true, true, true, true)
	{
		public void deleteDone(long ID) {}

		public void updateDone(long ID) {}
	};

	@Test
	public void editedRefuellingIsStoredInUtcFromKievTime() throws Exception
	{
		// run() is called directly, so the write is finished before the assertion reads it back.
		new UpdateFuelThread(done, Timestamp.valueOf(kiev("2024-05-11 10:01:00")), Timestamp.valueOf(kiev("2024-05-11 10:07:00")), 25, 9102).run();
		// The Kiev times passed in come back as the UTC 10:01 and 10:07, with a change of 25.
		assertEquals("2024-05-11 10:01:00 2024-05-11 10:07:00 25",
				rows("select fuel_start_time || ' ' || fuel_end_time || ' ' || fuel_change from public.is_fuel_report where is_fuel_id = 9102").get(0));
	}

	@Test
	public void deletedRefuellingAndFuelPointMoveToTheDeletedObject() throws Exception
	{
		// The target object is 10000 * 9101 = 91010000; the report moves there with device and
		// stop set to 0.
		new DeleteFuelThread(done, 9103, 10000 * 9101L).run();
		assertEquals("91010000 0 0", rows("select is_obj_id || ' ' || is_dev_id || ' ' || is_stop_id from public.is_fuel_report where is_fuel_id = 9103").get(0));
		new DeleteFuelThread(done, kiev("2024-05-10 09:00:00"), 9102).run();
		// Ordered by time, the point of level 70 now belongs to 91020000, while the row of level
		// 69 stays with object 9102.
		assertEquals("91020000 70, 9102 69", rows("select string_agg(is_obj_id || ' ' || fuel_level, ', ' order by fuel_ftime) from public.is_d2fuel where is_obj_id in (9102, 91020000)").get(0));
	}
}
