/*
 * Changes an existing is_tranportation row on a background thread that the constructor starts. If
 * flagProcessedRoute is set, run first sets processed to 'Y'. It then either deactivates the row
 * when flagEndRoute is set, or rewrites its loading and unloading times from start and finish.
 * Each update uses its own statement, and a failure is printed without stopping the next update.
 */
package com.ixvator.admp.addroute;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ThreadUpdateRoute implements Runnable {
	private long is_tranportation_id;
	private Timestamp start;
	private Timestamp finish;
	private Thread t;
	private boolean flagEndRoute = false;
	private boolean flagProcessedRoute = false;

	public ThreadUpdateRoute(long is_tranportation_id, Timestamp start,
			Timestamp finish, boolean flagEndRoute, boolean flagProcessedRoute) {
		this.is_tranportation_id = is_tranportation_id;
		this.start = start;
		this.finish = finish;
		this.flagEndRoute = flagEndRoute;
		this.flagProcessedRoute = flagProcessedRoute;

		t = new Thread(this, "Обновление маршрута");
		t.start();
	}

	@Override
	public void run() {
		PreparedStatement updateStmt = null;
		ResultSet idRes = null;

		// This update is independent of flagEndRoute: with both flags true, the row is marked
		// processed and then deactivated.
		if (flagProcessedRoute) {
			try {
				final String transaction = "Update" + Math.random();
				String updateSql = new StringBuilder(
						"update adempiere.is_tranportation set processed='Y' where is_tranportation_id=")
						.append(is_tranportation_id).toString();
				updateStmt = DBProvider.prepareStatement(updateSql, transaction);
				updateStmt.addBatch();
				if (updateStmt != null) {
					updateStmt.executeBatch();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(null, updateStmt);
				updateStmt = null;
			}
		}

		// Ending a route only clears isactive, so start and finish go unused on this path.
		if (flagEndRoute) {
			// Завершаем маршрут
			try {
				final String transaction = "Update" + Math.random();
				String updateSql = new StringBuilder("update adempiere.is_tranportation set isactive='N' where is_tranportation_id=").append(is_tranportation_id).toString();
				updateStmt = DBProvider.prepareStatement(updateSql, transaction);
				updateStmt.addBatch();
				if (updateStmt != null) {
					updateStmt.executeBatch();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(null, updateStmt);
				updateStmt = null;
			}
		} else {
			// The four time columns are filled the way ThreadSaveNewRoute fills them on insert:
			// start into is_time_loading and is_plane_loading, and finish into is_time_unloading
			// and is_datefree_tc.
			try {
				final String transaction = "Update" + Math.random();
				String updateSql = new StringBuilder(
						"update adempiere.is_tranportation set is_time_loading='")
						.append(start)
						.append("', is_time_unloading='")
						.append(finish)
						.append("', is_datefree_tc='")
						.append(finish)
						.append("', is_plane_loading='")
						.append(start)
						.append("' where is_tranportation_id=")
						.append(is_tranportation_id).toString();
				updateStmt = DBProvider.prepareStatement(updateSql, transaction);
				updateStmt.addBatch();
				if (updateStmt != null) {
					updateStmt.executeBatch();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(null, updateStmt);
				updateStmt = null;
			}
		}
	}
}
