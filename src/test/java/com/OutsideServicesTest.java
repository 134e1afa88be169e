/*
 * Checks two services against the connected database after Launcher.useReplacement: reverse
 * geocoding of a WKT point, and the flow a flowmeter counted over a period.
 */
package com;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.util.DB;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

public class OutsideServicesTest {

	@BeforeClass
	public static void pointAtReplacement() throws Exception {
		Launcher.connect();
		Launcher.useReplacement();
	}

	@Test
	public void reverseGeocodingGivesTheNearestPlace() {
		assertEquals("Макаров, Киевская область, Украина", new URLLoader().Loader("POINT(29.801739 50.507584)"));
	}

	@Test
	public void flowIsTheDifferenceOverACounterDrop() throws Exception {
		final int device = 900001;
		DB.executeUpdateEx("delete from public.is_flowmeter where is_dev_id=?", new Object[] {device}, null);
		final String insert = "insert into public.is_flowmeter (is_dev_id, reading_time, reading) values (?,?,?)";
		// The last reading falls on the next day, outside the period. Within the period the
		// counter rises from 90.25 to 95.5 and then drops to 3, so the expected 8.25 is 5.25 plus
		// the 3 counted after the drop.
		final Object[][] readings = {{"2026-03-01 08:00:00", "90.25"}, {"2026-03-01 09:00:00", "95.5"}, {"2026-03-01 10:00:00", "3"},
				{"2026-03-02 08:00:00", "500"}};
		for (Object[] r : readings)
			DB.executeUpdateEx(insert, new Object[] {device, Timestamp.valueOf((String) r[0]), new BigDecimal((String) r[1])}, null);
		try {
			assertEquals("8.25", new Flow().getFlow(device, "2026-03-01 00:00:00", "2026-03-01 23:59:59"));
		} finally {
			DB.executeUpdateEx("delete from public.is_flowmeter where is_dev_id=?", new Object[] {device}, null);
		}
	}
}
