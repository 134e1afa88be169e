/*
 * Writes single-point POIs to the is_poi_point table. savePOI() chooses between insert, update and
 * delete from the POI's id, dirty and deleted flags. Each write prepares its statement under a
 * freshly generated transaction name and commits or rolls back under that same name. The geometry
 * is built into the SQL text as an EWKT point in SRID 4326, with longitude first and latitude
 * second.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteForecastSinglePointPOIHelper {
	private static final Log log = LogFactory.getLog(RouteForecastSinglePointPOIHelper.class);
	
	/**
	 * Запись набл зоны в БД
	 * @param poi Набл зона
	 */
	public static void savePOI(RouteForecastSinglePointPOI poi) {
		// An ID of 0 means a new point, which is inserted unless it is deleted. Existing points
		// are written only when dirty, and deleted when also deleted. The line is logged even when
		// nothing was written or the write failed.
		if (poi.getId() == 0) {
			if (!poi.isDeleted())
				insertPOI(poi);
		} else if (poi.isDirty()) {
			if (poi.isDeleted()) {
				deletePOI(poi);
			} else {
				updatePOI(poi);
			}
		}
		log.info("SAVED poi="+poi);
	}
	
	/**
	 * Takes the next value of is_poi_point_is_poi_id_seq as the new id, inserts the row and only
	 * then stores the id on the POI. If the insert fails, the id stays 0 and the POI is treated as
	 * new again on the next save.
	 */
	private static void insertPOI(RouteForecastSinglePointPOI poi) {
		PreparedStatement idStmt = null, insertStmt = null;
		ResultSet idRes = null;
		// The random number, as text, names the transaction shared by the prepare, commit and
		// rollback calls.
		String transaction = ""+Math.random();
		try {
			// The sequence value is read through a statement prepared without the transaction
			// name.
			idStmt = DBProvider.prepareStatement("select nextval('is_poi_point_is_poi_id_seq')", null);				
			idRes = idStmt.executeQuery();
			idRes.next();
			long id = idRes.getLong(1);
			log.info("POIid="+id);
			// The seven placeholders take, in order, the id, the client, the organisation, the
			// current user twice, the name and the description; 'Y', the two now() values and the
			// geometry fill the columns between them.
			String sql = 
				"insert into public.is_poi_point values (?,?,?,'Y',now(),?,now(),?, GeomFromEWKT('SRID=4326;POINT(" 
				+ poi.getPoint().getLongitude() + " " + poi.getPoint().getLatitude() + ")'),?,?)";
			log.info("sql="+sql);
			insertStmt = DBProvider.prepareStatement(sql, transaction);
			insertStmt.setLong(1, id);
			insertStmt.setLong(2, DBProvider.getCurrentClientID());
			insertStmt.setLong(3, DBProvider.getCurrentOrgID());
			insertStmt.setLong(4, DBProvider.getCurrentUserID());
			insertStmt.setLong(5, DBProvider.getCurrentUserID());
			insertStmt.setString(6, poi.getName());
			insertStmt.setString(7, poi.getDescription());
			insertStmt.executeUpdate();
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
			// Both statements are closed whether or not the insert succeeded; the insert statement
			// has no result set to close.
			DBProvider.close(idRes, idStmt);
			DBProvider.close(null, insertStmt);
		}
	}

	/**
	 * Rewrites the name, description and point of the row with the POI's id, and stamps the update
	 * time and the current user.
	 */
	private static void updatePOI(RouteForecastSinglePointPOI poi) {
		PreparedStatement updateStmt = null;
		String transaction = ""+Math.random();
		try {
			updateStmt = DBProvider.prepareStatement(
					"update is_poi_point set name=?, description=?, geom=GeomFromEWKT('SRID=4326;POINT(" 
					+ poi.getPoint().getLongitude()+" "+poi.getPoint().getLatitude() + ")'), updated=now(), updatedBy=? where is_poi_id=?", 
					transaction);
			updateStmt.setString(1, poi.getName());
			updateStmt.setString(2, poi.getDescription());
			updateStmt.setLong(3, DBProvider.getCurrentUserID());
			updateStmt.setLong(4, poi.getId());
			updateStmt.executeUpdate();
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
			DBProvider.close(null, updateStmt);
		}
	}
	/**
	 * Removes the row with the POI's id; the POI object keeps its id afterwards.
	 */
	private static void deletePOI(RouteForecastSinglePointPOI poi) {
		PreparedStatement deleteStmt = null;
		String transaction = ""+Math.random();
		try {
			deleteStmt = DBProvider.prepareStatement("delete from is_poi_point where is_poi_id=?", transaction);
			deleteStmt.setLong(1, poi.getId());
			deleteStmt.executeUpdate();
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
			DBProvider.close(null, deleteStmt);
		}
	}	

}
