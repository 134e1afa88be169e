/*
 * Persists polygon points of interest, choosing insert, update or delete from the entity's id,
 * dirty and deleted flags. The flagSpeed argument selects one of two storage paths. The plain path
 * writes a polygon row in is_poi_pol plus a row in is_stops_route keyed by route id and polygon
 * id. The speed path writes a single is_poi_pol_speed row that itself holds the speed and route
 * id. Each write method runs its statements under one random transaction name, and on any
 * exception it prints the trace and rolls back instead of throwing.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DB Helper for polygon POI entity
 */ 
public class RouteForecastPolygonPOIHelper {

	private static final Log log = LogFactory.getLog(RouteForecastPolygonPOIHelper.class);
    
	/**
	 * An id of 0 means the entity was never stored, so it is inserted unless already marked
	 * deleted. A stored entity is written only when dirty; for example, id 5, dirty and deleted
	 * leads to a delete. The log line runs in every case, including when nothing was written or a
	 * write failed inside a helper.
	 */
	public static void savePOI(RouteForecastPolygonPOI poi, boolean flagSpeed) {
        if (poi.getId() == 0) {
            if (!poi.isDeleted())
                insertPOI(poi, flagSpeed);
        } else if (poi.isDirty()) {
            if (poi.isDeleted()) {
                deletePOI(poi, flagSpeed);
            } else {
                updatePOI(poi, flagSpeed);
            }
        }
        log.info("SAVED poi="+poi);
    }

    /**
     * Insert new entity to DB
     * @param poi entity
     */
    private static void insertPOI(RouteForecastPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement idStmt = null;
        ResultSet idRes = null;
        PreparedStatement insertStmt = null;
        // The random string names the transaction that the statements of this call share, so a
        // rollback on failure covers every insert made here.
        String transaction = String.valueOf(Math.random());
        String polTransaction = String.valueOf(Math.random());
        try
        {
        	if (!flagSpeed) {
	            // The id is drawn from the sequence before inserting, on a statement with no
	            // transaction name, because it is needed both as the new row's key and as the link
	            // value in is_stops_route. In PostgreSQL a value taken by nextval is not returned
	            // on rollback.
	            idStmt = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_seq')", null);
	            idRes = idStmt.executeQuery();
	            idRes.next();
	            long id = idRes.getLong(1);
	            log.info("POIpolid="+id);
	        	// No column list is given, so the placeholder order, the literal 'Y', the now()
	        	// calls and the trailing 0 must line up with the table's column order.
	        	String sql1 = "insert into adempiere.is_poi_pol values (?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,0)";
	            log.info("sql="+sql1);
	
	            insertStmt = DBProvider.prepareStatement(sql1, transaction);
	            insertStmt.setLong(1, id); // is_poi_pol_id
	            insertStmt.setLong(2, DBProvider.getCurrentClientID()); // AD_Client_ID
	            insertStmt.setLong(3, DBProvider.getCurrentOrgID()); // AD_Org_ID
	            insertStmt.setLong(4, DBProvider.getCurrentUserID()); // CreatedBy
	            insertStmt.setLong(5, DBProvider.getCurrentUserID()); // UpdatedBy
	            // The positions are turned into geometry text that ST_GeomFromText parses with
	            // SRID 4326, the WGS 84 longitude/latitude system.
	            insertStmt.setString(6, DBProvider.toPolygon(poi.getPoints())); // Geom
	            insertStmt.setString(7, poi.getName()); // Name
	            insertStmt.setString(8, poi.getDescription()); // Description
	            insertStmt.executeUpdate();
	            // Setting the id here makes the entity count as stored, so the next savePOI takes
	            // the update or delete branch instead of inserting again.
	            poi.setId(id);
	            
	        	String sql2 = "insert into adempiere.is_stops_route(ad_client_id,ad_org_id,createdby,updatedby,is_route_id,end_route,start_route,is_statuslist_tz,is_statuslist_tc,is_timeofzone,is_poi_pol_id,is_stopsrouteline,is_statuslist1_tz,is_statuslist1_tc)" 
		        	+" values (?,?,?,?,?,?,?,?,?,?::numeric,?,?::numeric,?,?)";
		            log.info("sql="+sql2);
		
		            // The polygon-row statement is closed before the variable is reused, because
		            // the finally block closes only the statement the variable holds at the end.
		            DBProvider.close(null, insertStmt);
		            insertStmt = DBProvider.prepareStatement(sql2, transaction);
		            insertStmt.setLong(1, DBProvider.getCurrentClientID()); // AD_Client_ID
		            insertStmt.setLong(2, DBProvider.getCurrentOrgID()); // AD_Org_ID
		            insertStmt.setLong(3, DBProvider.getCurrentUserID()); // CreatedBy
		            insertStmt.setLong(4, DBProvider.getCurrentUserID()); // UpdatedBy
		            insertStmt.setLong(5, poi.getRouteID()); // is_route_id
		            insertStmt.setString(6, poi.getEnd()); // end_route
		            insertStmt.setString(7, poi.getStart()); // start_route
		            insertStmt.setString(8, poi.getStatusZID()); // is_statuslist_tz
		            insertStmt.setString(9, poi.getStatusTCID()); // is_statuslist_tc
		            insertStmt.setString(10, poi.getTimeBin()); // is_timeofzone
		            insertStmt.setLong(11, id); // is_poi_pol_id
		            insertStmt.setString(12, poi.getNumDoc()); // is_stopsrouteline
		            insertStmt.setString(13, poi.getStatusExitZID()); // is_statuslist1_tz
		            insertStmt.setString(14, poi.getStatusExitTCID()); // is_statuslist1_tc
		            insertStmt.executeUpdate();
        	}else{
	            // The speed path uses its own sequence and table and adds no is_stops_route row,
	            // because the route id goes into the speed row.
	            idStmt = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_speed_seq')", null);
	            idRes = idStmt.executeQuery();
	            idRes.next();
	            long id = idRes.getLong(1);
	            log.info("POIpolid="+id);
	        	// The last two of the ten placeholders take the speed and the route id.
	        	String sql1 = "insert into adempiere.is_poi_pol_speed values (?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,?,?)";
	            log.info("sql="+sql1);
	
	            insertStmt = DBProvider.prepareStatement(sql1, transaction);
	            insertStmt.setLong(1, id); // is_poi_pol_speed_id
	            insertStmt.setLong(2, DBProvider.getCurrentClientID()); // AD_Client_ID
	            insertStmt.setLong(3, DBProvider.getCurrentOrgID()); // AD_Org_ID
	            insertStmt.setLong(4, DBProvider.getCurrentUserID()); // CreatedBy
	            insertStmt.setLong(5, DBProvider.getCurrentUserID()); // UpdatedBy
	            insertStmt.setString(6, DBProvider.toPolygon(poi.getPoints())); // Geom
	            insertStmt.setString(7, poi.getName()); // Name
	            insertStmt.setString(8, poi.getDescription()); // Description
	            insertStmt.setLong(9, poi.getNumSpeed()); // Speed
	            insertStmt.setLong(10, poi.getRouteID());
	            insertStmt.executeUpdate();
	            poi.setId(id);
        	}
        } catch(SQLException e){e.printStackTrace(); try {DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } catch(Exception e){e.printStackTrace(); try {DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } finally {
            // The finally block releases the id query and whichever insert statement was prepared
            // last, on success and on failure.
            DBProvider.close(idRes, idStmt);
            DBProvider.close(null, insertStmt);
        }
    }

    /**
     * Update an existing entity in DB
     * @param poi entity
     */
    private static void updatePOI(RouteForecastPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement updateStmt = null;
        String transaction = String.valueOf(Math.random());
        String polTransaction = String.valueOf(Math.random());
        try
        {
        	if (!flagSpeed) {
	            // The polygon row is matched by its own id. Only the name, description, geometry
	            // and updater fields change; creation data stays as inserted.
	            String sql = "update adempiere.is_poi_pol set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=? where is_poi_pol_id=?";
	            updateStmt = DBProvider.prepareStatement(sql, transaction);
	            updateStmt.setString(1, poi.getName()); // Name
	            updateStmt.setString(2, poi.getDescription()); // Description
	            updateStmt.setString(3, DBProvider.toPolygon(poi.getPoints())); // Geom
	            updateStmt.setLong(4, DBProvider.getCurrentUserID()); // UpdatedBy
	            updateStmt.setLong(5, poi.getId()); // is_poi_pol_id
	            updateStmt.executeUpdate();
	            
	            // The linked row is found by both route id and polygon id. If the entity's route
	            // id does not match the stored row, no row is updated, and because the update
	            // count is not checked, nothing reports it.
	            sql = "update adempiere.is_stops_route set updated = now(),updatedby = ?,end_route = ?,start_route = ?,is_statuslist_tz = ?,is_statuslist_tc = ?,is_timeofzone = ?::numeric,is_stopsrouteline = ?::numeric,is_statuslist1_tz = ?,is_statuslist1_tc = ? where is_route_id = ? and is_poi_pol_id = ?";
	            // The first statement is closed before the variable is reassigned, so only the
	            // second one is left for the finally block.
	            DBProvider.close(null, updateStmt);
	            updateStmt = DBProvider.prepareStatement(sql, transaction);
	            updateStmt.setLong(1, DBProvider.getCurrentUserID()); // updatedby
	            updateStmt.setString(2, poi.getEnd()); // end_route
	            updateStmt.setString(3, poi.getStart()); // start_route
	            updateStmt.setString(4, poi.getStatusZID()); // is_statuslist_tz
	            updateStmt.setString(5, poi.getStatusTCID()); // is_statuslist_tc
	            updateStmt.setString(6, poi.getTimeBin()); // timeofzone
	            updateStmt.setString(7, poi.getNumDoc()); // is_stopsrouteline
	            updateStmt.setString(8, poi.getStatusExitZID()); // is_statuslist1_tz
	            updateStmt.setString(9, poi.getStatusExitTCID()); // is_statuslist1_tc
	            updateStmt.setLong(10, poi.getRouteID()); // is_route_id
	            updateStmt.setLong(11, poi.getId()); // is_poi_pol_id
	            updateStmt.executeUpdate();
        	}else{
	            // The speed update rewrites the speed along with the shape but leaves the route id
	            // column as it was inserted.
	            String sql = "update adempiere.is_poi_pol_speed set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=?,speed=? where is_poi_pol_speed_id=?";
	            updateStmt = DBProvider.prepareStatement(sql, transaction);
	            updateStmt.setString(1, poi.getName()); // Name
	            updateStmt.setString(2, poi.getDescription()); // Description
	            updateStmt.setString(3, DBProvider.toPolygon(poi.getPoints())); // Geom
	            updateStmt.setLong(4, DBProvider.getCurrentUserID()); // UpdatedBy
	            updateStmt.setLong(5, poi.getNumSpeed()); // Speed
	            updateStmt.setLong(6, poi.getId()); // is_poi_pol_speed_id
	            updateStmt.executeUpdate();
        	}
        } catch(SQLException e){e.printStackTrace(); try{DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } catch(Exception e){e.printStackTrace(); try{DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } finally {
            DBProvider.close(null, updateStmt);
        }
    }

    /**
     * Delete entity
     * @param poi entity
     */
    private static void deletePOI(RouteForecastPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement deleteStmt = null;
        String transaction = String.valueOf(Math.random());
        String polTransaction = String.valueOf(Math.random());
        try
        {
        	if (!flagSpeed) {
	            // Both deletes share one transaction name, so an error in the second one rolls
	            // back the first.
	            String sql = "delete from adempiere.is_poi_pol where is_poi_pol_id=?";
	            deleteStmt = DBProvider.prepareStatement(sql, transaction);
	            deleteStmt.setLong(1, poi.getId()); // is_poi_pol_id
	            deleteStmt.executeUpdate();
	            
	            // The link row is matched on the same route and polygon id pair that the update
	            // uses.
	            sql = "delete from adempiere.is_stops_route where is_route_id = ? and is_poi_pol_id = ?";
	            DBProvider.close(null, deleteStmt);
	            deleteStmt = DBProvider.prepareStatement(sql, transaction);
	            deleteStmt.setLong(1, poi.getRouteID()); // is_route_id
	            deleteStmt.setLong(2, poi.getId()); // is_poi_pol_id
	            deleteStmt.executeUpdate();
        	}else{
        		// The speed path has a single row to remove, keyed by its own id.
        		String sql = "delete from adempiere.is_poi_pol_speed where is_poi_pol_speed_id=?";
	            deleteStmt = DBProvider.prepareStatement(sql, transaction);
	            deleteStmt.setLong(1, poi.getId()); // is_poi_pol_speed_id
	            deleteStmt.executeUpdate();
        	}
        } catch(SQLException e){e.printStackTrace(); try{DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } catch(Exception e){e.printStackTrace(); try{DBProvider.rollback(false, transaction);if(!flagSpeed) DBProvider.rollback(false, polTransaction);} catch (SQLException e1) {e1.printStackTrace();		}
        } finally {
            // The statement left in the variable is closed whether or not the delete succeeded.
            DBProvider.close(null, deleteStmt);
        }
    }
}
