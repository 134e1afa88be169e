/*
 * Runs the InsertGeozones process against routes with fixed ids and checks which
 * is_transportation_zone rows it creates. The process's transportation is the one made in this
 * session. After discard sequences, the run must throw SQLException and create no zones. Each test
 * deletes from four tables by is_route_id in finally, child tables first.
 */
package org.ua.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.compiere.util.DB;
import org.junit.Test;

import host.Launcher;

public class InsertGeozonesTest
{
	@Test
	public void theActiveStopsOfTheRouteOfTheTransportationJustMadeBecomeItsZones() throws Exception
	{
		// There is no class setup, so each test connects itself.
		Launcher.connect();
		DB.executeUpdateEx("insert into is_route (is_route_id, ad_client_id, ad_org_id, name) values (900941, 1000001, 1000001, 'Kyiv - Lviv')", null);
		// Three stops are inserted, and the third one is inactive.
		DB.executeUpdateEx("insert into is_stops_route (ad_client_id, ad_org_id, is_route_id, is_poi_pol_id, start_route, end_route, isactive,"
				+ " is_statuslist_tz, is_statuslist_tc, is_statuslist1_tz, is_statuslist1_tc, is_timeofzone, is_stopsrouteline) values"
				+ " (1000001, 1000001, 900941, 900941, 'Y', 'N', 'Y', '1', '2', '2', '0', 12, 1), (1000001, 1000001, 900941, 900942, 'N', 'Y', 'Y', '3', '3', '4', '2', 6, 2),"
				+ " (1000001, 1000001, 900941, 900943, 'N', 'N', 'N', '3', '3', '4', '2', 6, 3)", null);
		try
		{
			// the transportation is made in this session (its key from is_tranportation_seq), then the process runs
			DB.executeUpdateEx("insert into is_tranportation (ad_client_id, ad_org_id, is_route_id) values (1000001, 1000001, 900941)", null);
			new InsertGeozones().doIt();
			// Only the two active stops, 900941 and 900942, may become zones.
			assertEquals(2, DB.getSQLValueEx(null, "select count(*) from is_transportation_zone z join is_tranportation t using (is_tranportation_id)"
					+ " where t.is_route_id = 900941 and z.is_poi_pol_id in (900941, 900942)"));
			// The second stop's flags, statuses, time of zone and line number must all be copied
			// into its zone.
			assertEquals(1, DB.getSQLValueEx(null, "select count(*) from is_transportation_zone where is_route_id = 900941 and start_route = 'N' and end_route = 'Y'"
					+ " and is_statuslist_tz = '3' and is_statuslist1_tz = '4' and is_statuslist1_tc = '2' and is_timeofzone = 6 and is_stopsrouteline = 2"));
		}
		finally
		{
			for (String table : new String[] {"is_transportation_zone", "is_tranportation", "is_stops_route", "is_route"})
				DB.executeUpdateEx("delete from " + table + " where is_route_id = 900941", null);
		}
	}

	@Test
	public void runWithoutATransportationMadeInThisSessionFails() throws Exception
	{
		Launcher.connect();
		DB.executeUpdateEx("insert into is_route (is_route_id, ad_client_id, ad_org_id, name) values (900951, 1000001, 1000001, 'Kyiv - Odesa')", null);
		DB.executeUpdateEx("insert into is_stops_route (ad_client_id, ad_org_id, is_route_id, is_poi_pol_id, isactive) values (1000001, 1000001, 900951, 900951, 'Y')", null);
		try
		{
			DB.executeUpdateEx("insert into is_tranportation (ad_client_id, ad_org_id, is_route_id) values (1000001, 1000001, 900951)", null);
			// the session forgets the key it made, as a session that made none
			DB.executeUpdateEx("discard sequences", null);
			new InsertGeozones().doIt();
			// fail throws AssertionError rather than SQLException, so it escapes the catch and
			// fails the test.
			fail("the process reported success without its transportation");
		}
		catch (SQLException e)
		{
			// The failing run must leave no zone rows for the route.
			assertEquals(0, DB.getSQLValueEx(null, "select count(*) from is_transportation_zone where is_route_id = 900951"));
		}
		finally
		{
			for (String table : new String[] {"is_transportation_zone", "is_tranportation", "is_stops_route", "is_route"})
				DB.executeUpdateEx("delete from " + table + " where is_route_id = 900951", null);
		}
	}
}
