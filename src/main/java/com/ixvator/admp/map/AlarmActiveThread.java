/*
 * Runs one resource's alarm update in the background and then reports back to the position table
 * view. The value of showAlarm picks the work. For 0, it marks the resource's rows in
 * adempiere.is_alarm inactive. For 1, it sets show_alarm to 'Y' on the device linked through
 * public.is_obj. For 2, it does the deactivation and then sets show_alarm to 'N', each step in its
 * own named transaction. Failures are printed and rolled back, and positionTableView.alarmDone is
 * called on every path, including when no SQL runs.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmActiveThread extends Thread {

	/**
	 * Gets the alarmDone callback at the end of run, whichever branch ran.
	 */
	private PositionTableView positionTableView;
	/**
	 * Resource id used in every WHERE clause; 0 skips all database work.
	 */
	private long s_resource_id;
	/**
	 * Only 0, 1 and 2 trigger SQL; any other value goes straight to the callback.
	 */
	private int showAlarm;
	private static final Log log = LogFactory.getLog(SaveDataRouteThread.class);

	public AlarmActiveThread(PositionTableView positionTableView, long s_resource_id, int showAlarm) {
		super("SaveDataRouteThread");
		this.positionTableView = positionTableView;
		this.s_resource_id = s_resource_id;
		this.showAlarm = showAlarm;
	}

	public void run() {
		String transaction = null;
		PreparedStatement insertStmt = null, updateStmt = null;
		// A zero id still reaches alarmDone below, so the view is told either way.
		if (s_resource_id != 0) {
			if (showAlarm == 0) {
				try {
					// The random suffix gives each run its own transaction name, and rollback uses
					// the same name.
					transaction = "InsertRoute" + Math.random();
					String updateSql = new StringBuilder(
							"update adempiere.is_alarm set isactive='N' where s_resource_id=").append(s_resource_id)
							.toString();
					if (insertStmt == null)
						insertStmt = DBProvider.prepareStatement(updateSql, transaction);
					// The SQL has no parameters, so addBatch queues the whole statement once and
					// executeBatch runs a one-entry batch.
					insertStmt.addBatch();
					if (insertStmt != null) {
						insertStmt.executeBatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Batch failures can chain further SQLExceptions through getNextException, so
					// the next one is printed too.
					if (e instanceof SQLException && ((SQLException) e).getNextException() != null)
						((SQLException) e).getNextException().printStackTrace();
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					// Runs on success and on failure, releasing the statement before the callback.
					DBProvider.close(null, insertStmt);
				}
			} else if (showAlarm == 1) {
				try {
					transaction = "InsertRoute" + Math.random();
					// The subquery is used as a single value, so it must match at most one is_obj
					// row for this resource.
					String updateSql = new StringBuilder(
							"update public.is_dev set show_alarm='Y' where is_dev_id=(select is_dev_id from public.is_obj where s_resource_id=").append(s_resource_id).append(")")
							.toString();
					if (insertStmt == null)
						insertStmt = DBProvider.prepareStatement(updateSql, transaction);
					insertStmt.addBatch();
					if (insertStmt != null) {
						insertStmt.executeBatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException && ((SQLException) e).getNextException() != null)
						((SQLException) e).getNextException().printStackTrace();
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					DBProvider.close(null, insertStmt);
				}
			} else if (showAlarm == 2) {
				try {
					transaction = "InsertRoute" + Math.random();
					String updateSql = new StringBuilder(
							"update adempiere.is_alarm set isactive='N' where s_resource_id=")
									.append(s_resource_id).toString();
					if (insertStmt == null)
						insertStmt = DBProvider.prepareStatement(updateSql, transaction);
					insertStmt.addBatch();
					if (insertStmt != null) {
						insertStmt.executeBatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException && ((SQLException) e).getNextException() != null)
						((SQLException) e).getNextException().printStackTrace();
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					DBProvider.close(null, insertStmt);
				}
				// The first block catches its own exceptions, so this show_alarm='N' update runs
				// even if the deactivation failed.
				try {
					transaction = "UpdateRoute" + Math.random();
					String updateSql = new StringBuilder(
							"update public.is_dev set show_alarm='N' where is_dev_id=(select is_dev_id from public.is_obj where s_resource_id=").append(s_resource_id).append(")")
							.toString();
					if (updateStmt == null)
						updateStmt = DBProvider.prepareStatement(updateSql, transaction);
					updateStmt.addBatch();
					if (updateStmt != null) {
						updateStmt.executeBatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException && ((SQLException) e).getNextException() != null)
						((SQLException) e).getNextException().printStackTrace();
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					DBProvider.close(null, updateStmt);
				}
			}
		}
		// Runs after all SQL attempts, whatever their outcome.
		positionTableView.alarmDone(s_resource_id, showAlarm);
	}
}
