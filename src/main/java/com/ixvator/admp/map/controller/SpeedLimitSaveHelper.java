/*
 * Persists a vehicle's edited speed-limit list to the is_speedcontrol table within one named
 * transaction. save sorts each entry into an insert, update or delete batch, runs the batches and
 * commits. Only after the commit does it align the list with the database: deleted entries are
 * removed, dirty flags are cleared and new rows get their sequence ids. On any failure it rolls
 * back and throws a RuntimeException, leaving ids, dirty flags and list membership unchanged.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpeedLimitSaveHelper
{
	private static final Log		log				= LogFactory.getLog(SpeedLimitSaveHelper.class);
	private static final String		insertQuery		= "insert into is_speedcontrol (ad_org_id, ad_client_id, s_resource_id, speedmin, speedmax, validfrom, validto, isactive, createdby, updatedby,is_jobtype_id, is_speedcontrol_id ) values (?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String		updateQuery		= "update is_speedcontrol set speedmin=?,  speedmax=?, validfrom=?, validto=?, isactive=?, updatedby=?, updated=?, is_jobtype_id=? where is_speedcontrol_id=?";
	private static final String		deleteQuery		= "delete from is_speedcontrol where is_speedcontrol_id=?";
	private static final String		getSequenceValue= "select nextval('is_speedcontrol_seq')";
	

	/**
	 * data must support Iterator.remove, because deleted entries are removed from it in place. An
	 * id of 0 means unsaved and a positive id means a stored row; any other id is ignored.
	 */
	public static void save(Vehicle vehicle, List<VehicleSpeedLimit> data)
	{
		// The statements, the commit and the rollback all share this name, so they form one
		// transaction; the random suffix, e.g. Trans0.4172..., differs per call.
		String trxName = new StringBuilder("Trans").append(Math.random()).toString();
		PreparedStatement insertStmt = null;
		PreparedStatement updateStmt = null;
		PreparedStatement deleteStmt = null;
		PreparedStatement sequenceStmt = null;
		
		try
		{
			insertStmt = DBProvider.prepareStatement(insertQuery, trxName);
			updateStmt = DBProvider.prepareStatement(updateQuery, trxName);
			deleteStmt = DBProvider.prepareStatement(deleteQuery, trxName);
			sequenceStmt = DBProvider.prepareStatement(getSequenceValue, trxName);
			
			// New ids are applied from this map only after the commit, so a failed save leaves new
			// entries at id 0 and a retry inserts them again.
			Map<VehicleSpeedLimit, Long> sequenceDataMap = new HashMap<VehicleSpeedLimit, Long>();
			
			for (VehicleSpeedLimit vsl : data)
			{
				// Because of short-circuit evaluation, the check runs only for unsaved, undeleted
				// entries. An entry it rejects is now flagged deleted, falls through to the ignore
				// branch, and is removed from the list after the commit.
				if (vsl.getId() == 0 && !vsl.isDeleted() && verifyAndMarkAsDeletedIfBad(vsl))
				{
					// One sequence value is drawn per inserted row and becomes its
					// is_speedcontrol_id.
					ResultSet seqRS = sequenceStmt.executeQuery();
					seqRS.next();
					long sequenceValue = seqRS.getLong(1);
					
					log.info("sequenceValue=" + sequenceValue);
					log.info("INSERT vsl=" + vsl);
					
					// ad_org_id, ad_client_id, s_resource_id, speedmin, speedmax, validfrom, validto, isactive, createdby, updatedby, is_jobtype_id, is_speedcontrol_id
					insertStmt.setLong(1, DBProvider.getCurrentOrgID());
					insertStmt.setLong(2, DBProvider.getCurrentClientID());
					insertStmt.setLong(3, vehicle.getID());
					insertStmt.setInt(4, vsl.getSpeedMin());
					insertStmt.setInt(5, vsl.getSpeedMax());
					insertStmt.setTimestamp(6, new Timestamp(vsl.getFromDate().getTime()));
					insertStmt.setTimestamp(7, new Timestamp(vsl.getToDate().getTime()));
					insertStmt.setString(8, vsl.isActive() ? "Y" : "N");
					insertStmt.setLong(9, DBProvider.getCurrentUserID());
					insertStmt.setLong(10, DBProvider.getCurrentUserID());
					// is_jobtype_id
					
					insertStmt.setLong(11, vsl.getJobID());
					// is_speedcontrol_id
					insertStmt.setLong(12, sequenceValue);
					insertStmt.addBatch();
					sequenceDataMap.put(vsl, sequenceValue);
				}
				else if (vsl.getId() > 0 && !vsl.isDeleted() && vsl.isDirty())
				{
					log.info("UPDATE vsl=" + vsl);
					updateStmt.setInt(1, vsl.getSpeedMin());
					updateStmt.setInt(2, vsl.getSpeedMax());
					updateStmt.setTimestamp(3, new Timestamp(vsl.getFromDate().getTime()));
					updateStmt.setTimestamp(4, new Timestamp(vsl.getToDate().getTime()));
					updateStmt.setString(5, vsl.isActive() ? "Y" : "N");
					updateStmt.setLong(6, DBProvider.getCurrentUserID());
					updateStmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
					
					updateStmt.setLong(8, vsl.getJobID());
					updateStmt.setLong(9, vsl.getId());
					updateStmt.addBatch();
				}
				else if (vsl.getId() > 0 && vsl.isDeleted())
				{
					// An unsaved entry flagged deleted (id 0) never reaches this branch; it is
					// simply dropped from the list below.
					log.info("DELETE vsl=" + vsl);
					deleteStmt.setLong(1, vsl.getId());
					deleteStmt.addBatch();
				}
				else
					log.info("IGNORE vsl=" + vsl);
			}
			
			// Each batch runs even when empty; the update counts are only logged, not checked.
			int[] result = updateStmt.executeBatch();
			log.info("update=" + Arrays.toString(result));
			result = insertStmt.executeBatch();
			log.info("insert=" + Arrays.toString(result));
			result = deleteStmt.executeBatch();
			log.info("delete=" + Arrays.toString(result));

			// The in-memory changes below run only after this commit succeeds.
			DBProvider.commit(false, trxName);
			
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the list.
			for (Iterator<VehicleSpeedLimit> it = data.iterator(); it.hasNext();)
			{
				VehicleSpeedLimit vsl = it.next(); 
				if (vsl.isDeleted())
					it.remove();
				else
					vsl.setDirty(false);
			}
			
			for (Map.Entry<VehicleSpeedLimit, Long> entry: sequenceDataMap.entrySet())
				entry.getKey().setId(entry.getValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failing JDBC batch can chain further detail through getNextException, so that is
			// printed too.
			if ((e instanceof SQLException) && ((SQLException)e).getNextException() != null)
				((SQLException)e).getNextException().printStackTrace();
			try
			{
				// A rollback failure is only printed, so the original exception stays the cause of
				// the RuntimeException.
				DBProvider.rollback(false, trxName);
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			throw new RuntimeException("Saving speed limits failed", e);
		}
		finally
		{
			DBProvider.close(null, insertStmt);
			DBProvider.close(null, updateStmt);
			DBProvider.close(null, deleteStmt);
			DBProvider.close(null, sequenceStmt);
		}
	}

	/**
	 * Returns true if a new entry may be inserted; otherwise flags it deleted and returns false.
	 * Only speedMin 0 together with speedMax 0, or a fromDate equal to toDate to the millisecond,
	 * is rejected; min 0 with max 60 passes.
	 */
	private static boolean verifyAndMarkAsDeletedIfBad(VehicleSpeedLimit vsl)
	{
		if (vsl.getSpeedMin() == 0 && vsl.getSpeedMax() == 0)
		{
			vsl.setDeleted(true);
			return false;
		}
		
		if (vsl.getFromDate().equals(vsl.getToDate()))
		{
			vsl.setDeleted(true);
			return false;
		}

		return true;
	}
}
