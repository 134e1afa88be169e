/*
 * Calls the static save helpers for speed limits and POIs directly against the database and checks
 * each step by counting rows or by reading the POIs back through DBProvider.getPOIs. Each test
 * walks its objects through insert, update and delete in that order, since the later steps need
 * the id the insert assigned. The tests remove their rows through their own delete steps; there is
 * no teardown.
 */
package com.ixvator.admp.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.compiere.util.DB;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.AbstractPOI;
import com.ixvator.admp.map.data.PolygonPOI;
import com.ixvator.admp.map.data.SinglePointPOI;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.util.DBProvider;

import host.Launcher;

/** The saves the map's speed-limit table and POI painter start. */
public class SaveHelpersTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Launcher.connect();
	}

	private static int count(String where) throws Exception
	{
		// The argument is appended after "from", so it carries the table name and an optional
		// where clause.
		return DB.getSQLValueEx(null, "select count(*) from " + where);
	}

	@Test
	public void speedLimitsAreInsertedUpdatedAndDeletedAndEmptyOnesDropped() throws Exception
	{
		final Vehicle vehicle = new Vehicle(1000921, 900921, 921, "MAN", "AA0921", 0, null, 0, null, null);
		// The two instants are 86,400,000 ms apart, one day.
		final Date from = new Date(1768000000000L), to = new Date(1768086400000L);
		// A 10 to 60 limit, an all-zero limit and one whose bounds are both 5 with equal from and
		// to; the save keeps only the first and removes the other two from this list.
		final List<VehicleSpeedLimit> limits = new ArrayList<>(Arrays.asList(new VehicleSpeedLimit(0, 10, 60, from, to, 1, true),
				new VehicleSpeedLimit(0, 0, 0, from, to, 1, true), new VehicleSpeedLimit(0, 5, 5, from, from, 1, true)));
		SpeedLimitSaveHelper.save(vehicle, limits);
		assertEquals(1, limits.size());
		final VehicleSpeedLimit limit = limits.get(0);
		// The insert writes the new id back into the object.
		assertTrue(limit.getId() > 0);
		assertEquals(1, count("is_speedcontrol where s_resource_id = 1000921 and speedmax = 60 and isactive = 'Y' and ad_org_id = 1000001"));

		limit.setSpeedMax(80);
		limit.setActive(false);
		// The dirty flag is set with the changes so that this save writes them.
		limit.setDirty(true);
		SpeedLimitSaveHelper.save(vehicle, limits);
		assertEquals(1, count("is_speedcontrol where is_speedcontrol_id = " + limit.getId() + " and speedmax = 80 and isactive = 'N'"));

		limit.setDeleted(true);
		// A deleted limit leaves both the list and the table.
		SpeedLimitSaveHelper.save(vehicle, limits);
		assertEquals(0, limits.size());
		assertEquals(0, count("is_speedcontrol where s_resource_id = 1000921"));
	}

	@Test
	public void pointAndPolygonPOIsAreInsertedUpdatedAndDeleted() throws Exception
	{
		final SinglePointPOI point = new SinglePointPOI(0, "Depot", "gate", new GeoPosition(50.45, 30.52), Color.BLUE);
		final PolygonPOI polygon = new PolygonPOI(0, "Yard", "north", new ArrayList<>(Arrays.asList(new GeoPosition(50.40, 30.50),
				new GeoPosition(50.41, 30.50), new GeoPosition(50.41, 30.52))), Color.RED);
		SinglePointPOIHelper.savePOI(point);
		PolygonPOIHelper.savePOI(polygon);
		// Both inserts write the new ids back into the objects.
		assertTrue(point.getId() > 0 && polygon.getId() > 0);
		assertEquals(2, found(point, polygon));

		point.setName("Depot 2");
		point.setPoint(new GeoPosition(50.46, 30.53));
		polygon.setColor(Color.GREEN);
		SinglePointPOIHelper.savePOI(point);
		PolygonPOIHelper.savePOI(polygon);
		assertEquals(2, found(point, polygon));

		// delete only marks the objects; the following savePOI calls remove their rows.
		point.delete();
		polygon.delete();
		SinglePointPOIHelper.savePOI(point);
		PolygonPOIHelper.savePOI(polygon);
		assertEquals(0, found(point, polygon));
	}

	/** How many of the two the map reads back as they are. */
	private static int found(SinglePointPOI point, PolygonPOI polygon)
	{
		// A point counts only if its name and position match; a polygon counts if its colour
		// matches and it reads back with four points for its three corners.
		final Set<AbstractPOI> pois = DBProvider.getPOIs();
		int found = 0;
		for (AbstractPOI poi : pois)
			if (poi.getId() == point.getId() && poi instanceof SinglePointPOI && poi.getName().equals(point.getName())
					&& ((SinglePointPOI) poi).getPoint().equals(point.getPoint()))
				found++;
			else if (poi.getId() == polygon.getId() && poi instanceof PolygonPOI && poi.getColor().equals(polygon.getColor())
					&& ((PolygonPOI) poi).getPoints().size() == 4)
				found++;
		return found;
	}
}
