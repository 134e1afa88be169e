/*
 * Drives ThreadSaveNewRoute and ThreadUpdateRoute against the database. The tests only construct
 * them, then poll with RequestRows.waitFor until the rows they write appear. RequestRows.insert
 * runs before every test and RequestRows.remove once after the class. The key of a new request is
 * read beforehand from the is_tranportation row of adempiere.ad_sequence.
 */
package com.ixvator.admp.addroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.routetask.RequestRows;
import com.ixvator.admp.util.DBProvider;

import host.Launcher;

public class RequestThreadsTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Launcher.connect();
	}

	@Before
	public void rows() throws Exception
	{
		RequestRows.insert();
	}

	/**
	 * True when any route in the list carries the given transportation id.
	 */
	static boolean listed(List<Route> list, long id)
	{
		for (Route r : list)
			if (r.getIs_tranportation_id() == id)
				return true;
		return false;
	}

	@AfterClass
	public static void removeRows() throws Exception
	{
		RequestRows.remove();
	}

	@Test
	public void newRequestIsSavedWithTheZonesOfItsRoute() throws Exception
	{
		final int id = DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'is_tranportation'");
		// Going by the assertions below, 7700301 is stored as c_bpartner_id and 7700102 as
		// s_resource_id, and the zones come from the stops of route 7700000.
		new ThreadSaveNewRoute(7700301, 7700000, 7700102, Timestamp.valueOf("2026-12-18 06:00:00"), Timestamp.valueOf("2026-12-18 18:00:00"));
		RequestRows.waitFor(() -> DB.getSQLValueEx(null, "select count(*) from adempiere.is_transportation_zone where is_tranportation_id = ?", id) == 2);

		assertEquals("7700102 7700301 2026-12-18 06:00:00 2026-12-18 18:00:00 " + id, DB.getSQLValueStringEx(null,
				"select s_resource_id || ' ' || c_bpartner_id || ' ' || is_time_loading || ' ' || is_datefree_tc || ' ' || documentno from adempiere.is_tranportation where is_tranportation_id = ?", id));
		// Ordered by is_stopsrouteline, the first zone has start_route Y and the second has N.
		assertEquals("YN", DB.getSQLValueStringEx(null, "select string_agg(start_route, '' order by is_stopsrouteline) from adempiere.is_transportation_zone where is_tranportation_id = ?", id));
		// The save took the key read above and moved the sequence on by exactly one.
		assertEquals(id + 1, DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'is_tranportation'"));
		assertTrue(listed(DBProvider.getRouteTask(), id));
	}

	@Test
	public void twoRequestsSavedTogetherTakeTwoKeys() throws Exception
	{
		final int id = DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'is_tranportation'");
		// another save holds the sequence row while both start
		final Trx other = Trx.get(Trx.createTrxName("other"), true);
		// The for update lock makes both saves wait on the sequence row until other commits. With
		// the key read as N, they must end with keys N and N+1, two requests and four zones,
		// rather than a shared key.
		DB.getSQLValueEx(other.getTrxName(), "select currentnext from adempiere.ad_sequence where name = 'is_tranportation' for update");
		new ThreadSaveNewRoute(7700301, 7700000, 7700102, Timestamp.valueOf("2026-12-18 06:00:00"), Timestamp.valueOf("2026-12-18 18:00:00"));
		new ThreadSaveNewRoute(7700301, 7700000, 7700102, Timestamp.valueOf("2026-12-18 06:00:00"), Timestamp.valueOf("2026-12-18 18:00:00"));
		Thread.sleep(500);
		other.commit();
		other.close();
		RequestRows.waitFor(() -> DB.getSQLValueEx(null, "select count(*) from adempiere.is_transportation_zone where is_tranportation_id in (?, ?)", id, id + 1) == 4);
		assertEquals(2, DB.getSQLValueEx(null, "select count(*) from adempiere.is_tranportation where is_tranportation_id in (?, ?)", id, id + 1));
	}

	@Test
	public void stopsWithoutStatusesGiveZonesWithoutStatuses() throws Exception
	{
		// With all four status columns of route 7700000's stops cleared, both zones copied from
		// those stops must have the columns null as well.
		DB.executeUpdateEx("update adempiere.is_stops_route set is_statuslist_tz = null, is_statuslist_tc = null, is_statuslist1_tz = null, is_statuslist1_tc = null where is_route_id = 7700000", null);
		final int id = DB.getSQLValueEx(null, "select currentnext from adempiere.ad_sequence where name = 'is_tranportation'");
		new ThreadSaveNewRoute(7700301, 7700000, 7700102, Timestamp.valueOf("2026-12-18 06:00:00"), Timestamp.valueOf("2026-12-18 18:00:00"));
		RequestRows.waitFor(() -> DB.getSQLValueEx(null, "select count(*) from adempiere.is_transportation_zone where is_tranportation_id = ?", id) == 2);

		assertEquals(2, DB.getSQLValueEx(null, "select count(*) from adempiere.is_transportation_zone where is_tranportation_id = ? and is_statuslist_tz is null"
				+ " and is_statuslist_tc is null and is_statuslist1_tz is null and is_statuslist1_tc is null", id));
	}

	@Test
	public void updatedRequestIsDoneWithItsNewTimes() throws Exception
	{
		// After the update, processed must be Y, is_plane_loading must hold the first time and
		// is_datefree_tc the second, and getRouteTaskDone must list the request.
		new ThreadUpdateRoute(7709001, Timestamp.valueOf("2026-12-17 07:00:00"), Timestamp.valueOf("2026-12-17 16:00:00"), false, true);
		RequestRows.waitFor(() -> "Y 2026-12-17 07:00:00 2026-12-17 16:00:00".equals(DB.getSQLValueStringEx(null,
				"select processed || ' ' || is_plane_loading || ' ' || is_datefree_tc from adempiere.is_tranportation where is_tranportation_id = 7709001")));
		assertTrue(listed(DBProvider.getRouteTaskDone(), 7709001));
	}
}
