/*
 * Exercises the route forecast against request rows that RequestRows inserts before the tests and
 * removes after them. One test wires a response component and a request panel to one
 * RouteForecastModel, sets an origin, trailer and date, and waits for the ranked vehicle table.
 * Another opens zone edits through model params on a map view and checks that the edit dialog
 * survives unrelated updates. The last checks that a point deleted before saving is never
 * inserted.
 */
package com.ixvator.admp.routeforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.compiere.grid.ed.VDate;
import org.compiere.util.DB;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.Trailer;
import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.routetask.RequestRows;

import host.Launcher;

public class ForecastTest
{
	@BeforeClass
	public static void rows() throws Exception
	{
		Launcher.connect();
		Launcher.useReplacement();
		RequestRows.insert();
	}

	/**
	 * Each cell is followed by "|", so cells "DAF XF" and "31" give "DAF XF|31|"; a null cell
	 * prints as "null".
	 */
	static List<String> rows(JTable table)
	{
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getRowCount(); i++)
		{
			String row = "";
			for (int c = 0; c < table.getColumnCount(); c++)
				row += table.getValueAt(i, c) + "|";
			rows.add(row);
		}
		return rows;
	}

	@AfterClass
	public static void removeRows() throws Exception
	{
		RequestRows.remove();
	}

	@Test
	public void vehiclesAreRankedForTheTrailerFromTheLoadingPoint() throws Exception
	{
		final RouteForecastModel model = new RouteForecastModel();
		// The model fills this list later, so the test polls it at 746 before setting the first
		// request's origin.
		final List<GDirectionsRequest> held = model.getDirectionsRequest();
		final DirectionsResponseComponent response = new DirectionsResponseComponent();
		response.init(null, model);
		final RequestPanelForecast panel = new RequestPanelForecast();
		panel.init(null, model);
		RequestRows.waitFor(() -> !held.isEmpty());
		// Geocodes a coordinate string; get() waits for the result, and its first placemark
		// becomes the origin.
		held.get(0).setOrigin(GeoCoderProcessor.geocode("50.4501,30.5234").get().getPlacemarks().get(0));
		// The panel's children are used by index: 1 is the trailer box, 3 the date field and 4 the
		// button that starts the forecast.
		final JComboBox trailers = (JComboBox) panel.getComponent(1);
		// Selects the trailer with id 7700201; if it appeared more than once, the last match would
		// win.
		for (int i = 0; i < trailers.getItemCount(); i++)
			if (((Trailer) trailers.getItemAt(i)).getId() == 7700201)
				trailers.setSelectedIndex(i);
		((VDate) panel.getComponent(3)).setValue(Timestamp.valueOf("2026-12-17 12:00:00"));
		((JButton) panel.getComponent(4)).doClick();

		final JTable table = (JTable) ((JScrollPane) response.getComponent(0)).getViewport().getView();
		// Waits until the Volvo row shows its unsuitable-load status, then compares the whole
		// table at once.
		RequestRows.waitFor(() -> rows(table).toString().contains("Volvo FH|Не подходящий груз|"));
		final String rows = rows(table).toString();
		assertTrue(rows, rows.contains("DAF XF|Груз можно перевозить|00 час. 37 мин. 47 сек.|31|Свободен| |100 %|"));
		assertTrue(rows, rows.contains("MAN TGX|Груз можно перевозить|07 час. 26 мин. 48 сек.|134|В рейсе|2026-12-17 14:00:00.0|90 %|"));
		// The rank is read from positions in the joined text: DAF before MAN, and MAN before
		// Volvo.
		assertTrue(rows, rows.indexOf("DAF XF") < rows.indexOf("MAN TGX") && rows.indexOf("MAN TGX") < rows.indexOf("Volvo FH"));
	}

	/** Whether the floating dialog of a zone edit is open, as the event thread sees the windows. */
	static boolean zoneEditShown() throws Exception
	{
		// Written on the event thread; invokeAndWait returns only after the scan, so the value is
		// read once it is set.
		final boolean[] shown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// The edit dialog is recognised by its first content component, a label whose text
			// contains "гео зону".
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JLabel
						&& ((JLabel) ((JDialog) w).getContentPane().getComponent(0)).getText().contains("гео зону"))
					shown[0] = true;
		});
		return shown[0];
	}

	@Test
	public void aZoneEditOutlivesOtherUpdatesAfterASpeedZoneWasEdited() throws Exception
	{
		final RouteForecastModel model = new RouteForecastModel();
		// The model loads its points of interest after construction; the view is set up only once
		// they are present.
		RequestRows.waitFor(() -> model.getParam(Param.POIS) != null);
		final JXMapViewer map = new JXMapViewer();
		final RouteForecastFieldPainterView view = new RouteForecastFieldPainterView();
		view.init(map, model);
		final List<Param> seen = new ArrayList<Param>();
		model.addModelListener(new RouteForecastModelListener()
		{
			@Override
			public void paramsUpdated(Map<Param, Object> params, Param... updatedParams)
			{
				// Records every param named in each update, so 806 can wait for the
				// ROUTE_FINDER_ID update.
				seen.addAll(Arrays.asList(updatedParams));
			}
		});
		try
		{
			model.setParam(Param.EDIT_POLYGON_SPEED, new RouteForecastPolygonPOI(0, "60", "60", 60, 0, new LinkedList<GeoPosition>()));
			RequestRows.waitFor(() -> zoneEditShown());
			// Setting the param to null closes the speed zone dialog, checked at 798 before the
			// next edit opens.
			model.setParam(Param.EDIT_POLYGON_SPEED, null);
			RequestRows.waitFor(() -> !zoneEditShown());

			model.setParam(Param.EDIT_POLYGON_POI, new RouteForecastPolygonPOI(0, "Склад", "", "", "", "", "", "", "", "N", "N", 0,
					new LinkedList<GeoPosition>()));
			RequestRows.waitFor(() -> zoneEditShown());
			// a vehicle pointed at on the map, then a marker that runs after every listener of it
			model.setParam(Param.POINTED_VEHICLES, new HashSet<Object>());
			model.setParam(Param.ROUTE_FINDER_ID, "done");
			RequestRows.waitFor(() -> seen.contains(Param.ROUTE_FINDER_ID));
			assertTrue(zoneEditShown());
		}
		finally
		{
			// Runs even when an assertion fails, detaching the view and disposing every dialog so
			// none stays open for later tests.
			view.destroy(map, model);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
		}
	}

	@Test
	public void aNewPointDeletedBeforeItIsStoredIsNotInserted() throws Exception
	{
		final RouteForecastSinglePointPOI point = new RouteForecastSinglePointPOI(0, "Deleted before stored", "", null, null, null, null, null, null, "N", "N",
				7700000, new GeoPosition(50.45, 30.52));
		// The point is deleted before its first save, and the count at 825 must then be 0.
		point.delete();
		RouteForecastSinglePointPOIHelper.savePOI(point);
		assertEquals(0, DB.getSQLValueEx(null, "select count(*) from public.is_poi_point where name = ?", "Deleted before stored"));
	}
}
