/*
 * Saves polygon POI zones to the adempiere schema, choosing by the flagSpeed argument between a
 * plain zone and a speed zone. A plain zone is an is_poi_pol row plus an is_transportation_zone
 * row linking it to a route. A speed zone is one is_poi_pol_speed row that carries its own speed
 * and route ID. savePOI is the public entry: it picks insert, update or delete from the POI's id,
 * dirty and deleted flags, and the private methods bind that POI's fields into prepared statements
 * under a randomly named transaction. Each method prints errors and rolls back; none is thrown to
 * the caller.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Real POI db helper. 
 */
public class RouteTaskPolygonPOIHelper {

    private static final Log log = LogFactory.getLog(RouteTaskPolygonPOIHelper.class);
    
    /**
     * An id of 0 marks a POI that has never been stored: it is inserted, unless it is already
     * flagged deleted, in which case nothing is written. A stored POI is touched only when dirty,
     * and is then deleted or updated according to its deleted flag. A clean stored POI writes
     * nothing but is still logged below.
     */
    public static void savePOI(RouteTaskPolygonPOI poi, boolean flagSpeed) {
        if (poi.getId() == 0) {
            if (!poi.isDeleted())
                insertPOI(poi, flagSpeed);
        }
        else if (poi.isDirty()) {
            if (poi.isDeleted()) {
                deletePOI(poi, flagSpeed);
            }
            else {
                updatePOI(poi, flagSpeed);
            }
        }
        
        log.info("SAVED poi=" + poi);
    }
    

    /**
     * Draws the new id from a database sequence before inserting, so the same id can be bound into
     * both the zone row and, for plain zones, its route link row. The id is then written back into
     * the POI so later saves take the update path.
     */
    private static void insertPOI(RouteTaskPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement ps = null;
        ResultSet re = null;
        PreparedStatement psAdd = null;
       

        
        // The text of a random double serves as the transaction name passed with each write
        // statement; the sequence query below is prepared with null instead.
        String transaction = new String(Math.random()+"");
        String transactio = new String(Math.random()+"");
        try {
        	if(flagSpeed==false){

            //create new poi zone
            ps = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_seq')", null);
            re = ps.executeQuery();
            // A nextval query returns exactly one row, so the result of next() is not checked.
            re.next();

            long id = re.getLong(1);
            log.info("POIpolid=" + id);
            
            // The statement has no column list, so the values must follow the table's column
            // order. The bound values are the id, client, org, the current user twice, the polygon
            // text, then name and description. 'Y', both now() timestamps and the trailing 0 are
            // fixed, and the polygon text is read as SRID 4326 (WGS 84).
            String sql = "insert into adempiere.is_poi_pol values " +
                    "(?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,0)";

            log.info("sql=" + sql);
            
            psAdd = DBProvider.prepareStatement(sql, transaction);

            int i = 1;
            psAdd.setLong(i++, id);
            psAdd.setLong(i++, DBProvider.getCurrentClientID());
            psAdd.setLong(i++, DBProvider.getCurrentOrgID());
            psAdd.setLong(i++, DBProvider.getCurrentUserID());
            psAdd.setLong(i++, DBProvider.getCurrentUserID());            
            psAdd.setString(i++, DBProvider.toPolygon(poi.getPoints()));
            
            psAdd.setString(i++, poi.getName());
            psAdd.setString(i++, poi.getDescription());
            
            psAdd.executeUpdate();
            
            // Set only after the zone row was inserted, so a failure before this point leaves the
            // id at 0 and the next save attempts an insert again.
            poi.setId(id);
            
            //add route line POI relation
            sql = "insert into adempiere.is_transportation_zone(ad_client_id,ad_org_id,createdby," +
					"updatedby,is_route_id,end_route,start_route,is_statuslist_tz," +
					"is_statuslist_tc,is_timeofzone,is_poi_pol_id," +
					"is_stopsrouteline,is_statuslist1_tz,is_statuslist1_tc,is_tranportation_id) " +
					"values " +
					"(?,?,?," +
					"?,?,?,?,?," +
					"?,?::numeric,?," +
					"?::numeric,?,?,?)";

            log.info("sql=" + sql);
            // The zone insert statement is closed before psAdd is reused, because the finally
            // block closes only the statement psAdd holds last.
            DBProvider.close(null, psAdd);
            psAdd = DBProvider.prepareStatement(sql, transaction);

	            // Bound in the order of the column list: client, org, the user twice, route, end,
	            // start, the StatusZID/StatusTCID pair, the time bin (cast to numeric in SQL), the
	            // new zone id, NumDoc (also cast to numeric), the exit pair and the transportation
	            // id.
	            i = 1;
	            psAdd.setLong(i++, DBProvider.getCurrentClientID());
	            psAdd.setLong(i++, DBProvider.getCurrentOrgID());
	            psAdd.setLong(i++, DBProvider.getCurrentUserID());
	            psAdd.setLong(i++, DBProvider.getCurrentUserID());    
	            psAdd.setLong(i++, poi.getRouteID());
	            
	            psAdd.setString(i++, poi.getEnd());
	            psAdd.setString(i++, poi.getStart());
	            psAdd.setString(i++, poi.getStatusZID());
	            psAdd.setString(i++, poi.getStatusTCID());
	             
	            psAdd.setString(i++, poi.getTimeBin());
	            psAdd.setLong(i++, id);
	            
	            psAdd.setString(i++, poi.getNumDoc());
	            psAdd.setString(i++, poi.getStatusExitZID());            
	            psAdd.setString(i++, poi.getStatusExitTCID());
	            psAdd.setLong(i++, poi.getIsTranportationID());
	            
	            psAdd.executeUpdate();
        	}
        	
        	else{
        		 //create new speed poi zone
                ps = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_speed_seq')", null);
                re = ps.executeQuery();
                re.next();

                // Speed zones draw from their own sequence, so their ids are counted separately
                // from plain zone ids.
                long id = re.getLong(1);
                log.info("POIpolid=" + id);
                
                // Unlike the plain zone, the speed row stores the speed and route ID in its last
                // two columns, and no is_transportation_zone link is written.
                String sql = "insert into adempiere.is_poi_pol_speed values " +
                        "(?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,?,?)";

                log.info("sql=" + sql);
                
                psAdd = DBProvider.prepareStatement(sql, transaction);

                int i = 1;
                psAdd.setLong(i++, id);
                psAdd.setLong(i++, DBProvider.getCurrentClientID());
                psAdd.setLong(i++, DBProvider.getCurrentOrgID());
                psAdd.setLong(i++, DBProvider.getCurrentUserID());
                psAdd.setLong(i++, DBProvider.getCurrentUserID());            
                psAdd.setString(i++, DBProvider.toPolygon(poi.getPoints()));
                
                psAdd.setString(i++, poi.getName());
                psAdd.setString(i++, poi.getDescription());
                psAdd.setLong(i++, poi.getNumSpeed());
                psAdd.setLong(i++, poi.getRouteID());
                
                psAdd.executeUpdate();
                
                poi.setId(id);
        	}
        }
        catch (SQLException ex) {
            // Handles an SQL error by printing the trace and rolling back by transaction name; if
            // the rollback itself fails, that failure is only printed.
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
				if(flagSpeed==false){
					DBProvider.rollback(false, transactio);
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        catch (Exception ex) {
            // Any other exception, such as a runtime exception raised while binding a POI field,
            // gets the same print-and-rollback handling.
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
				if(flagSpeed==false){
					DBProvider.rollback(false, transactio);
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        finally {
            // Closes the sequence query's result set and statement, then the last insert
            // statement, whether or not the writes succeeded.
            DBProvider.close(re, ps);
            DBProvider.close(null, psAdd);
        }
    }


    /**
     * Rewrites rows keyed by the POI's stored id. For a plain zone it updates the polygon row and
     * then the matching route link row; for a speed zone it updates only the speed row, including
     * its speed. The new polygon replaces the stored geometry whole.
     */
    private static void updatePOI(RouteTaskPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement ps = null;

        String transaction = new String(Math.random()+"");
        
        String transactio = new String(Math.random()+"");
        try {
        	
			if (flagSpeed == false) {
				ps = DBProvider.prepareStatement("update adempiere.is_poi_pol set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=? where is_poi_pol_id=?", transaction);
				

				// Logs a readable form of the statement built from the raw point list, not the
				// polygon text that is actually bound below.
				log.info("update adempiere.is_poi_pol set name=" + poi.getName()
						+ ", description=" + poi.getDescription()
						+ ", geom=ST_GeomFromText(" + poi.getPoints()
						+ ",4326)," + " updated=now(), updatedBy="
						+ DBProvider.getCurrentUserID()
						+ " where is_poi_pol_id=" + poi.getId());

				ps.setString(1, poi.getName());
				ps.setString(2, poi.getDescription());
				ps.setString(3, DBProvider.toPolygon(poi.getPoints()));
				ps.setLong(4, DBProvider.getCurrentUserID());
				ps.setLong(5, poi.getId());
				ps.executeUpdate();

				// Closed before ps is reassigned, because the finally block closes only the last
				// statement.
				DBProvider.close(null, ps);
				// The link row is matched on route, zone id and transportation id together, so if
				// the POI's route or transportation id differs from the stored row, no row matches
				// and the update changes nothing.
				ps = DBProvider.prepareStatement(
						"update adempiere.is_transportation_zone set updated = now(),updatedby = ?,end_route = ?,start_route = ?,is_statuslist_tz = ?,is_statuslist_tc = ?," +
						"is_timeofzone = ?::numeric,is_stopsrouteline = ?::numeric,is_statuslist1_tz = ?,is_statuslist1_tc = ? " +
						"where is_route_id = ? and is_poi_pol_id = ? and is_tranportation_id = ?",
						transaction);

				log.info("update adempiere.is_transportation_zone set updated = now(),updatedby = " + DBProvider.getCurrentUserID() + "," +
						"end_route = '" + poi.getEnd() + "',start_route = '" + poi.getStart() + "',is_statuslist_tz = '" + poi.getStatusZID() + "'," +
						"is_statuslist_tc = '" + poi.getStatusTCID() + "',is_timeofzone = '" + poi.getTimeBin() + "'::numeric,is_stopsrouteline = '" + poi.getNumDoc() + "'::numeric,"+
						"is_statuslist1_tz = '" + poi.getStatusExitZID() + "',is_statuslist1_tc = '" + poi.getStatusExitTCID() + "' where is_route_id = " +
								poi.getRouteID() + " and is_poi_pol_id = " + poi.getId() + " and is_tranportation_id = " + poi.getIsTranportationID());
				
				ps.setLong(1, DBProvider.getCurrentUserID());
				log.info("NO SPEED END = "+poi.getEnd()+" START = "+poi.getStart());
				ps.setString(2, poi.getEnd());
				ps.setString(3, poi.getStart());
				ps.setString(4, poi.getStatusZID());
				ps.setString(5, poi.getStatusTCID());
				// The time bin and document number are bound as strings and cast to numeric by the
				// SQL, so text that is not numeric makes the database reject the statement.
				ps.setString(6, poi.getTimeBin());
				ps.setString(7, poi.getNumDoc());
				ps.setString(8, poi.getStatusExitZID());
				ps.setString(9, poi.getStatusExitTCID());
				ps.setLong(10, poi.getRouteID());
				ps.setLong(11, poi.getId());
				ps.setLong(12, poi.getIsTranportationID());
				ps.executeUpdate();

			}else{
				log.info("SPEED END = "+poi.getEnd()+" START = "+poi.getStart());
				// updated is set by now() in SQL, while updatedBy is bound from the current user.
				ps = DBProvider.prepareStatement("update adempiere.is_poi_pol_speed set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=?,speed=? where is_poi_pol_speed_id=?", transaction);
				ps.setString(1, poi.getName());
				ps.setString(2, poi.getDescription());
				ps.setString(3, DBProvider.toPolygon(poi.getPoints()));
				ps.setLong(4, DBProvider.getCurrentUserID());
				ps.setLong(5, poi.getNumSpeed());
				ps.setLong(6, poi.getId());
				ps.executeUpdate();
			}
		}
			catch (SQLException ex) {
				ex.printStackTrace();
	            try {
					DBProvider.rollback(false, transaction);
					if(flagSpeed==false){
						DBProvider.rollback(false, transactio);
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
	        }
	        catch (Exception ex) {
	            ex.printStackTrace();
	            try {
					DBProvider.rollback(false, transaction);
					if(flagSpeed==false){
						DBProvider.rollback(false, transactio);
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
	        }
        finally {
            DBProvider.close(null, ps);
        }
    }

    
    /**
     * For a plain zone only the route link row in is_transportation_zone is removed, matched on
     * route, zone id and transportation id. For a speed zone, the speed row is deleted by its id.
     */
    private static void deletePOI(RouteTaskPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement ps = null;
        
        String transaction = new String(Math.random()+"");
        String transactio = new String(Math.random()+"");
        try {
			if (flagSpeed == false) {
				ps = DBProvider
						.prepareStatement(
								"delete from adempiere.is_transportation_zone where is_route_id = ? and is_poi_pol_id = ? and is_tranportation_id = ?",
								transaction);
				ps.setLong(1, poi.getRouteID());
				ps.setLong(2, poi.getId());
				ps.setLong(3, poi.getIsTranportationID());
				ps.executeUpdate();
			} else {
				ps = DBProvider.prepareStatement(
						"delete from adempiere.is_poi_pol_speed where is_poi_pol_speed_id=?", transaction);
				ps.setLong(1, poi.getId());
				ps.executeUpdate();
			}
		}catch (SQLException ex) {
			ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
				if(flagSpeed==false){
					DBProvider.rollback(false, transactio);
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
				if(flagSpeed==false){
					DBProvider.rollback(false, transactio);
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        finally {
            DBProvider.close(null, ps);
        }
    }
}
