/*
 * Writes a polygon point of interest to the is_poi_polygon table according to its state. savePOI
 * picks the operation: a POI with id 0 is new and is inserted unless already deleted. A POI with
 * an id is deleted or updated only when dirty; otherwise nothing is written. Each private method
 * prepares its own statements under a random transaction key, prints and rolls back on any
 * exception, and closes its statements in finally. The outline is passed as text to
 * ST_GeomFromText with SRID 4326.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.data.PolygonPOI;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolygonPOIHelper {
	private static final Log log = LogFactory.getLog(PolygonPOIHelper.class);

	public static void savePOI(PolygonPOI poi) {
		// A new POI that was deleted before ever being saved causes no database call.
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
	
	private  static void insertPOI(PolygonPOI poi) {
		PreparedStatement idStmt = null, insertStmt = null;
		ResultSet idRes  = null;
		// A random number turned into a string is the key passed to prepareStatement and rollback
		// for this one operation.
		String transaction = ""+Math.random();
		try {
			// The id is drawn from the table's sequence in a separate query, prepared without a
			// transaction key, before the insert is built.
			idStmt = DBProvider.prepareStatement("select nextval('is_poi_polygon_is_poi_id_seq')", null);
			idRes = idStmt.executeQuery();
			// nextval returns exactly one row, so its first column is read directly.
			idRes.next();
			long id = idRes.getLong(1);
			log.info("POIid="+id);		
			// Values are positional and must follow the table's column order, with a fixed 'y' and
			// now() for both timestamps written into the text.
			String sql = "insert into public.is_poi_polygon values (?,?,?,'y',now(),?,now(),?, "
					+ "ST_GeomFromText(?,4326),"
					+ "?,?,?,?,?,?)";
			log.info("sql="+sql);
			insertStmt = DBProvider.prepareStatement(sql, transaction);
			insertStmt.setLong(1, id);
			insertStmt.setLong(2, DBProvider.getCurrentClientID());
			insertStmt.setLong(3, DBProvider.getCurrentOrgID());
			insertStmt.setLong(4, DBProvider.getCurrentUserID());
			insertStmt.setLong(5, DBProvider.getCurrentUserID());
			// toPolygon turns the point list into the text that ST_GeomFromText parses.
			insertStmt.setString(6, DBProvider.toPolygon(poi.getPoints()));
			insertStmt.setString(7, poi.getName());
			insertStmt.setString(8, poi.getDescription());
			insertStmt.setBoolean(9, true);
			// Colour is stored as three separate integer columns for red, green and blue.
			insertStmt.setInt(10, poi.getColor().getRed());
			insertStmt.setInt(11, poi.getColor().getGreen());
			insertStmt.setInt(12, poi.getColor().getBlue());
			insertStmt.addBatch();
			
			if( insertStmt != null) {
				insertStmt.executeBatch();
			}
			// The id is set on the POI only once the row is inserted.
			poi.setId(id);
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
			// Both statements are closed whether or not the insert succeeded; a statement that was
			// never prepared is still null here.
			DBProvider.close(idRes, idStmt);
			DBProvider.close(null, insertStmt);
		}		
	}

	/**
	 * Rewrites name, description, outline, colour and the update user and time for the row with
	 * the POI's id; creation columns are left as they are.
	 */
	private  static void updatePOI(PolygonPOI poi) {
		PreparedStatement updateStmt = null;
		String transaction = ""+Math.random();
		try {
			updateStmt = DBProvider.prepareStatement("update is_poi_polygon "
					+ "set name=?, "
						+ "description=?, "
						+ "geom=ST_GeomFromText(?,4326), "
						+ "updated=now(), "
						+ "updatedBy=?, "
						+ "red=?, "
						+ "green=?,"
						+ " blue=? where is_poi_id=?", transaction);
			updateStmt.setString(1, poi.getName());
			updateStmt.setString(2, poi.getDescription());
			updateStmt.setString(3, DBProvider.toPolygon(poi.getPoints()));
			updateStmt.setLong(4, DBProvider.getCurrentUserID());
			updateStmt.setInt(5, poi.getColor().getRed());
			updateStmt.setInt(6, poi.getColor().getGreen());
			updateStmt.setInt(7, poi.getColor().getBlue());
			updateStmt.setLong(8, poi.getId());
			updateStmt.executeUpdate();
			// Committed under the same key used to prepare the statement.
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
	 * Removes the row by id; the POI object keeps its id afterwards.
	 */
	private  static void deletePOI(PolygonPOI poi) {
		PreparedStatement deleteStmt = null;
		String transaction = ""+Math.random();
		try {
			deleteStmt = DBProvider.prepareStatement("delete from "
					+ "is_poi_polygon where is_poi_id=?", transaction);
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
