/*
 * Static JDBC access to the is_sms table through DBProvider: one vehicle's history, SMS changed
 * since a time, the latest change time, marking an SMS read, and inserting an outgoing SMS. Reads
 * turn each row into an SMS whose status comes from SMS.Status.getByLetterAndStatus on the trimmed
 * state letter and boolean status column. Each method catches any exception, prints its stack
 * trace and closes its statement in finally, so callers see no exceptions, only null, partial or
 * default results.
 */
package com.ixvator.admp.map.sms;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMSHelper {
	private static final Log log = LogFactory.getLog(SMSHelper.class);
	
	public static List<SMS> smses = new LinkedList<>();
	
	public static List<SMS> getSms(Vehicle vehicle) {
		PreparedStatement smsStmt = null;
		ResultSet smsResult = null;
		// Stays null if preparing or running the query fails; a failure while reading rows returns
		// the rows read so far.
		List<SMS> smses = null;
		try {
			smsStmt = DBProvider.prepareStatement(
					"select is_sms_id, name, status, isstate, created from is_sms where s_resource_id=? order by created desc", 
					null);
			smsStmt.setLong(1, vehicle.getID());
			smsResult = smsStmt.executeQuery();
			smses = new LinkedList<SMS>();
			while (smsResult.next()) {
				long id = smsResult.getLong(1);
				String text = smsResult.getString(2);
				boolean status = smsResult.getBoolean(3);
				// Trimmed before matching the one-letter status codes.
				String isstate = smsResult.getString(4).trim();
				Date time = smsResult.getTimestamp(5);
				// Every row gets the same vehicle object, and rows keep the query's newest-first
				// order.
				smses.add(new SMS(id, vehicle, SMS.Status.getByLetterAndStatus(isstate, status), text, time));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(smsResult, smsStmt);
		}
		return smses;
	}
	
	public static List<SMS> getSmsUpdate(Date sinceUpdated, Map<Long, Vehicle> vehicles) {
		PreparedStatement smsStmt = null;
		ResultSet smsResult = null;
		List<SMS> smses = null;
		try {
			smsStmt = DBProvider.prepareStatement(
					DBProvider.getSQLQuery("/com/ixvator/admp/map/sms/selectSmsUpdate.sql"), 
					null);
			// Only the since-time is bound; the query text is loaded from a classpath resource.
			smsStmt.setTimestamp(1, new Timestamp(sinceUpdated.getTime()));
			smsResult = smsStmt.executeQuery();
			smses = new LinkedList<SMS>();
			while (smsResult.next()) {
				long id = smsResult.getLong(1);
				String text = smsResult.getString(2);
				boolean status = smsResult.getBoolean(3);
				String isstate = smsResult.getString(4).trim();
				Date time = smsResult.getTimestamp(5);
				long resourceID = smsResult.getLong(6);
				// The vehicle is looked up by the row's resource id; an id absent from the map
				// gives an SMS with a null vehicle.
				smses.add(new SMS(id, vehicles.get(resourceID), SMS.Status.getByLetterAndStatus(isstate, status), text, time));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(smsResult, smsStmt);
		}
		return smses;
	}

	public static Date getMaxUpdateTime() {
		PreparedStatement smsStmt = null;
		ResultSet smsResult = null;
		// Starts at epoch 0, which is what callers get when there are no rows, the value is null
		// or the query fails.
		Date maxDate = new Date(0);
		try {
			smsStmt = DBProvider.prepareStatement(
					DBProvider.getSQLQuery("/com/ixvator/admp/map/sms/selectMaxUpdateTime.sql"), 
					null);
			smsResult = smsStmt.executeQuery();
			smses = new LinkedList<SMS>();
			// Should several rows come back, the last non-null value wins.
			while (smsResult.next()) {
				Timestamp maxValue = smsResult.getTimestamp(1);
				if (maxValue != null) {
					maxDate.setTime(maxValue.getTime());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(smsResult, smsStmt);
		}
		return maxDate;
	}

	public static void markAsRead(SMS sms) {
		// Sets the state to VU_READ's code and stamps update time and current user; the affected
		// row count is only logged.
		String sql = "update is_sms set updated=now(), updatedby=?, isstate=? where is_sms_id=?";
		PreparedStatement markAsReadStmt = null;
		try {
			markAsReadStmt = DBProvider.prepareStatement(sql, null);
			markAsReadStmt.setLong(1, DBProvider.getCurrentUserID());
			markAsReadStmt.setString(2, SMS.Status.VU_READ.getCode());
			markAsReadStmt.setLong(3, sms.getId());
			int result = markAsReadStmt.executeUpdate();
			log.info("UPDATE sms mark as READ=" + sms + " result=" + result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (markAsReadStmt != null) {
				try {
					markAsReadStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void sendSMS(SMS sms) {
		// The device id comes from is_obj by the vehicle id, which is bound again at parameter 4;
		// the current user fills both createdby and updatedby and the state starts at UV_NEW's
		// code. The SMS object's id and time are not written.
		String sql = "insert into is_sms (is_dev_id, ad_client_id, ad_org_id, s_resource_id, name, createdby, updatedby, isstate) values((select is_dev_id from is_obj where s_resource_id=?),?,?,?,?,?,?,?)";
		PreparedStatement insertSmsStmt = null;
		try {
			insertSmsStmt = DBProvider.prepareStatement(sql, null);
			insertSmsStmt.setLong(1, sms.getVehicle().getID());
			insertSmsStmt.setLong(2, DBProvider.getCurrentClientID());
			insertSmsStmt.setLong(3, DBProvider.getCurrentOrgID());
			insertSmsStmt.setLong(4, sms.getVehicle().getID());
			insertSmsStmt.setString(5, sms.getText());
			insertSmsStmt.setLong(6, DBProvider.getCurrentUserID());
			insertSmsStmt.setLong(7, DBProvider.getCurrentUserID());
			insertSmsStmt.setString(8, SMS.Status.UV_NEW.getCode());
			int result = insertSmsStmt.executeUpdate();
			log.info("INSERT new sms =" + sms + " result=" + result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (insertSmsStmt != null) {
				try {
					insertSmsStmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
}
