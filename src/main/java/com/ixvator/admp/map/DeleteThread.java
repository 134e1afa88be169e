/*
 * Moves one track point of one vehicle, picked by object id and fix time, onto the id shifted by
 * 10000 in the track table. It then tells the map viewer through deleteDone which time was
 * handled.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteThread extends Thread {

	private MapViewer panel;
	private long is_obj_id;
	private Date rmc_ftime;
	private static final Log log = LogFactory.getLog(SaveDataRouteThread.class);

	public DeleteThread(MapViewer panel, long is_obj_id, Date rmc_ftime) {

		super("SaveDataRouteThread");
		this.panel = panel;
		this.is_obj_id = is_obj_id;
		this.rmc_ftime = rmc_ftime;
	}

	public void run() {
		String transaction = null;
         java.sql.PreparedStatement updateStmt = null;
         try {
			transaction = new StringBuilder("InsertRoute").append(Math.random()).toString();
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			// rmc_ftime is formatted in the JVM default zone, shifted by the Europe/Kiev UTC
			// offset at that time and matched at whole-second precision.
			String updateSql = new StringBuilder("update public.is_d2track ").append("set ").append("is_obj_id=").append(is_obj_id + 10000).append(" ").append("where ").append("(date_trunc('second', rmc_ftime)='").append(ft.format(rmc_ftime)).append("'::timestamp at time zone 'Europe/Kiev' at time zone 'UTC') ").append("and ").append("is_obj_id=").append(is_obj_id).toString();
			log.info(updateSql);
			if (updateStmt == null) {
				updateStmt = DBProvider.prepareStatement(updateSql.toString(), transaction);
			}
			// The prepared statement carries the whole update, so a single addBatch and
			// executeBatch run it once.
			updateStmt.addBatch();
			if (updateStmt != null) {
				updateStmt.executeBatch();
			}
		} catch (Exception e) {
			// Failures are printed and rolled back under this update's transaction name; they are
			// not passed on to the viewer.
			e.printStackTrace();
			if (e instanceof SQLException && ((SQLException) e).getNextException() != null) {
				((SQLException) e).getNextException().printStackTrace();
			}
			try {
				DBProvider.rollback(true, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			DBProvider.close(null, updateStmt);
		}
		// Called after the update whether it succeeded or failed, so the viewer cannot tell the
		// two apart from this call.
		panel.deleteDone(rmc_ftime);
	}
}
