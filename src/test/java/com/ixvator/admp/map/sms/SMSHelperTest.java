/*
 * Checks the SMS round trip against the database for one vehicle. The class setup inserts a
 * resource type, a resource and a device object for that vehicle. The test sends an SMS through
 * SMSHelper and inserts an unread incoming row directly. It then reads both back as one update,
 * marks the incoming one read and re-reads the vehicle's list. The class teardown deletes the SMS
 * rows first and the resource type last, the reverse of the setup's order.
 */
package com.ixvator.admp.map.sms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.compiere.util.DB;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.data.Vehicle;

import host.Launcher;

/** What the SMS update thread does: send the queued SMS, read what changed, mark an incoming one read. */
public class SMSHelperTest
{
	/**
	 * Its first three numbers are the same values the setup inserts as resource, object and device
	 * ids, so SMS rows written for resource 1000931 can be tied to this vehicle.
	 */
	private static final Vehicle vehicle = new Vehicle(1000931, 900931, 931, "KAMAZ", "AA0931", 0, null, 0, null, null);

	@BeforeClass
	public static void vehicle() throws Exception
	{
		// Opens the database connection that every DB call below needs.
		Launcher.connect();
		// Inserted in dependency order: the resource names type 1000931, and the object names
		// resource 1000931.
		DB.executeUpdateEx("insert into s_resourcetype (s_resourcetype_id, ad_client_id, value, name) values (1000931, 1000001, 'ТС', 'Грузовые')", null);
		DB.executeUpdateEx("insert into s_resource (s_resource_id, ad_client_id, ad_org_id, value, name, s_resourcetype_id) values (1000931, 1000001, 1000001, 'AA0931', 'KAMAZ', 1000931)", null);
		DB.executeUpdateEx("insert into is_obj (is_obj_id, is_dev_id, s_resource_id) values (900931, 931, 1000931)", null);
	}

	@AfterClass
	public static void dropVehicle() throws Exception
	{
		// Deletes in the reverse order of the inserts, so no row is removed while another row
		// built on it remains.
		for (String delete : new String[] {"is_sms where s_resource_id = 1000931", "is_obj where is_obj_id = 900931",
				"s_resource where s_resource_id = 1000931", "s_resourcetype where s_resourcetype_id = 1000931"})
			DB.executeUpdateEx("delete from " + delete, null);
	}

	@Test
	public void sentSMSComesBackAsAnUpdateOfItsVehicleAndIncomingOnesAreMarkedRead() throws Exception
	{
		// Taken before anything is written, so both rows added below are stamped later than this
		// time.
		final Date since = SMSHelper.getMaxUpdateTime();
		SMSHelper.sendSMS(new SMS(0, vehicle, SMS.Status.UV_NEW, "stop at the depot", new Date()));
		// The incoming message is stored with isstate 'N' and is expected back as an unread VU_NEW
		// message.
		DB.executeUpdateEx("insert into is_sms (ad_client_id, ad_org_id, is_dev_id, s_resource_id, name, isstate) values (1000001, 1000001, 931, 1000931, 'on my way', 'N')", null);

		// The read starts one millisecond past the earlier maximum, and the map keyed by resource
		// id 1000931 lets each read row carry the vehicle.
		final List<SMS> update = SMSHelper.getSmsUpdate(new Date(since.getTime() + 1), Collections.singletonMap(1000931L, vehicle));
		assertEquals(2, update.size());
		// The two rows come back in no fixed order, so the sent one is whichever is not "on my
		// way"; index XOR 1 turns 0 into 1 and 1 into 0 to get the other.
		final SMS sent = update.get(update.get(0).getText().equals("on my way") ? 1 : 0), incoming = update.get(update.indexOf(sent) ^ 1);
		assertEquals(SMS.Status.UV_NEW, sent.getStatus());
		assertEquals("stop at the depot", sent.getText());
		// Sending stores the outgoing row with isstate 'Y' under the vehicle's device 931.
		assertEquals(931, DB.getSQLValueEx(null, "select is_dev_id from is_sms where s_resource_id = 1000931 and isstate = 'Y'"));
		assertEquals(vehicle, incoming.getVehicle());
		assertEquals(SMS.Status.VU_NEW, incoming.getStatus());

		SMSHelper.markAsRead(incoming);
		// After markAsRead, only the incoming message reads as VU_READ, and the sent one stays
		// UV_NEW.
		for (SMS sms : SMSHelper.getSms(vehicle))
			assertEquals(sms.getText(), sms.getId() == incoming.getId() ? SMS.Status.VU_READ : SMS.Status.UV_NEW, sms.getStatus());

		// an update that also holds an SMS of a resource the map has no vehicle for is taken by a history panel
		new SMSHistoryDialog(SMSModule.getInstance(), vehicle).smsListUpdated(Arrays.asList(new SMS(1, null, SMS.Status.VU_NEW, "from elsewhere", new Date()), incoming));
	}
}
