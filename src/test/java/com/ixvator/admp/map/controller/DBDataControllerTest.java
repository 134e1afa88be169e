/*
 * Runs the map's model and DBDataController against a live database that holds one tracked
 * vehicle's track fixes, cell fixes, stops, refuelments, a speed limit, a state row and an alarm,
 * then checks what the controller writes into the model. Each test sets model parameters and then
 * polls with await until an output parameter is filled, since results are not present when the
 * setter returns. The seed rows are inserted once for the class and deleted once after it. Tests
 * that add their own rows (extra objects, new fields) remove them in finally blocks, and every
 * test gets a fresh model and controller.
 */
package com.ixvator.admp.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.compiere.util.DB;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.MapControlProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.MModel.DisplayMode;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleGSM;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.data.VehicleRefuelment;
import com.ixvator.admp.map.data.VehicleStop;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.util.TimeLib;
import com.ixvator.geo.OpenStreetTileInfo;

import host.Launcher;

/** The map's model and controller as MapViewer.init builds them, on rows of one tracked vehicle. */
public class DBDataControllerTest
{
	/**
	 * The vehicle every seed row points at: its first three numbers equal the s_resource_id,
	 * is_obj_id and is_dev_id used in the inserts, so changing one of them means changing the rows
	 * too.
	 */
	private static final Vehicle vehicle = new Vehicle(1000911, 900911, 911, "DAF", "AA0911", 0, null, 0, null, null);
	private MModel model;
	private DBDataController controller;

	@BeforeClass
	public static void rows() throws Exception
	{
		Launcher.connect();
		// times UTC: moving 10:10-10:20, standing from 10:30 to 10:50 and refuelled there; two fixes by the same cell
		DB.executeUpdateEx("insert into is_dev (is_dev_id) values (911)", null);
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900911, 911, 1000911)", null);
		// Speeds 0, 40, 60, 0 make the 10:20 fix the last moving one, and the 10:30 fix the last
		// position; the positions test asserts both.
		DB.executeUpdateEx("insert into is_d2track (is_obj_id, rmc_ftime, rmc_vel, rmc_course, gps_level, gsm_level, geom) values"
				+ " (900911, '2026-01-10 10:00', 0, 0, 9, 20, 'SRID=4326;POINT(30.50 50.40)'), (900911, '2026-01-10 10:10', 40, 45, 9, 20, 'SRID=4326;POINT(30.51 50.41)'),"
				+ " (900911, '2026-01-10 10:20', 60, 45, 9, 20, 'SRID=4326;POINT(30.52 50.42)'), (900911, '2026-01-10 10:30', 0, 45, 9, 20, 'SRID=4326;POINT(30.53 50.43)')", null);
		// Two fixes with equal lac, mccmnc and cellid one minute apart, from which the tracks test
		// expects a single VehicleGSM.
		DB.executeUpdateEx("insert into is_d2gsm (is_obj_id, evt_ftime, lac, mccmnc, cellid, csq, precision_range, geom) values"
				+ " (900911, '2026-01-10 10:05', 1, 25501, 7, 20, 500, 'SRID=4326;POINT(30.505 50.405)'), (900911, '2026-01-10 10:06', 1, 25501, 7, 18, 500, 'SRID=4326;POINT(30.505 50.405)')", null);
		DB.executeUpdateEx("insert into is_stop_fuel_report (is_stop_id, is_obj_id, start_time, end_time, updated, geom, distance, max_speed, address) values"
				+ " (900911, 900911, '2026-01-10 10:30', '2026-01-10 10:50', '2026-01-10 10:55', 'SRID=4326;POINT(30.53 50.43)', 4.2, 60, 'Kyiv'),"
				// two days later: standing 12:00-12:30, then 30 km to a stop from 13:00 to 13:30
				+ " (900912, 900911, '2026-01-12 12:00', '2026-01-12 12:30', '2026-01-12 12:30', 'SRID=4326;POINT(30.53 50.43)', 0, 0, 'Kyiv'),"
				+ " (900913, 900911, '2026-01-12 13:00', '2026-01-12 13:30', '2026-01-12 13:30', 'SRID=4326;POINT(30.90 50.40)', 30, 90, 'Brovary')", null);
		// The second row ends before it starts; with three activities expected (a stop, a
		// refuelment and a movement) and a first refuelment of 50, the test expects only the 50
		// row to show.
		DB.executeUpdateEx("insert into is_fuel_report (is_obj_id, is_stop_id, fuel_start_time, fuel_end_time, fuel_change) values"
				+ " (900911, 900911, '2026-01-10 10:35', '2026-01-10 10:40', 50), (900911, 900911, '2026-01-10 10:45', '2026-01-10 10:44', 9)", null);
		// The validity window covers the first day's track, which the tracks test reads back as a
		// speed maximum of 50.
		DB.executeUpdateEx("insert into is_speedcontrol (is_speedcontrol_id, ad_client_id, ad_org_id, s_resource_id, speedmin, speedmax, validfrom, validto) values"
				+ " (900911, 1000001, 1000001, 1000911, 5, 50, '2026-01-09', '2026-01-12')", null);
		// Gives the battery value 3 and the 120 litres that the positions test asserts.
		DB.executeUpdateEx("insert into is_d2state (is_obj_id, updated, state_power, battery, fuel_liters) values (900911, '2026-01-10 10:31', 1, 3, 120)", null);
		DB.executeUpdateEx("insert into is_alarm (ad_client_id, s_resource_id, name, evt_format, evt_ftime) values (1000001, 1000911, 'Button', 'SOS', '2026-01-10 10:25')", null);
	}

	@AfterClass
	public static void dropRows() throws Exception
	{
		// Each delete uses the same id as its insert, so leftover rows from other data are
		// untouched.
		for (String delete : new String[] {"is_dev where is_dev_id = 911", "is_obj where is_obj_id = 900911", "is_d2track where is_obj_id = 900911",
				"is_d2gsm where is_obj_id = 900911", "is_stop_fuel_report where is_obj_id = 900911", "is_fuel_report where is_obj_id = 900911",
				"is_speedcontrol where s_resource_id = 1000911", "is_d2state where is_obj_id = 900911", "is_alarm where s_resource_id = 1000911"})
			DB.executeUpdateEx("delete from " + delete, null);
	}

	@Before
	public void openMap()
	{
		model = new MModel();
		controller = new DBDataController();
		controller.init(model);
		// the map MapViewer.initMap hands the model: its viewport and its tile provider's zooms
		model.setMapControlProvider(new MapControlProvider() {
			public void setZoom(int zoom) {}
			public void setCenterPosition(GeoPosition position) {}
			public Rectangle2D getViewportBounds() { return new Rectangle(0, 0, 800, 600); }
			public void setLocation(int zoom, GeoPosition geopos) {}
		});
		final OpenStreetTileInfo tiles = new OpenStreetTileInfo();
		// The zoom bounds come from the same tile source the map uses, so fitting the viewport
		// stays within real tile levels.
		model.setParam(Param.MAP_GUARANTEED_ZOOM_LEVEL, tiles.getGuaranteedMinZoom());
		model.setParam(Param.MAP_MAX_ZOOM, tiles.getMaxZoom());
	}

	@After
	public void closeMap()
	{
		// Pairs with init in openMap so that no controller outlives its test.
		controller.destroy(model);
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 100 checks with a 100 ms sleep after each failed one, about ten seconds in all;
		// the first check runs at once and none sleeps after a success.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			if (done.getAsBoolean())
				return;
		fail("the model was not filled");
	}

	@Test
	public void positionsOfTheSelectedVehiclesReachTheModel() throws Exception
	{
		// The keys list pairs with the values after it by position, so display mode and selection
		// are set in a single call.
		model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS, Arrays.asList(vehicle));
		await(() -> model.getParam(Param.POSITION_DATA) != null);

		// One vehicle is selected, so the set's first element is its position.
		final VehiclePosition position = ((Set<VehiclePosition>) model.getParam(Param.POSITION_DATA)).iterator().next();
		// WKT puts longitude first, so POINT(30.53 50.43) reads back as GeoPosition(50.43, 30.53).
		assertEquals(new GeoPosition(50.43, 30.53), position.getPosition().getPosition());
		// Expects the 10:20 fix, the last one with a nonzero speed, rather than the later 10:30
		// fix with speed 0.
		assertEquals(TimeLib.toLocalTime(java.sql.Timestamp.valueOf("2026-01-10 10:20:00").getTime()), position.getLastMovementPointDate().getTime());
		assertEquals(3, position.getBattery_power());
		assertEquals(120, position.getGet_fuel_liters());
		assertEquals("SOS", position.getVehicle().getEvt_format());
	}

	@Test
	public void positionsOfTwoVehiclesThatSentNothingYetBothReachTheModel() throws Exception
	{
		// These objects have no track, state or alarm rows at all.
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900912, 912, 1000912), (900913, 913, 1000913)", null);
		try
		{
			model.setParams(true, Arrays.asList(Param.DISPLAY_MODE, Param.SELECTED_VEHICLES), DisplayMode.POSITIONS,
					Arrays.asList(new Vehicle(1000912, 900912, 912, "ГАЗ", "AA0912", 0, null, 0, null, null), new Vehicle(1000913, 900913, 913, "ЗИЛ", "AA0913", 0, null, 0, null, null)));
			await(() -> model.getParam(Param.POSITION_DATA) != null);
			// Both must appear even though neither has sent anything.
			assertEquals(2, ((Set<VehiclePosition>) model.getParam(Param.POSITION_DATA)).size());
		}
		finally
		{
			DB.executeUpdateEx("delete from is_obj where is_obj_id in (900912, 900913)", null);
		}
	}

	/** Loads the vehicle's tracks from the start of one day to the start of another, as the map's period does. */
	private void loadTracks(String from, String to) throws InterruptedException
	{
		model.setParam(Param.DISPLAY_MODE, DisplayMode.TRACKS);
		// Math.random gives DO_LOAD_TRACKS a new value on each call, so consecutive loads never
		// pass an equal value.
		model.setParams(true, Arrays.asList(Param.PERIOD_START, Param.PERIOD_END, Param.SELECTED_VEHICLES, Param.DO_LOAD_TRACKS),
				new Date(java.sql.Timestamp.valueOf(from + " 00:00:00").getTime()), new Date(java.sql.Timestamp.valueOf(to + " 00:00:00").getTime()),
				Arrays.asList(vehicle), Math.random());
		// Only TRACK_DATA_GSM is awaited; callers read tracks and activities right after without
		// their own wait.
		await(() -> model.getParam(Param.TRACK_DATA_GSM) != null);
	}

	@Test
	public void tracksOfAPeriodReachTheModelWithStopsRefuelmentsCellsAndSpeedLimits() throws Exception
	{
		// One day's period leaves out the stops two days later.
		loadTracks("2026-01-10", "2026-01-11");

		final List<VehicleTrack> tracks = (List<VehicleTrack>) model.getParam(Param.TRACK_DATA_TRACKS);
		assertEquals(1, tracks.size());
		final VehicleTrack track = tracks.get(0);
		// Six waypoints of which two are previews leaves four, one per track fix.
		assertEquals(6, track.getWaypoints().size());
		assertEquals(2, track.getWaypoints().stream().filter(DrozdWaypoint::isPreview).count());
		// Each of the three hops moves 0.01 degree north (about 1.11 km) and 0.01 degree east
		// (about 0.71 km at this latitude), about 1.32 km, so about 3.96 km in all.
		assertEquals(3.96, track.getTrackLength(), 0.01);
		assertEquals(50, track.getSpeedLimits().get(0).getSpeedMax());

		final List<VehicleActivity> activities = ((Map<Vehicle, List<VehicleActivity>>) model.getParam(Param.TRACK_DATA_ACTIVITIES)).get(vehicle);
		assertEquals(3, activities.size());
		assertEquals("Kyiv", ((VehicleStop) activities.stream().filter(a -> a instanceof VehicleStop).findFirst().get()).getAddress());
		assertEquals(50, ((VehicleRefuelment) activities.stream().filter(a -> a instanceof VehicleRefuelment).findFirst().get()).getFuelChange());
		assertTrue(activities.stream().anyMatch(a -> a instanceof VehicleMovement));

		assertEquals(1, ((List<VehicleGSM>) model.getParam(Param.TRACK_DATA_GSM)).size());
	}

	@Test
	public void theMovementBetweenTwoStopsRunsFromTheFirstStopsFinishToTheNextStopsStart() throws Exception
	{
		loadTracks("2026-01-12", "2026-01-13");

		final List<VehicleActivity> activities = ((Map<Vehicle, List<VehicleActivity>>) model.getParam(Param.TRACK_DATA_ACTIVITIES)).get(vehicle);
		// Indexes 0 and 1 are taken as the first and second stop, so this relies on activities
		// coming in time order.
		final List<VehicleActivity> stops = activities.stream().filter(a -> a instanceof VehicleStop).collect(Collectors.toList());
		// Picks the movement that starts before the second stop does, that is, the one between the
		// two stops.
		final VehicleMovement movement = (VehicleMovement) activities.stream()
				.filter(a -> a instanceof VehicleMovement && a.getStart().before(stops.get(1).getStart())).findFirst().get();
		assertEquals(stops.get(0).getFinish(), movement.getStart());
		assertEquals(stops.get(1).getStart(), movement.getFinish());
		// 30 km between 12:30 and 13:00 is half an hour, so 30 / 0.5 = 60.
		assertEquals(60, movement.getAvgVelocity(), 0);
	}

	@Test
	public void aNewFieldIsMadeAsAResourceAndReloaded() throws Exception
	{
		// The save is started only once the controller has loaded POIS.
		await(() -> model.getParam(Param.POIS) != null);
		final AgroField field = new AgroField(0, "Field 911", 0, 0, true,
				Arrays.asList(new GeoPosition(50.40, 30.50), new GeoPosition(50.41, 30.50), new GeoPosition(50.41, 30.52)), Color.ORANGE);
		model.setParam(Param.SAVE_AGRO_FIELDS, field);
		// The save gives this same object a positive area, so the test polls the field it passed
		// in.
		await(() -> field.getArea() > 0);
		try
		{
			// The new field's id must exist as a resource flagged as an agro field, with a product
			// and the 'Поле' resource type.
			assertEquals(1, DB.getSQLValueEx(null, "select count(*) from m_product p join s_resource r using (s_resource_id) join s_resourcetype t using (s_resourcetype_id)"
					+ " where r.s_resource_id = ? and r.isagrofield = 'Y' and t.name = 'Поле'", (int) field.getId()));
			model.setParam(Param.UDPATE_AGRO_FIELDS, true);
			// The reload must give a new object with the same id and area and four points for the
			// three drawn corners.
			await(() -> ((List<AgroField>) model.getParam(Param.AGRO_FIELDS)).stream().anyMatch(f -> f != field && f.getId() == field.getId()
					&& f.getArea() == field.getArea() && f.getPoints().size() == 4));
		}
		finally
		{
			for (String delete : new String[] {"is_field", "m_product", "s_resource"})
				DB.executeUpdateEx("delete from " + delete + " where s_resource_id = ?", new Object[] {(int) field.getId()}, null);
			// The resource type is removed by name because the save creates it.
			DB.executeUpdateEx("delete from s_resourcetype where name = 'Поле'", null);
		}
	}

	@Test
	public void aNewFieldWithoutANameIsNamedByTheResourceIdThatTheSequenceHandsOut() throws Exception
	{
		await(() -> model.getParam(Param.POIS) != null);
		// Read before saving, so the value the save draws can be predicted.
		final int next = DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'S_Resource'");
		final AgroField field = new AgroField(0, "", 0, 0, true,
				Arrays.asList(new GeoPosition(50.40, 30.50), new GeoPosition(50.41, 30.50), new GeoPosition(50.41, 30.52)), Color.ORANGE);
		model.setParam(Param.SAVE_AGRO_FIELDS, field);
		await(() -> field.getArea() > 0);
		try
		{
			// With an empty name the drawn sequence value becomes the field's id and its resource
			// name, and the sequence moves on by exactly one.
			assertEquals(next, field.getId());
			assertEquals(String.valueOf(next), DB.getSQLValueString(null, "select name from s_resource where s_resource_id = ?", next));
			assertEquals(next + 1, DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'S_Resource'"));
		}
		finally
		{
			for (String delete : new String[] {"is_field", "m_product", "s_resource"})
				DB.executeUpdateEx("delete from " + delete + " where s_resource_id = ?", new Object[] {(int) field.getId()}, null);
			DB.executeUpdateEx("delete from s_resourcetype where name = 'Поле'", null);
		}
	}
}
