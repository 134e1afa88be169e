/*
 * Stores one single-point POI in the is_poi_point table, with savePOI choosing among insert,
 * update and delete from the POI's id, deleted flag and dirty flag. Each write uses its own
 * transaction key, commits on success, and on any exception prints the stack trace and rolls back,
 * so failures never reach the caller. Insert first takes a new id from a database sequence and
 * writes it back into the POI.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteFinderSinglePointPOIHelper {
	private static final Log log = LogFactory
			.getLog(RouteFinderSinglePointPOIHelper.class);

	/**
	 * An id of 0 means the POI is not stored yet, so a new POI already marked deleted is skipped.
	 * A stored POI is written only when dirty. The log line runs even when nothing was written.
	 */
	public static void savePOI(RouteFinderSinglePointPOI poi) {
		if (poi.getId() == 0) {
			if (!poi.isDeleted())
				insertPOI(poi);
		} else if (poi.isDirty()) {
			if (poi.isDeleted())
				deletePOI(poi);
			else
				updatePOI(poi);
		}

		log.info("SAVED poi=" + poi);
	}

	private static void insertPOI(RouteFinderSinglePointPOI poi) {
		PreparedStatement stat = null;
		ResultSet res = null;
		PreparedStatement insertStat = null;

		// The random string is the key that ties the prepared statement to its later commit or
		// rollback call.
		String transaction = String.valueOf(Math.random());

		try {
			// The sequence is read with a null transaction key, outside the insert's transaction.
			stat = DBProvider
					.prepareStatement(
							"select nextval('is_poi_point_is_poi_id_seq')",
							null);
			res = stat.executeQuery();
			res.next();

			long id = res.getLong(1);

			log.info("POIid=" + id);

			// Values are positional in table column order. The point is written as WKT longitude
			// first, for example longitude 37.6 and latitude 55.7 give POINT(37.6 55.7) in SRID
			// 4326.
			String sql = "insert into public.is_poi_point values (?,?,?,'Y',now(),?,now(),?, GeomFromEWKT('SRID=4326;POINT("
					+ poi.getPoint().getLongitude()
					+ " "
					+ poi.getPoint().getLatitude()
					+ ")'),?,?)";
			log.info("sql=" + sql);

			insertStat = DBProvider.prepareStatement(sql, transaction);
			insertStat.setLong(1, id);
			insertStat.setLong(2, DBProvider.getCurrentClientID());
			insertStat.setLong(3, DBProvider.getCurrentOrgID());
			// The same current user id fills both placeholders that follow the two now()
			// timestamps.
			insertStat.setLong(4, DBProvider.getCurrentUserID());
			insertStat.setLong(5, DBProvider.getCurrentUserID());
			insertStat.setString(6, poi.getName());
			insertStat.setString(7, poi.getDescription());

			insertStat.executeUpdate();

			// The id is set only after the insert has run, so a failed insert leaves it 0 and a
			// later savePOI tries the insert again.
			poi.setId(id);

			DBProvider.commit(true, transaction);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Both statements are closed whichever path was taken; a null statement or result set
			// is passed when it was never created.
			DBProvider.close(res, stat);
			DBProvider.close(null, insertStat);
		}
	}

	private static void updatePOI(RouteFinderSinglePointPOI poi) {
		PreparedStatement stat = null;

		String transaction = String.valueOf(Math.random());

		try {
			// Name, description and the point are overwritten together, and the update stamp is
			// set to now() and the current user.
			String sql = "update is_poi_point set name=?, description=?, geom=GeomFromEWKT('SRID=4326;POINT("
					+ poi.getPoint().getLongitude()
					+ " "
					+ poi.getPoint().getLatitude()
					+ ")'), updated=now(), updatedBy=? where is_poi_id=?";

			stat = DBProvider.prepareStatement(sql, transaction);
			stat.setString(1, poi.getName());
			stat.setString(2, poi.getDescription());
			stat.setLong(3, DBProvider.getCurrentUserID());
			stat.setLong(4, poi.getId());

			stat.executeUpdate();

			DBProvider.commit(true, transaction);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			DBProvider.close(null, stat);
		}
	}

	private static void deletePOI(RouteFinderSinglePointPOI poi) {
		PreparedStatement stat = null;

		String transaction = String.valueOf(Math.random());

		try {
			// The row is matched only by is_poi_id, so a missing id deletes nothing.
			String sql = "delete from is_poi_point where is_poi_id=?";

			stat = DBProvider.prepareStatement(sql, transaction);
			stat.setLong(1, poi.getId());

			stat.executeUpdate();

			DBProvider.commit(true, transaction);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			DBProvider.close(null, stat);
		}
	}
}
