/*
 * Checks DBProvider's reads against a live database after Launcher.connect has set the login
 * context. Each test inserts its own rows with fixed ids, reads them back through DBProvider, and
 * deletes them in a finally block so a failed assertion leaves no rows behind. The tests cover SQL
 * resources filled from the context, vehicle groups, alarms, device events with time conversion,
 * job types, and zipped attachments read through DecoderJXML.
 */
package com.ixvator.admp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.compiere.util.DB;

import org.junit.BeforeClass;
import org.junit.Test;

import com.DecoderJXML;
import com.ixvator.admp.map.data.Alarm;
import com.ixvator.admp.map.data.DrozdEvent;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.map.data.VehicleJob;

import host.Launcher;

public class DBProviderTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Launcher.connect();
	}

	@Test
	public void sqlResourceIsFilledFromTheLoginContextAndRuns() throws Exception
	{
		// getSQLQuery loads the resource and writes the login context values into its text. The
		// fragments checked show those values in place, and the SQL is passed as the failure
		// message.
		final String sql = DBProvider.getSQLQuery("/com/ixvator/admp/util/loginContext.sql");
		assertTrue(sql, sql.contains("1000001 =1000001 ") && sql.contains(" in (0, 1000001) ") && sql.contains("1000000 =1000000 "));

		final PreparedStatement stmt = DBProvider.prepareStatement(sql, null);
		final ResultSet res = stmt.executeQuery();
		try
		{
			// The resource's query returns one row of boolean checks and a count.
			assertTrue(res.next());
			assertTrue(res.getBoolean("client_matches"));
			assertTrue(res.getBoolean("org_zero_matches"));
			assertTrue(res.getBoolean("org_matches"));
			assertTrue(res.getBoolean("role_matches"));
			assertEquals(1, res.getInt("systems"));
		}
		finally
		{
			// Closing in finally releases the statement even when an assertion fails.
			DBProvider.close(res, stmt);
		}
	}

	@Test
	public void vehiclesComeInTheGroupOfTheirTypeWithTheirTracker() throws Exception
	{
		// Two resource types are inserted. Type 1000902 holds only a resource with isagrofield
		// 'Y', while type 1000901 holds the two ordinary ones.
		DB.executeUpdateEx("insert into s_resourcetype (s_resourcetype_id, ad_client_id, value, name) values (1000901, 1000001, 'ТС', 'Грузовые'), (1000902, 1000001, 'Поле', 'Поле')", null);
		DB.executeUpdateEx("insert into s_resource (s_resource_id, ad_client_id, ad_org_id, value, name, s_resourcetype_id, isagrofield) values"
				+ " (1000901, 1000001, 1000001, 'AA1234', 'DAF', 1000901, 'N'), (1000902, 1000001, 1000001, 'AA5678', 'MAN', 1000901, 'N'), (1000903, 1000001, 1000001, 'F1', 'Поле 1', 1000902, 'Y')", null);
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900901, 901, 1000901)", null);
		try
		{
			// Exactly one group is expected, so the type holding only the field resource yields no
			// group.
			final Set<VehicleGroup> groups = DBProvider.getVehicleGroups(480);
			assertEquals(1, groups.size());
			final VehicleGroup group = groups.iterator().next();
			assertEquals("Грузовые", group.getName());
			assertEquals(2, group.getVehicles().size());
			// Only resource 1000901 has an is_obj row, so 1000902 must come back with object id 0.
			for (Vehicle vehicle : group.getVehicles())
				if (vehicle.getID() == 1000901)
					assertTrue(vehicle.getObjID() == 900901 && vehicle.getDevID() == 901 && "AA1234".equals(vehicle.getRegNumber()));
				else
					assertTrue(vehicle.getID() == 1000902 && vehicle.getObjID() == 0);
		}
		finally
		{
			// Rows are deleted in dependency order: the is_obj row, then the resources, then their
			// types.
			DB.executeUpdateEx("delete from is_obj where is_obj_id = 900901", null);
			DB.executeUpdateEx("delete from s_resource where s_resource_id in (1000901, 1000902, 1000903)", null);
			DB.executeUpdateEx("delete from s_resourcetype where s_resourcetype_id in (1000901, 1000902)", null);
		}
	}

	@Test
	public void activeAlarmsOfAVehicleAreReadNewestFirst() throws Exception
	{
		// Of three alarms on resource 1000951, the last one is inactive.
		DB.executeUpdateEx("insert into is_alarm (ad_client_id, s_resource_id, name, evt_format, evt_ftime, isactive) values (1000001, 1000951, 'Button', 'SOS', '2026-01-10 10:25', 'Y'),"
				+ " (1000001, 1000951, 'Door', 'open', '2026-01-10 11:00', 'Y'), (1000001, 1000951, 'Button', 'SOS', '2026-01-10 12:00', 'N')", null);
		try
		{
			final List<Alarm> alarms = DBProvider.getAlarms(1000951);
			// The inactive alarm is excluded, and the later active alarm (Door) must come first.
			assertEquals(2, alarms.size());
			assertEquals("Door", alarms.get(0).getName());
			assertEquals("open", alarms.get(0).getFormat());
			assertEquals("SOS", alarms.get(1).getFormat());
		}
		finally
		{
			DB.executeUpdateEx("delete from is_alarm where s_resource_id = 1000951", null);
		}
	}

	@Test
	public void eventsOfADeviceInAPeriodAreReadInTime() throws Exception
	{
		// Two events fall on the queried day but are inserted out of time order. The other two lie
		// outside the range.
		DB.executeUpdateEx("insert into is_d2event (is_dev_id, evt_ftime, evt_format, note) values (951, '2026-01-10 10:00', 'ign', 'on'),"
				+ " (951, '2026-01-10 09:00', 'ign', 'off'), (951, '2026-01-12 09:00', 'ign', 'later'), (951, '2026-07-10 09:00', 'ign', 'summer')", null);
		try
		{
			final List<DrozdEvent> events = DBProvider.getEvent(951, Timestamp.valueOf("2026-01-10 00:00:00"), Timestamp.valueOf("2026-01-11 00:00:00"));
			// The range keeps only the two events of that day, sorted with the earlier one first.
			assertEquals(2, events.size());
			assertEquals("off", events.get(0).getNote());
			// getDate holds the stored time passed through TimeLib.toLocalTime.
			assertEquals(TimeLib.toLocalTime(Timestamp.valueOf("2026-01-10 09:00:00").getTime()), events.get(0).getDate().getTime());
			// a summer event is read in Kiev summer time (UTC+3) whatever the season today
			assertEquals(Timestamp.valueOf("2026-07-10 12:00:00").getTime(), DBProvider.getEvent(951, Timestamp.valueOf("2026-07-10 00:00:00"),
					Timestamp.valueOf("2026-07-11 00:00:00")).get(0).getDate().getTime());
		}
		finally
		{
			DB.executeUpdateEx("delete from is_d2event where is_dev_id = 951", null);
		}
	}

	@Test
	public void jobTypesOfTheClientGiveTheirSpeeds() throws Exception
	{
		// Two job types are inserted for different clients. Only the one of the login client
		// 1000001 may be returned.
		DB.executeUpdateEx("insert into is_jobtype (is_jobtype_id, ad_client_id, name, speedmin, speedmax) values (900951, 1000001, 'Ploughing', 4, 12), (900952, 1000002, 'Other', 1, 2)", null);
		try
		{
			final VehicleJob job = DBProvider.getVehicleJobs().iterator().next();
			assertEquals(1, DBProvider.getVehicleJobs().size());
			assertEquals("Ploughing", job.toString());
			// The maximum speed is the row's speedmax, 12.
			assertEquals(12, job.getMaxSpeed());
		}
		finally
		{
			DB.executeUpdateEx("delete from is_jobtype where is_jobtype_id in (900951, 900952)", null);
		}
	}

	@Test
	public void storedAttachmentGivesItsEntriesTextAsStored() throws Exception
	{
		// The first text is 3001 characters, and each Ж is two bytes in UTF-8, making 6001 bytes
		// in all. The second text also uses multi-byte letters, so a reader that splits characters
		// or truncates would fail.
		final String[] texts = {"x" + "Ж".repeat(3000), "Їжак і ґанок"};
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the archive's central directory before toByteArray
		// reads the bytes.
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			for (int i = 0; i < texts.length; i++)
			{
				out.putNextEntry(new ZipEntry(i + ".xml"));
				out.write(texts[i].getBytes(StandardCharsets.UTF_8));
			}
		}
		final PreparedStatement insert = DBProvider.prepareStatement("insert into ad_attachment (ad_attachment_id, ad_table_id, record_id, binarydata) values (?, ?, ?, ?)", null);
		// Values are bound by position 1 to 4, with the zip bytes going into binarydata.
		final Object[] values = {900961, 0, 0, zip.toByteArray()};
		for (int i = 0; i < values.length; i++)
			insert.setObject(i + 1, values[i]);
		insert.executeUpdate();
		DBProvider.close(null, insert);
		try
		{
			// getZip's statement and decoder
			final PreparedStatement stmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/zipJXML.sql"), null);
			stmt.setLong(1, 900961);
			final ResultSet res = stmt.executeQuery();
			assertTrue(res.next());
			// readAttachment must return the entries' texts joined in their stored order.
			assertEquals(texts[0] + texts[1], DecoderJXML.readAttachment(res.getBinaryStream("data")));
			DBProvider.close(res, stmt);
		}
		finally
		{
			// The delete is parameterised by the attachment id, 900961.
			DB.executeUpdateEx("delete from ad_attachment where ad_attachment_id = ?", new Object[] {900961}, null);
		}
	}
}
