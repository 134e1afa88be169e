/*
 * Exercises the map screen's model, views and worker threads against database rows that rows()
 * inserts once per class and dropRows() removes afterwards. Each test builds its own MModel,
 * either through openMap (with the database controller) or bare with data set directly, then
 * attaches views with init(map, model). It drives everything by setting model params, as the
 * screen's controls would, and polls with await until a view or table reflects the change. Dialogs
 * and popup menus are found among open windows by recursive component search and answered from the
 * test thread, while worker threads are started and joined through runToItsEnd.
 */
package com.ixvator.admp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.compiere.util.DB;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.controller.DBDataController;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.data.WPPusBounds;
import com.ixvator.admp.util.TimeLib;
import com.ixvator.geo.OpenStreetTileInfo;

import host.Launcher;

/**
 * The map screen's panels and writers, built and started as MapViewer builds and starts them, on
 * rows of one tracked vehicle. MapViewer itself stops at the expiry check, so the two threads that
 * report back to it (SaveDataRouteThread, DeleteThread) are given no panel and end on that call.
 */
public class MapScreenTest
{
	/**
	 * Its three numbers reappear in rows() as the s_resource_id, is_obj_id and is_dev_id of its
	 * is_obj row. It is the only vehicle given an is_dev row, track fixes that move, events and an
	 * alarm.
	 */
	private static final Vehicle vehicle = new Vehicle(1000701, 900701, 701, "МАЗ", "AA0701", 0, null, 0, null, null);
	/**
	 * Has two fixes at the same spot with speed 0, no events and no is_dev row. Its is_dev_id,
	 * 703, is reused by an alarmed copy in the sorted-table test.
	 */
	private static final Vehicle second = new Vehicle(1000703, 900703, 703, "ЗИЛ", "AA0703", 0, null, 0, null, null);
	/** one that has sent no fix yet */
	private static final Vehicle silent = new Vehicle(1000704, 900704, 704, "ГАЗ", "AA0704", 0, null, 0, null, null);
	/** one whose last fix was in summer, with no state row */
	private static final Vehicle summer = new Vehicle(1000705, 900705, 705, "УАЗ", "AA0705", 0, null, 0, null, null);
	/** one with a state row and no fix */
	private static final Vehicle stateOnly = new Vehicle(1000706, 900706, 706, "КрАЗ", "AA0706", 0, null, 0, null, null);

	/**
	 * Runs once before every test in the class, so a test that changes these rows has to put them
	 * back itself, as the hide-point test does.
	 */
	@BeforeClass
	public static void rows() throws Exception
	{
		// The DB calls below and the controllers in the tests use the connection this opens, so it
		// has to come first.
		Launcher.connect();
		// times UTC
		DB.executeUpdateEx("insert into is_dev (is_dev_id, show_alarm) values (701, 'N')", null);
		// Links each of the five vehicles to its object and device. Only device 701 has an is_dev
		// row, with show_alarm 'N', which the alarm test then turns on and off.
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900701, 701, 1000701), (900703, 703, 1000703), (900704, 704, 1000704),"
				+ " (900705, 705, 1000705), (900706, 706, 1000706)", null);
		// The single fix of the summer vehicle falls in the other daylight-saving season from the
		// rows below, and the vehicle has no is_d2state row, so its last-point and last-connection
		// times both come from this fix.
		DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, rmc_vel, geom) values (900705, '2026-07-10 10:00', 0, 'SRID=4326;POINT(30.70 50.40)')", null);
		// A state row with no fix: the vehicle is connected but has no position, which the
		// Контроль tab test reads as blank point-time and stop-start cells.
		DB.executeUpdateEx("insert into is_d2state (is_obj_id, updated) values (900706, '2026-01-10 12:30')", null);
		DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, rmc_vel, geom) values (900703, '2026-01-10 10:00', 0, 'SRID=4326;POINT(30.60 50.40)'),"
				+ " (900703, '2026-01-10 10:05', 0, 'SRID=4326;POINT(30.60 50.40)')", null);
		// Two events of different formats for device 701. The ignition at 10:15 lies between the
		// fixes of 10:10 and 10:20 below, which is why the pointing test expects it at the third
		// fix.
		DB.executeUpdateEx("insert into is_d2event (is_dev_id, evt_ftime, evt_format, note) values (701, '2026-01-10 10:05', 'D1', 'Дверь открыта'), (701, '2026-01-10 10:15', 'IGN', 'Зажигание')", null);
		// Three fixes ten minutes apart, each 0.01 degree further north-east at 40 km/h. The track
		// tables expect three point rows from these, and the hide test removes the middle one and
		// then restores it.
		DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, rmc_vel, geom) values (900701, '2026-01-10 10:00', 40, 'SRID=4326;POINT(30.50 50.40)'),"
				+ " (900701, '2026-01-10 10:10', 40, 'SRID=4326;POINT(30.51 50.41)'), (900701, '2026-01-10 10:20', 40, 'SRID=4326;POINT(30.52 50.42)')", null);
		// Active alarm for resource 1000701 under client 1000001. The alarm test marks it read,
		// reactivates it by hand, and then expects switching the indication off to clear it again.
		DB.executeUpdateEx("insert into is_alarm (ad_client_id, s_resource_id, name, evt_format, evt_ftime) values (1000001, 1000701, 'Button', 'SOS', '2026-01-10 10:15')", null);
	}

	/**
	 * Removes every row the tests leave behind: the seeded ones, those under object 910701 where
	 * hidden points are moved, the saved routes and the support letter.
	 */
	@AfterClass
	public static void dropRows() throws Exception
	{
		// The route points are deleted before the routes because their condition selects route ids
		// from is_route. The pattern 'Маршрут _' matches exactly one character after the space,
		// which covers the three route names saved by the route test.
		for (String delete : new String[] {"is_dev where is_dev_id = 701", "is_obj where is_obj_id in (900701, 900703, 900704, 900705, 900706)",
				"is_d2track where is_obj_id in (900701, 910701, 900703, 900705)", "is_d2state where is_obj_id = 900706",
				"is_d2event where is_dev_id = 701",
				"is_alarm where s_resource_id = 1000701", "is_route_points where is_route_id in (select is_route_id from is_route where name like 'Маршрут _')",
				"is_route where name like 'Маршрут _'", "is_support where description = 'Карта не открывается'"})
			DB.executeUpdateEx("delete from " + delete, null);
	}

	/** The model, its controller and the map's part in it, as MapViewer.init and initMap make them. */
	private static MModel openMap(JXMapViewer map)
	{
		// Built the same way in every test that needs data from the database, so each test gets a
		// fresh model with no params left over from another test.
		final MModel model = new MModel();
		// The controller turns param changes into database loads. That is why the tests that skip
		// openMap set POSITION_DATA themselves.
		new DBDataController().init(model);
		// The setters do nothing, so zoom and centre requests from the views never move the test's
		// map. Only the viewport bounds come from the real map.
		model.setMapControlProvider(new MapControlProvider() {
			public void setZoom(int zoom) {}
			public void setCenterPosition(GeoPosition position) {}
			public void setLocation(int zoom, GeoPosition position) {}
			public Rectangle2D getViewportBounds() { return map.getViewportBounds(); }
		});
		// The guaranteed and maximum zoom levels are taken from the tile source and handed to the
		// model as params, where the views can read them.
		final OpenStreetTileInfo tiles = new OpenStreetTileInfo();
		model.setParam(Param.MAP_GUARANTEED_ZOOM_LEVEL, tiles.getGuaranteedMinZoom());
		model.setParam(Param.MAP_MAX_ZOOM, tiles.getMaxZoom());
		return model;
	}

	/** The position table in its scroll pane, as MapViewer.init places it. */
	private static PositionTableView positionTable(JXMapViewer map, MModel model)
	{
		// Placing the table in a scroll pane puts it inside a viewport, as on the screen. The pane
		// itself is not kept.
		final PositionTableView table = new PositionTableView(map);
		table.init(map, model);
		new JScrollPane(table);
		return table;
	}

	@Test
	public void positionRowOffersTheAlarmActions() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableView table = new PositionTableView(map);
		table.init(map, model);
		// A visible frame is needed so that the row's popup menu and the message boxes can
		// actually be shown and then found among the open windows.
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(new JScrollPane(table));
			frame.pack();
			frame.setVisible(true);
		});
		try
		{
			// Switches to position mode and selects the vehicle in one notified change, which
			// makes the controller load its position row.
			model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(vehicle));
			await(() -> "AA0701".equals(table.getValueAt(0, 1)));

			// Each action first shows a message box and then writes to the database; answer()
			// closes the box and returns its text, and only after that are the rows checked.
			rightClickRowAndChoose(table, "Включить индикацию тревог");
			assertEquals("Индикация тревог включена", answer(JOptionPane.OK_OPTION));
			assertEquals("Y", DB.getSQLValueString(null, "select show_alarm from is_dev where is_dev_id = 701"));

			// Clearing asks a yes/no question first, then reports the result. That is two dialogs,
			// answered in the order they appear.
			rightClickRowAndChoose(table, "Снять все тревоги");
			assertEquals("Снять все тревоги?", answer(JOptionPane.YES_OPTION));
			assertEquals("Тревоги отмечены как прочитанные", answer(JOptionPane.OK_OPTION));
			assertEquals("N", DB.getSQLValueString(null, "select isactive from is_alarm where s_resource_id = 1000701"));

			// The alarm is made active again so that the next step can show that switching the
			// indication off also marks the alarm read.
			DB.executeUpdateEx("update is_alarm set isactive = 'Y' where s_resource_id = 1000701", null);
			rightClickRowAndChoose(table, "Выключить индикацию тревог");
			assertEquals("Индикация тревог выключена", answer(JOptionPane.OK_OPTION));
			// A single query joins show_alarm from is_dev with isactive from is_alarm, so one
			// assertion checks both columns as "N N".
			assertEquals("N N", DB.getSQLValueString(null, "select show_alarm || ' ' || (select isactive from is_alarm where s_resource_id = 1000701) from is_dev where is_dev_id = 701"));
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void trackPointsInsideADrawnFieldAreHidden() throws Exception
	{
		// a comb of three teeth as the painter hands it on, in hundredths of a degree east and north of 30, 50
		final int[][] comb = {{0, 0}, {10, 0}, {10, 10}, {8, 10}, {8, 2}, {6, 2}, {6, 10}, {4, 10}, {4, 2}, {2, 2}, {2, 10}, {0, 10}};
		// Each corner becomes latitude 50 + y/100 and longitude 30 + x/100. For example {6, 10}
		// gives 50.10, 30.06. The teeth span x 0–2, 4–6 and 8–10, running from y 2 to 10.
		final List<GeoPosition> outline = new ArrayList<>();
		for (int[] p : comb)
			outline.add(new GeoPosition(50 + p[1] * 0.01, 30 + p[0] * 0.01));
		final AgroField field = new AgroField();
		field.setPoints(outline);
		// fixes in the middle tooth, in the first tooth and between two teeth, stored (UTC) in the season other than today's
		final String day = TimeZone.getDefault().inDaylightTime(new Date()) ? "2026-01-12 " : "2026-07-12 ";
		final String[][] fixes = {{"10:00", "50.05", "30.05"}, {"10:10", "50.09", "30.005"}, {"10:20", "50.05", "30.03"}};
		final List<DrozdWaypoint> points = new ArrayList<>();
		for (String[] fix : fixes)
		{
			// PostGIS takes the point as longitude then latitude, so the second and third fields
			// of each row are swapped here.
			DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, geom) values (900707, '" + day + fix[0] + "', 'SRID=4326;POINT(" + fix[2] + " " + fix[1] + ")')", null);
			// the time the track loader gives it
			points.add(new DrozdWaypoint(Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), new Date(TimeLib.toLocalTime(Timestamp.valueOf(day + fix[0] + ":00").getTime())), 0, 0, 0, false));
		}
		try
		{
			// Object 900707 has no is_obj row. The thread works only from the track it is handed
			// and from the is_d2track rows.
			final Vehicle tractor = new Vehicle(1000707, 900707, 707, "МТЗ", "AA0707", 0, null, 0, null, null);
			// Overriding deleteDone with an empty body lets the thread report its end without a
			// real painter behind it.
			runToItsEnd(new DeletePointsByPolygonThread(new MapFieldPainter(null, null, null, null) {
				public void deleteDone(boolean flag) {}
			}, field, Arrays.asList(new VehicleTrack(tractor, points, Color.RED, 0, null, null)), null, new HashMap<>()));
			// Traced through the comb: 50.05/30.05 lies at x 5, y 5 in the middle tooth, and
			// 50.09/30.005 at x 0.5, y 9 in the first tooth, so both are moved to object 900707 +
			// 10000 = 910707. The fix at 50.05/30.03 sits at x 3, between two teeth, and keeps its
			// object.
			assertEquals("900707 10:20,910707 10:00,910707 10:10", DB.getSQLValueString(null, "select string_agg(is_obj_id || ' ' || to_char(rmc_ftime, 'HH24:MI'), ','"
					+ " order by is_obj_id, rmc_ftime) from is_d2track where is_obj_id in (900707, 910707)"));
		}
		finally
		{
			// Both ids are deleted because the thread has moved some rows to 910707.
			DB.executeUpdateEx("delete from is_d2track where is_obj_id in (900707, 910707)", null);
		}
	}

	/** The Events tab with the track painter whose pointing it follows, as MapViewer.init builds them. */
	private static EventPointTrackTable eventsTable(JXMapViewer map, MModel model)
	{
		final EventPointTrackTable events = new EventPointTrackTable();
		events.init(map, model);
		new TrackPainter().init(map, model);
		return events;
	}

	@Test
	public void pointingAtTheTrackWhereAnEventHappenedSelectsThatEvent() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final EventPointTrackTable events = eventsTable(map, model);
		final JComboBox vehicleCombo = (JComboBox) find(events, c -> c instanceof JComboBox);
		// Only the first vehicle's track is loaded, so the vehicle combo ends up with exactly one
		// item.
		loadTracksOfTheTenth(model, vehicle);
		await(() -> vehicleCombo.getItemCount() == 1);
		// The events are loaded only once the tab is marked open, as the screen's tab listener
		// does, and the first vehicle's two events then fill the table.
		SwingUtilities.invokeAndWait(() -> events.setFlagOpen(true));
		await(() -> events.table.getRowCount() == 2);

		// the ignition (10:15) is first seen at the fix of 10:20, the track's third
		final DrozdWaypoint fix = ((List<VehicleTrack>) model.getParam(Param.TRACK_DATA_TRACKS)).get(0).getWaypoints().get(2);
		// Sets the param the track painter sets when the pointer rests on a track point. The empty
		// rectangle stands in for the point's screen bounds.
		model.setParam(Param.POINTED_POINT_ON_TRACK_EVENT, new WPPusBounds(fix, new Rectangle(), vehicle, null));
		await(() -> events.table.getSelectedRow() == 1);
		assertEquals("Зажигание", events.table.getValueAt(1, 1));
	}

	@Test
	public void untickingShowAllLeavesTheSelectedVehicleInThePositionTable() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableView table = positionTable(map, model);
		// The control view, painter and vehicle list are all wired to the same model, so their
		// listeners take part in the change made when the checkbox is unticked.
		new PositionTableControlView(map).init(map, model);
		new PositionPainter().init(map, model);
		final VehiclesListView list = new VehiclesListView();
		list.init(map, model);
		model.setParam(Param.DISPLAY_MODE, DisplayMode.POSITIONS);
		await(() -> model.getParam(Param.POIS) != null);
		// A group holding two vehicles. Setting it fills the position table with both, because
		// show-all is still ticked at this point.
		final VehicleGroup trucks = new VehicleGroup(1000001, "Грузовые", null);
		trucks.getVehicles().addAll(Arrays.asList(vehicle, second));
		model.setParam(Param.VEHICLE_GROUPS, new TreeSet<VehicleGroup>(Arrays.asList(trucks)));
		await(() -> table.getRowCount() == 2);

		final JTable vehicles = (JTable) find(list, c -> c instanceof JTable);
		SwingUtilities.invokeAndWait(() -> {
			// The list's row order is not assumed: the row showing the first vehicle's name is
			// chosen, and then the first checkbox found in the list is clicked.
			final int row = "МАЗ".equals(vehicles.getValueAt(0, 0)) ? 0 : 1;
			vehicles.setRowSelectionInterval(row, row);
			((JCheckBox) find(list, c -> c instanceof JCheckBox)).doClick();
		});
		// Afterwards only the selected vehicle is left in the position table, and that row is
		// selected.
		await(() -> table.getRowCount() == 1 && "AA0701".equals(table.getValueAt(0, 1)) && table.getSelectedRow() == 0);
	}

	@Test
	public void selectAllOfAFilteredListIsWhatIsApplied() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableView table = positionTable(map, model);
		final VehiclesListView list = new VehiclesListView();
		list.init(map, model);
		model.setParam(Param.DISPLAY_MODE, DisplayMode.POSITIONS);
		final VehicleGroup trucks = new VehicleGroup(1000001, "Грузовые", null);
		// Four vehicles go in, but only three of their names contain the filter text. The name of
		// the second vehicle does not.
		trucks.getVehicles().addAll(Arrays.asList(vehicle, second, silent, stateOnly));
		model.setParam(Param.VEHICLE_GROUPS, new TreeSet<VehicleGroup>(Arrays.asList(trucks)));
		final JTable vehicles = (JTable) find(list, c -> c instanceof JTable);
		await(() -> vehicles.getRowCount() == 4);

		// МАЗ, ГАЗ and КрАЗ of four, then "Выделить все" and the map's "Применить"
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(list, c -> c instanceof JTextField)).setText("АЗ"));
		// Selecting all with a filter active points only the rows the filter shows, which gives
		// the three vehicles awaited below.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(list, c -> c instanceof AbstractButton && "Выделить все".equals(((AbstractButton) c).getText()))).doClick());
		await(() -> ((List<Vehicle>) model.getParam(Param.POINTED_VEHICLES)).size() == 3);
		// the list mirrors the pointed vehicles on the event thread
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {});
		// Does what the map's Apply does: hands the list's selection to the model as the selected
		// vehicles in position mode.
		model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, list.getSelectedVehicles());
		// Both sides are put into TreeSets, so the comparison ignores the order in which the list
		// returns the vehicles.
		assertEquals(new TreeSet<Vehicle>(Arrays.asList(vehicle, silent, stateOnly)), new TreeSet<Vehicle>((List<Vehicle>) model.getParam(Param.SELECTED_VEHICLES)));
		await(() -> table.getRowCount() == 3);
	}

	@Test
	public void aVehicleWithoutAFixIsShownAsNotYetOnLineBesideTheOthers() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableView table = positionTable(map, model);
		final PositionTableControlView control = new PositionTableControlView(map);
		control.init(map, model);
		final JTable controlTable = (JTable) find(control, c -> c instanceof JTable);
		// The four vehicles are two with fixes, one with neither a fix nor a state row, and one
		// with a state row only, so some rows have no last-connection time.
		model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(vehicle, second, silent, stateOnly));
		await(() -> table.getRowCount() == 4 && controlTable.getRowCount() == 4);
		// both tables sorted by "Последняя связь": the vehicle that never connected comes first
		SwingUtilities.invokeAndWait(() -> {
			// Column 4 is the last-connection column. The first toggle sorts it ascending in both
			// tables, which puts the vehicle that never connected at the top.
			table.getRowSorter().toggleSortOrder(4);
			controlTable.getRowSorter().toggleSortOrder(4);
		});
		assertEquals("Не выходил!", table.getValueAt(0, 4));
		assertEquals("Не выходил!", controlTable.getValueAt(0, 4));

		// the Контроль tab colours a cell by looking its time up among the positions: put the
		// vehicle without a fix first, so that the other rows' lookups pass it
		final List<VehiclePosition> positions = new ArrayList<>((Set<VehiclePosition>) model.getParam(Param.POSITION_DATA));
		// Comparing by a boolean sorts false before true, so positions with a null last-update
		// time move to the front. Republishing them in a LinkedHashSet keeps that order.
		positions.sort(Comparator.comparing(p -> p.getLastUpdateTime() != null));
		model.setParam(Param.POSITION_DATA, new LinkedHashSet<VehiclePosition>(positions), true);
		// the vehicle without a fix shows no point time and no stop start, as in the Позиция tab;
		// read on the event thread, where the table takes each refresh of the positions
		final List<String> withoutFix = new ArrayList<>();
		// Preparing the renderer of every cell runs the colour lookup for each row, so any failure
		// caused by a position without a time would show up here before the cells are read.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < controlTable.getRowCount(); row++) {
				for (int column = 0; column < controlTable.getColumnCount(); column++)
					controlTable.prepareRenderer(controlTable.getCellRenderer(row, column), row, column);
				if ("AA0706".equals(controlTable.getValueAt(row, 1)))
					withoutFix.add(controlTable.getValueAt(row, 2).toString() + controlTable.getValueAt(row, 3));
			}
		});
		// Exactly one row carries that plate, and its point-time and stop-start cells together
		// read as two spaces, which means both are blank.
		assertEquals(Arrays.asList("  "), withoutFix);
	}

	@Test
	public void aSortedPositionTableColoursAndSelectsEachVehicleOnItsOwnRow() throws Exception
	{
		// No controller is attached, so the positions below are the only data the table gets, and
		// it does not depend on the database.
		final MModel model = new MModel();
		final PositionTableView table = positionTable(new JXMapKit().getMainMap(), model);
		// the alarmed ЗИЛ connected last, so it is the model's second row and, sorted by name, the view's first
		final Vehicle alarmed = new Vehicle(1000703, 900703, 703, "ЗИЛ", "AA0703", 0, null, 0, null, "SOS");
		final long now = System.currentTimeMillis();
		// The set keeps insertion order, so the model's first row is the first vehicle, connected
		// a minute ago, and its second row is the alarmed one, connected just now.
		model.setParam(Param.POSITION_DATA, new LinkedHashSet<VehiclePosition>(Arrays.asList(position(vehicle, new Date(now - 60000)), position(alarmed, new Date(now)))));
		await(() -> table.getRowCount() == 2);
		final List<Color> backgrounds = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			table.getRowSorter().toggleSortOrder(0);
			// Three columns are sampled, each in both view rows, in the same order as the expected
			// list below.
			for (int column : new int[] {0, 2, 5})
				for (int row = 0; row < 2; row++)
					backgrounds.add(table.prepareRenderer(table.getCellRenderer(row, column), row, column).getBackground());
		});
		final Color red = new Color(255, 0, 0, 100);
		// In every sampled column, view row 0, the alarmed vehicle once sorted, takes the
		// translucent red, and view row 1 keeps the table's own background. Colouring by model row
		// would give the reverse.
		assertEquals(Arrays.asList(red, table.getBackground(), red, table.getBackground(), red, table.getBackground()), backgrounds);

		// Pointing the alarmed vehicle selects view row 0, although it is row 1 in the model.
		model.setParam(Param.POINTED_VEHICLES, Arrays.asList(alarmed));
		await(() -> table.getSelectedRow() == 0);
	}

	@Test
	public void manyVehiclesSomeNeverConnectedAreAllListed() throws Exception
	{
		final MModel model = new MModel();
		final PositionTableView table = positionTable(new JXMapKit().getMainMap(), model);
		// The sort is switched on before the data arrives, so the rows go into a table that is
		// already sorted.
		SwingUtilities.invokeAndWait(() -> table.getRowSorter().toggleSortOrder(0));
		// 68 vehicles in name order: every fourth never connected, the others in the last 100 minutes
		final Set<VehiclePosition> positions = new LinkedHashSet<>();
		final long now = System.currentTimeMillis();
		// Vehicles whose index is a multiple of four get no time, 17 of the 68. The others
		// connected 100 − (7i mod 68) minutes ago: for example i = 1 gives 93 minutes and i = 10
		// gives 98. Every value falls between 33 and 100 minutes.
		for (int i = 0; i < 68; i++)
			positions.add(position(new Vehicle(1000800 + i, 900800 + i, 800 + i, String.format("ТС %02d", i), "AA08" + i, 0, null, 0, null, null),
					i % 4 == 0 ? null : new Date(now - (100 - i * 7 % 68) * 60000L)));
		model.setParam(Param.POSITION_DATA, positions);
		await(() -> table.getRowCount() == 68);
	}

	/** The latest position of a vehicle moving at 40 km/h, fixed and connected at the given time (null: never). */
	private static VehiclePosition position(Vehicle vehicle, Date time)
	{
		// A vehicle that has never connected gets no waypoint at all, not just a null time.
		return new VehiclePosition(vehicle, time == null ? null : new Waypoint(50.4, 30.5), time, time, 40, 0, time, 2, 0, null, (byte) 3);
	}

	@Test
	public void lastPointAndLastConnectionAgreeWithoutAStateRow() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableView table = positionTable(map, model);
		// The summer vehicle has one fix and no state row, so the last-connection cell has to come
		// from the same fix as the last-point cell.
		model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(summer));
		await(() -> "AA0705".equals(table.getValueAt(0, 1)));
		// a summer fix (10:00 UTC): both cells take the offset of its own time, whatever the season today
		assertEquals(table.getValueAt(0, 3).toString(), table.getValueAt(0, 4).toString());
	}

	@Test
	public void eventsOfAVehicleWithoutEventsLeaveNoEventTypes() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final EventPointTrackTable events = eventsTable(map, model);
		final JComboBox vehicleCombo = (JComboBox) find(events, c -> c instanceof JComboBox);
		// The second combo is found by skipping the one already found, because a depth-first
		// search would return the vehicle combo again.
		final JComboBox eventCombo = (JComboBox) find(events, c -> c instanceof JComboBox && c != vehicleCombo);
		loadTracksOfTheTenth(model, vehicle, second);
		await(() -> vehicleCombo.getItemCount() == 2);
		// the Events tab opened, as MapViewer's tab listener opens it
		SwingUtilities.invokeAndWait(() -> events.setFlagOpen(true));

		// The first vehicle brings two events and fills the event-type combo. Switching to the
		// second vehicle, which has no events, has to empty both the table and the type combo, not
		// keep the first vehicle's entries.
		SwingUtilities.invokeAndWait(() -> vehicleCombo.setSelectedItem(vehicle));
		await(() -> events.table.getRowCount() == 2 && eventCombo.getItemCount() == 3);
		SwingUtilities.invokeAndWait(() -> vehicleCombo.setSelectedItem(second));
		await(() -> events.table.getRowCount() == 0 && eventCombo.getItemCount() == 0);
	}

	@Test
	public void trackTablesShowTheTrackAndKeepItWhenSpeedLimitsAreSaved() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final TrackGeneralTableView general = new TrackGeneralTableView();
		general.init(map, model);
		new TrackPainter().init(map, model);
		final TrackPointTrackTable points = new TrackPointTrackTable();
		points.init(map, model);
		// The speed-limit view answers the param set below by opening its window. Saving in that
		// window hands the tracks round to the tables again.
		new SpeedLimitView().init(map, model);
		final JTable pointRows = (JTable) find(points, c -> c instanceof JTable);

		loadTracksOfTheTenth(model, vehicle);
		await(() -> general.getRowCount() > 0 && "AA0701".equals(general.getValueAt(0, 1)) && pointRows.getRowCount() == 3);

		// the vehicle's popup on the track opens its speed limits; saving them hands the same tracks round again
		model.setParam(Param.SHOW_SPEED_LIMIT_TABLE_FOR, vehicle, true);
		await(() -> window("Ограничения скорости - МАЗ AA0701") != null);
		final JFrame limits = (JFrame) window("Ограничения скорости - МАЗ AA0701");
		try
		{
			// invokeLater is used because the save button shows a modal confirmation.
			// invokeAndWait would block until that dialog closed, and the test thread has to
			// answer it first.
			SwingUtilities.invokeLater(() -> button(limits, "Сохранить").doClick());
			assertEquals("Сохранить изменения?", answer(JOptionPane.YES_OPTION));
			// Gives the re-sent tracks time to reach the tables. After that, one track with its
			// three points should still be shown.
			Thread.sleep(1000);
			assertEquals(1, ((List<VehicleTrack>) model.getParam(Param.TRACK_DATA_TRACKS)).size());
			assertEquals(3, pointRows.getRowCount());
		}
		finally
		{
			SwingUtilities.invokeAndWait(limits::dispose);
		}
	}

	@Test
	public void trackIsSavedAsRouteWithAllItsPoints() throws Exception
	{
		// A null panel makes the thread end at its call back to the screen, after the rows are
		// written. Three points give LINESTRING(30 50,30.5 50.25,31 50.5) in longitude-latitude
		// order, along with three point rows.
		runToItsEnd(new SaveDataRouteThread(null, "Маршрут 1", "Киев", "Житомир", 131, track(3)));
		assertEquals("Маршрут 1|Киев|Житомир|131|LINESTRING(30 50,30.5 50.25,31 50.5)|3", DB.getSQLValueString(null,
				"select r.name || '|' || r.is_route_from || '|' || r.is_route_to || '|' || r.range_route || '|' || ST_AsText(r.line) || '|'"
						+ " || (select count(*) from is_route_points p where p.is_route_id = r.is_route_id and p.ad_client_id = r.ad_client_id) from is_route r where r.name = 'Маршрут 1'"));

		// A track of more than 500 points is thinned in the line (every third point left out), not in the points
		runToItsEnd(new SaveDataRouteThread(null, "Маршрут 2", "Киев", "Житомир", 131, track(501)));
		// Leaving out every third of 501 points removes 167 of them, so 334 are left in the line,
		// while all 501 are still written as route points.
		assertEquals("334|501", DB.getSQLValueString(null, "select ST_NPoints(r.line) || '|' || (select count(*) from is_route_points p"
				+ " where p.is_route_id = r.is_route_id) from is_route r where r.name = 'Маршрут 2'"));

		// A track of one point makes no line, so the route row is not written, nor are points for it
		final String orphans = "select count(*) from is_route_points p where not exists (select 1 from is_route r where r.is_route_id = p.is_route_id)";
		final int before = DB.getSQLValueEx(null, orphans);
		runToItsEnd(new SaveDataRouteThread(null, "Маршрут 3", "Киев", "Житомир", 131, track(1)));
		// A one-point track makes no line, so neither a route nor its points are written and the
		// count stays the same.
		assertEquals(before, DB.getSQLValueEx(null, orphans));
	}

	@Test
	public void trackPointIsHiddenFromItsObjectOnly() throws Exception
	{
		// A point at the same time and place under another object, 900702, which must survive the
		// deletion.
		DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, geom) values (900702, '2026-01-10 10:10', 'SRID=4326;POINT(30.51 50.41)')", null);
		try
		{
			// the thread gets the time the track shows: Kiev time (that day's offset) of the stored UTC time
			final long kievOffset = ZoneId.of("Europe/Kiev").getRules().getOffset(Timestamp.valueOf("2026-01-10 10:10:00").toInstant()).getTotalSeconds() * 1000L;
			runToItsEnd(new DeleteThread(null, 900701, new Date(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-10 10:10").getTime() + kievOffset)));
			// Only 900701's 10:10 point is moved to 910701. The 10:00 and 10:20 fixes and object
			// 900702's point stay where they were.
			assertEquals("900701 10:00,900701 10:20,900702 10:10,910701 10:10", DB.getSQLValueString(null, "select string_agg(is_obj_id || ' ' || to_char(rmc_ftime, 'HH24:MI'), ','"
					+ " order by is_obj_id, rmc_ftime) from is_d2track where is_obj_id in (900701, 900702, 910701)"));
		}
		finally
		{
			// The moved fix is returned to 900701 because other tests, which may run after this
			// one, expect three fixes for the vehicle.
			DB.executeUpdateEx("delete from is_d2track where is_obj_id = 900702", null);
			DB.executeUpdateEx("update is_d2track set is_obj_id = 900701 where is_obj_id = 910701", null);
		}
	}

	@Test
	public void supportLetterIsSent() throws Exception
	{
		final JDialog[] dialog = new JDialog[1];
		// The dialog is built on the event thread. Because it is modal, setVisible is queued with
		// invokeLater so that it does not block the test.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new HelpDialog(new JXMapKit(), true));
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		await(() -> dialog[0].isShowing());
		SwingUtilities.invokeAndWait(() -> {
			((JTextArea) find(dialog[0].getContentPane(), c -> c instanceof JTextArea)).setText("  Карта не открывается  ");
			button(dialog[0], "Отправить").doClick();
		});
		assertEquals("Письмо в службу поддержки отослано!", answer(JOptionPane.OK_OPTION));
		// One query checks the stored client, organisation, name, trimmed description and isstate
		// 'Y' of the letter together.
		assertEquals("1000001|1000001|support|Карта не открывается|Y", DB.getSQLValueString(null,
				"select ad_client_id || '|' || ad_org_id || '|' || name || '|' || description || '|' || isstate from is_support where description = 'Карта не открывается'"));
	}

	/** A track of n points heading north-east, as the track loader hands it on. */
	/** The map in track mode loads the given vehicles' tracks of 2026-01-10, as its Apply does. */
	private static void loadTracksOfTheTenth(MModel model, Vehicle... vehicles)
	{
		// Track mode is set first, so that when the load params arrive the controller treats them
		// as a track load.
		model.setParam(Param.DISPLAY_MODE, DisplayMode.TRACKS);
		// Math.random() gives DO_LOAD_TRACKS a new value on each call, so the model sees a change
		// even when the same vehicles are loaded again. The period runs midnight to midnight in
		// the JVM's default time zone.
		model.setParams(true, Arrays.asList(Param.PERIOD_START, Param.PERIOD_END, Param.SELECTED_VEHICLES, Param.DO_LOAD_TRACKS),
				new Date(java.sql.Timestamp.valueOf("2026-01-10 00:00:00").getTime()), new Date(java.sql.Timestamp.valueOf("2026-01-11 00:00:00").getTime()),
				Arrays.asList(vehicles), Math.random());
	}

	private static VehicleTrack track(int n)
	{
		// Point i lies at latitude 50 + 0.25i and longitude 30 + 0.5i. For example, point 2 is at
		// 50.5, 31.
		final List<DrozdWaypoint> points = new ArrayList<>();
		for (int i = 0; i < n; i++)
			points.add(new DrozdWaypoint(50 + i * 0.25, 30 + i * 0.5, new Date(), 40, 20, 8, false));
		// The track belongs to the first vehicle and carries a range of 131, the same value the
		// route test passes.
		return new VehicleTrack(vehicle, points, Color.RED, 131, null, null);
	}

	private static void runToItsEnd(Thread thread) throws InterruptedException
	{
		// The threads here are given a null panel and end by throwing on their call back to it.
		// The empty handler keeps those exceptions out of the test output.
		thread.setUncaughtExceptionHandler((t, e) -> {});
		thread.start();
		// Waits at most 30 seconds. After that the test goes on to its assertions whether or not
		// the thread has finished.
		thread.join(30000);
	}

	private static void rightClickRowAndChoose(JTable table, String item) throws Exception
	{
		// the row drops an alarm action asked while the last one's thread is still ending
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AlarmActiveThread));
		SwingUtilities.invokeAndWait(() -> {
			// A right-button click at pixel 5, 5, which lies on row 0, flagged as a popup trigger.
			// It is passed straight to the table's listeners without going through the event
			// queue.
			final MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3);
			for (MouseListener listener : table.getMouseListeners())
				listener.mouseClicked(click);
		});
		final Component[] menuItem = new Component[1];
		// The popup may open as its own window or in the frame's layers, so every window's root
		// pane is searched for a showing item with the given text.
		await(() -> (menuItem[0] = Arrays.stream(Window.getWindows()).filter(w -> w instanceof RootPaneContainer).map(w -> button((RootPaneContainer) w, item))
				.filter(c -> c != null && c.isShowing()).findFirst().orElse(null)) != null);
		// The item's action shows a modal message, so the click is queued with invokeLater and the
		// message is answered by the caller.
		SwingUtilities.invokeLater(((AbstractButton) menuItem[0])::doClick);
	}

	private static Component find(Container container, Predicate<Component> wanted)
	{
		// Searches depth-first and tests each component before its children. It returns the first
		// match in layout order, or null when nothing matches.
		for (Component c : container.getComponents())
		{
			if (wanted.test(c))
				return c;
			final Component inner = c instanceof Container ? find((Container) c, wanted) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	private static AbstractButton button(RootPaneContainer window, String text)
	{
		// Searching from the root pane also covers the menu bar and the layered pane, not only the
		// content pane. It returns null when no button has the text.
		return (AbstractButton) find(window.getRootPane(), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	private static Window window(String title)
	{
		// Only frames that are showing and have exactly this title count, so a frame that has
		// already been disposed is not found again.
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame && title.equals(((JFrame) w).getTitle())).findFirst().orElse(null);
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// The condition is tested before each 100 ms sleep, so a state that is already true
		// returns at once. After 100 tries, about ten seconds, the test fails.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (done.getAsBoolean())
				return;
		fail("not shown in time");
	}

	/** Answers the next message or question shown, and gives its text. */
	private static String answer(Object option) throws Exception
	{
		final JOptionPane[] pane = new JOptionPane[1];
		// Looks inside every showing dialog's content pane for a JOptionPane, which catches both
		// messages and yes/no questions.
		await(() -> (pane[0] = (JOptionPane) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog)
				.map(w -> find(((JDialog) w).getContentPane(), c -> c instanceof JOptionPane)).filter(c -> c != null).findFirst().orElse(null)) != null);
		// Setting the value on the event thread closes the option pane's dialog and returns that
		// option to the code that showed it.
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(option));
		return String.valueOf(pane[0].getMessage());
	}

	@Test
	public void steppingTheStopLimitKeepsAnOldConnectionRed() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionTableControlView control = new PositionTableControlView(map);
		control.init(map, model);
		final JTable controlTable = (JTable) find(control, c -> c instanceof JTable);
		model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(vehicle));
		await(() -> controlTable.getRowCount() == 1 && "AA0701".equals(controlTable.getValueAt(0, 1)));
		// the spinner's up arrow: 00:05:00 becomes 00:06:00, and a connection of months ago is older than that
		final JSpinner limit = (JSpinner) find(control, c -> c instanceof JSpinner);
		final Color[] background = new Color[1];
		SwingUtilities.invokeAndWait(() -> {
			// Moves the spinner one step up, as its up arrow would, and then renders the
			// last-connection cell in the same event-thread task.
			limit.setValue(limit.getNextValue());
			background[0] = controlTable.prepareRenderer(controlTable.getCellRenderer(0, 4), 0, 4).getBackground();
		});
		// The only fix is from months ago, so it is older than the six-minute limit and the cell
		// is drawn in translucent red.
		assertEquals(new Color(255, 0, 0, 100), background[0]);
	}

	@Test
	public void aClickOnAVehicleBesideAnotherPanelPointsIt() throws Exception
	{
		final JXMapViewer map = new JXMapKit().getMainMap();
		final MModel model = openMap(map);
		final PositionPainter painter = new PositionPainter();
		painter.init(map, model);
		map.setOverlayPainter(painter);
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// The 200-pixel label on the left moves the map away from the frame's origin, so the
			// click only hits if its coordinates are taken in the map's own space.
			final JLabel left = new JLabel("Транспорт");
			left.setPreferredSize(new Dimension(200, 10));
			frame.add(left, BorderLayout.WEST);
			frame.add(map, BorderLayout.CENTER);
			frame.setSize(800, 500);
			frame.setVisible(true);
		});
		try
		{
			// the vehicle as the group list hands it on, with its icon
			final Vehicle withIcon = new Vehicle(1000701, 900701, 701, "МАЗ", "AA0701", 0, null, 0, new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), null);
			model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(withIcon));
			await(() -> model.getParam(Param.POSITION_DATA) != null && ((Set<VehiclePosition>) model.getParam(Param.POSITION_DATA)).size() == 1);
			// the vehicle's last fix in the map, the whole window painted, and a click on the fix
			final GeoPosition fix = ((Set<VehiclePosition>) model.getParam(Param.POSITION_DATA)).iterator().next().getPosition().getPosition();
			SwingUtilities.invokeAndWait(() -> {
				map.setZoom(5);
				map.setCenterPosition(fix);
				frame.getRootPane().paintImmediately(0, 0, frame.getRootPane().getWidth(), frame.getRootPane().getHeight());
				final Point2D point = map.convertGeoPositionToPoint(fix);
				// The fix is converted to a point in the map component's coordinates after zoom
				// and centre are set. The click is then passed straight to the map's listeners.
				final MouseEvent click = new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, (int) point.getX(), (int) point.getY(), 1, false, MouseEvent.BUTTON1);
				for (MouseListener listener : map.getMouseListeners())
					listener.mouseClicked(click);
			});
			assertEquals(Arrays.asList(vehicle), model.getParam(Param.POINTED_VEHICLES));
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void aDeletedSpeedLimitDoesNotOverlapTheOthers() throws Exception
	{
		final SpeedLimitTable limits = new SpeedLimitTable();
		final JFrame frame = new JFrame();
		final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Two limits whose periods overlap by six days. Once the second one is deleted, no overlap
		// should be left.
		limits.setData(Arrays.asList(new VehicleSpeedLimit(1, 0, 60, day.parse("2026-01-01"), day.parse("2026-01-10"), 0, true),
				new VehicleSpeedLimit(2, 0, 90, day.parse("2026-01-05"), day.parse("2026-01-15"), 0, true)));
		SwingUtilities.invokeAndWait(() -> {
			frame.add(limits);
			frame.pack();
			frame.setVisible(true);
		});
		try
		{
			final JTable rows = (JTable) find(limits, c -> c instanceof JTable);
			await(() -> rows.getRowCount() == 2);
			// the second limit deleted, then saved
			SwingUtilities.invokeAndWait(() -> rows.setRowSelectionInterval(1, 1));
			// The delete button asks for confirmation in a modal dialog, so the click is queued
			// with invokeLater and the question is answered from the test thread.
			SwingUtilities.invokeLater(() -> button(frame, "Удалить запись").doClick());
			assertEquals("Удалить выбранные записи?", answer(JOptionPane.YES_OPTION));
			await(() -> rows.getRowCount() == 1);
			final Boolean[] valid = new Boolean[1];
			// verifyData runs on the event thread. The test thread polls the array until a result
			// has been written, then expects it to be true.
			SwingUtilities.invokeLater(() -> valid[0] = limits.verifyData());
			await(() -> valid[0] != null);
			assertEquals(true, valid[0]);
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
