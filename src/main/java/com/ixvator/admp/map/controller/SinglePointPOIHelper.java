/*
 * Writes a single-location point of interest to the is_poi_point table. savePOI picks the
 * operation as the polygon helper does: id 0 and not deleted means insert, a nonzero dirty id
 * means delete or update, and anything else writes nothing. Coordinates are written into the SQL
 * text as an EWKT point with SRID 4326, while the other values are bound as parameters. Each
 * operation uses its own random transaction key, commits on success, and prints and rolls back on
 * any exception.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.data.SinglePointPOI;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SinglePointPOIHelper {
	private static final Log log = LogFactory.getLog(SinglePointPOIHelper.class);

	public static void savePOI(SinglePointPOI poi) {
		if( poi.getId() == 0L ) {
			if (!poi.isDeleted())
				insertPOI(poi);
		} else if( poi.isDirty() ) {
			if( poi.isDeleted() ) {
				deletePOI(poi);
			} else {
				updatePOI(poi);
			}
		}
		
		log.info("SAVED poi="+poi);
	}
	
	private  static void insertPOI(SinglePointPOI poi) {
		PreparedStatement idStmt = null, insertStmt = null;
		ResultSet idRes  = null;
		String transaction = ""+Math.random();
		try {
			idStmt = DBProvider.prepareStatement("select nextval('is_poi_point_is_poi_id_seq')", null);
			idRes = idStmt.executeQuery();
			idRes.next();
			long id = idRes.getLong(1);
			log.info("POIid="+id);		
			// EWKT puts longitude before latitude, so getLongitude is concatenated first.
			String sql = "insert into is_poi_point values (?,?,?,'y',now(),?,now(),?, "
					+ "GeomFromEWKT('SRID=4326;POINT("+poi.getPoint().getLongitude()+" "+poi.getPoint().getLatitude()+")'),"
					+ "?,?,?,?,?)";
			log.info("sql="+sql);
			insertStmt = DBProvider.prepareStatement(sql, transaction);
			// Ten bound values; since the geometry is already in the text, the name follows the
			// update user directly at index 6.
			insertStmt.setLong(1, id);
			insertStmt.setLong(2, DBProvider.getCurrentClientID());
			insertStmt.setLong(3, DBProvider.getCurrentOrgID());
			insertStmt.setLong(4, DBProvider.getCurrentUserID());
			insertStmt.setLong(5, DBProvider.getCurrentUserID());
			insertStmt.setString(6, poi.getName());
			insertStmt.setString(7, poi.getDescription());
			insertStmt.setInt(8, poi.getColor().getRed());
			insertStmt.setInt(9, poi.getColor().getGreen());
			insertStmt.setInt(10, poi.getColor().getBlue());
			insertStmt.executeUpdate();
			// The id is stored on the POI before the commit, so it stays set even if the commit
			// throws.
			poi.setId(id);
			DBProvider.commit(true, transaction);
		} catch(SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch(Exception e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Closes the id query and the insert statement separately; either may be null if
			// preparation failed.
			DBProvider.close(idRes, idStmt);
			DBProvider.close(null, insertStmt);
		}		
	}

	/**
	 * Updates name, description, point and the update user and time; colour columns are not part
	 * of this statement.
	 */
	private  static void updatePOI(SinglePointPOI poi) {
		PreparedStatement updateStmt = null;
		String transaction = ""+Math.random();
		try {
			updateStmt = DBProvider.prepareStatement("update is_poi_point "
					+ "set name=?, "
						+ "description=?, "
						+ "geom=GeomFromEWKT('SRID=4326;POINT("+poi.getPoint().getLongitude()+" "+poi.getPoint().getLatitude()+")'), "
						+ "updated=now(), "
						+ "updatedBy=? "
						+ "where is_poi_id=?", transaction);
			updateStmt.setString(1, poi.getName());
			updateStmt.setString(2, poi.getDescription());
			updateStmt.setLong(3, DBProvider.getCurrentUserID());
			updateStmt.setLong(4, poi.getId());
			updateStmt.executeUpdate();
			DBProvider.commit(true, transaction);
		} catch(SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch(Exception e) {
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
	 * Deletes the row by id and commits under its own key.
	 */
	private  static void deletePOI(SinglePointPOI poi) {
		PreparedStatement deleteStmt = null;
		String transaction = ""+Math.random();
		try {
			deleteStmt = DBProvider.prepareStatement("delete from "
					+ "is_poi_point where is_poi_id=?", transaction);
			deleteStmt.setLong(1, poi.getId());
			deleteStmt.executeUpdate();
			DBProvider.commit(true, transaction);
		} catch(SQLException e) {
			e.printStackTrace();
			try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch(Exception e) {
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
