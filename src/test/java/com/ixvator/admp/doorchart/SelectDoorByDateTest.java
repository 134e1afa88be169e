/*
 * Checks the door chart's data query and the chart's behaviour on the fixture rows that ChartsData
 * puts in place. The UI tests build a DoorChart and call its private init steps one at a time
 * through reflection. They drive the top panel's controls on the event thread and wait for the
 * apply button to come back. They then paint the chart offscreen to read its labels or its time
 * axis.
 */
package com.ixvator.admp.doorchart;

import static org.junit.Assert.assertEquals;

import com.ixvator.admp.ChartsData;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.TimeLib;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.compiere.grid.ed.VDate;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.junit.Test;

/** The door chart's load as its ApplyTask binds it: device, GMT start and finish. */
public class SelectDoorByDateTest extends ChartsData
{
	@Test
	public void givesTheDeviceEventsOfThePeriodInTheTextTheChartParses() throws Exception
	{
		// Each row is the chart's text for one event, a space, and the event's time; the two rows
		// are the events of device 9101 on 10 May.
		assertEquals("[channel: 1;state: 1;percent: 0 2024-05-10 08:00:00, channel: 2;state: 0;percent: 40 2024-05-10 08:05:00]",
				rows(DBProvider.getSQLQuery("/com/ixvator/admp/doorchart/selectDoorByDate.sql"),
						9101L, Timestamp.valueOf("2024-05-10 00:00:00"), Timestamp.valueOf("2024-05-11 00:00:00")).toString());
	}

	/** The local time of a UTC time as the database holds it. */
	private static Date local(String utc)
	{
		return new Date(TimeLib.toLocalTime(Timestamp.valueOf(utc).getTime()));
	}

	/** Applies the vehicle named for 07:00-09:00 UTC of 10 May 2024 and gives the labels on the drawn plot. */
	private static List<String> labels(Container top, ChartPanel panel, String vehicle) throws Exception
	{
		// These indexes follow initTopPanel's component order: 1 is the vehicle combo, 3 and 5 are
		// the start and end editors, and 6 is the apply button. Reordering that panel breaks these
		// casts.
		final JComboBox<?> vehicles = (JComboBox<?>) top.getComponent(1);
		final JButton apply = (JButton) top.getComponent(6);
		SwingUtilities.invokeAndWait(() -> {
			// The loop does not stop at a match, so the last item whose text starts with the name
			// ends up selected.
			for (int i = 0; i < vehicles.getItemCount(); i++)
				if (vehicles.getItemAt(i).toString().startsWith(vehicle))
					vehicles.setSelectedIndex(i);
			((VDate) top.getComponent(3)).setValue(local("2024-05-10 07:00:00"));
			((VDate) top.getComponent(5)).setValue(local("2024-05-10 09:00:00"));
			apply.doClick();
		});
		// Waits up to 100 polls of 100 ms, about ten seconds, for apply to be enabled again. If it
		// never is, the labels are read anyway.
		for (int i = 0; i < 100 && !apply.isEnabled(); i++)
			Thread.sleep(100);
		final List<String> labels = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			panel.setSize(800, 500);
			// Painting at 800 by 500 makes the chart draw its loaded data. Every annotation on the
			// first subplot is taken to be an XYTextAnnotation.
			panel.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).createGraphics());
			for (Object a : ((XYPlot) ((CombinedDomainXYPlot) panel.getChart().getPlot()).getSubplots().get(0)).getAnnotations())
				labels.add(((XYTextAnnotation) a).getText());
		});
		return labels;
	}

	/** A step of init after its expiry check, run on the chart. */
	private static Object behind(Executable step, DoorChart chart) throws Exception
	{
		step.setAccessible(true);
		// A method is invoked with no arguments, and an inner class's constructor takes the chart
		// as its enclosing instance.
		return step instanceof Method ? ((Method) step).invoke(chart) : ((Constructor<?>) step).newInstance(chart);
	}

	@Test
	public void aNewLoadShowsItsOwnLabelsOnly() throws Exception
	{
		final DoorChart chart = new DoorChart();
		final Container top = (Container) behind(DoorChart.class.getDeclaredMethod("initTopPanel"), chart);
		final ChartPanel panel = (ChartPanel) behind(DoorChart.class.getDeclaredMethod("initChartPanel"), chart);
		((Thread) behind(Class.forName(DoorChart.class.getName() + "$InitTask").getDeclaredConstructor(DoorChart.class), chart)).run();
		// InitTask was run directly on the test thread above, so its work is done before the first
		// load. Bus A then gives two labels.
		assertEquals(2, labels(top, panel, "Bus A").size());
		// Bus C's single label, 08:30 UTC shown in local time, must be all that is left after Bus
		// A's two, so a new load replaces the previous labels.
		assertEquals("[" + new SimpleDateFormat("HH:mm:ss").format(local("2024-05-10 08:30:00")) + "]", labels(top, panel, "Bus C").toString());
	}

	@Test
	public void draggingTheChartBeforeALoadLeavesItsTimeAxis() throws Exception
	{
		final DoorChart chart = new DoorChart();
		final ChartPanel panel = (ChartPanel) behind(DoorChart.class.getDeclaredMethod("initChartPanel"), chart);
		SwingUtilities.invokeAndWait(() -> {
			panel.setSize(800, 500);
			panel.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).createGraphics());
			final Range time = panel.getChart().getXYPlot().getDomainAxis().getRange();
			// the chart's own handlers (the library's zoom box needs a shown panel)
			for (MouseListener l : panel.getMouseListeners())
				if (l.getClass().getName().startsWith(DoorChart.class.getName()))
					l.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 400, 250, 1, false, MouseEvent.BUTTON1));
			for (MouseMotionListener l : panel.getMouseMotionListeners())
				if (l.getClass().getName().startsWith(DoorChart.class.getName()))
					l.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 300, 250, 0, false, MouseEvent.BUTTON1));
			// A press at x 400 dragged to x 300 must leave the time axis range as it was painted,
			// with no load and no InitTask run.
			assertEquals(time, panel.getChart().getXYPlot().getDomainAxis().getRange());
		});
	}
}
