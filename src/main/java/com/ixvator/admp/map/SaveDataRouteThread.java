/*
 * Runs on its own thread so that database writes do not block the caller. A track with no
 * waypoints makes run return at once, without calling saveDone. The route row's id comes from
 * is_route_seq, and the point rows use the same id to reference it. Each point insert gets its own
 * transaction name and its own error handling, so one failed point is printed and rolled back
 * while the loop carries on.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background thread that stores a track as a route: one is_route row with the whole line, then one
 * is_route_points row per waypoint. panel.saveDone is called after both steps and is told whether
 * the route row was written; point rows are written only if it was.
 */
public class SaveDataRouteThread extends Thread {
    private MapViewer panel;
    private String name = null;
    private String start = null;
    private String end = null;
    private VehicleTrack trackData = null;
    private int distance = 0;
    private GDirectionsRequest request;
    private static final Log log = LogFactory.getLog(SaveDataRouteThread.class);

    public SaveDataRouteThread(MapViewer panel, String name, String start, String end, int distance, VehicleTrack trackData) {
        super("SaveDataRouteThread");
        this.panel = panel;
        this.name = name;
        this.start = start;
        this.end = end;
        this.distance = distance;
        this.trackData = trackData;
    }

    public void run() {	
        String transaction = null;
        PreparedStatement insertStmt = null;
        long ID;
        PreparedStatement idStmt = null;
        ResultSet idRes = null;
        ID = 0;
        int h = 0;
        String insertSql = null;
        String line = null;
        int numPoints = 0;
        int checkNumPoints=0;  
        
        // long tracks are thinned out: every third point is skipped
        if (trackData.getWaypoints().size() >500) numPoints = 2;
        if (trackData.getWaypoints().size()==0) return ;
        line = "GeomFromText('LINESTRING(";
        for (h=0; h<trackData.getWaypoints().size(); h++) {
        	// With numPoints 2 the counter skips every third point: h = 0 and 1 are added, h = 2
        	// is skipped and resets the counter, then h = 3 and 4 are added. With numPoints 0 the
        	// test never holds and every point is kept.
        	if (checkNumPoints==numPoints && numPoints !=0){
        		checkNumPoints=0;
			} else {
				// h = 0 is always kept, so every kept point except the first is preceded by a
				// comma.
				if (h !=0)
					line += ","; 
					// The point is appended for every kept h; only the comma depends on the if.
					// The order is longitude then latitude, because WKT puts x before y, and 4326
					// is WGS 84.
					line +=  trackData.getWaypoints().get(h).getPosition().getLongitude() + " " + trackData.getWaypoints().get(h).getPosition().getLatitude();;
				checkNumPoints++;
			}
        }
        
        line +=  ")', 4326)";
        
        // numPoints is reset to 0, so the point loop keeps every waypoint. For example, a
        // 600-point track gives a 400-vertex line but 600 point rows.
        numPoints = 0;
        checkNumPoints=0;  
        try {
        	// Fetches the next route id first, because the insert below writes it as a literal.
        	idStmt = DBProvider.prepareStatement("select nextval('adempiere.is_route_seq')", null);
        	idRes = idStmt.executeQuery();
            idRes.next();
            ID = idRes.getLong(1);
            // The name, end and start values are bound as parameters; the numbers and the
            // LINESTRING text are concatenated into the SQL. The description column gets a fixed
            // literal.
            insertSql =      	
          	   	   "insert into adempiere.is_route(is_route_id,ad_client_id,ad_org_id,name,range_route,description,is_route_to,is_route_from,line) values("+
          	   	   ID+","+
                   DBProvider.getCurrentClientID()+","+
                   DBProvider.getCurrentOrgID()+","+
                   "?,"+
                   distance+","+
                   "'    '"+","+
                   "?,"+
                   "?,"+
                   line+ ")";
        	if (insertStmt == null)
        		insertStmt = DBProvider.prepareStatement(insertSql, transaction);
        	// Parameter 2 fills is_route_to with end and parameter 3 fills is_route_from with
        	// start, following the column order of the insert.
        	insertStmt.setString(1, name);
        	insertStmt.setString(2, end);
        	insertStmt.setString(3, start);
        	insertStmt.addBatch();
    		if (insertStmt != null){
    			insertStmt.executeBatch();
            }
        } catch (Exception e) {
          	e.printStackTrace();
          	// A zero ID marks failure both for the point loop and for saveDone.
          	ID = 0;
          	if ((e instanceof SQLException) && ((SQLException)e).getNextException() != null) {
          		((SQLException)e).getNextException().printStackTrace();
          	}
          	try {
				DBProvider.rollback(true, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        } finally {
    		// The finally block closes the insert statement and the sequence query in both the
    		// success and failure cases.
    		DBProvider.close(null, insertStmt);        
    		DBProvider.close(idRes, idStmt);
        }
        transaction = null;
        insertStmt = null;
        insertSql = null;
        idStmt = null;
        idRes = null;        
        // ID is 0 if the sequence query or the route insert failed; then no points are written.
        if (ID != 0 && trackData.getWaypoints().size() != 0) {
        for (h=0; h<trackData.getWaypoints().size(); h++) {
        	if (checkNumPoints==numPoints && numPoints !=0){
        		checkNumPoints=0;
			} else {
	            transaction = null;
	            insertStmt = null;
	            try {  
	                // Each point gets its own transaction name, built from Math.random().
	                transaction ="InsertRoute"+Math.random();
	                insertSql =   	
				        			"insert into adempiere.is_route_points(ad_client_id,ad_org_id,is_route_id,geom) values("+
				        			DBProvider.getCurrentClientID()+","+
				        			DBProvider.getCurrentOrgID()+","+
				        			ID+", "+
				        			"PointFromText('POINT("+
				        			trackData.getWaypoints().get(h).getPosition().getLongitude() + " "+
				        			trackData.getWaypoints().get(h).getPosition().getLatitude() + ")', 4326))"; 
			            
					// The statement is always null here because it was cleared just above, so each
					// point prepares a fresh one.
					if (insertStmt == null)
						insertStmt = DBProvider.prepareStatement(insertSql, transaction);
					insertStmt.addBatch();
					if (insertStmt != null){
						insertStmt.executeBatch();
			        }
	        } catch (Exception e) {
	          	e.printStackTrace();
	          	if ((e instanceof SQLException) && ((SQLException)e).getNextException() != null) {
	          		((SQLException)e).getNextException().printStackTrace();
	          	}
	          	try {
					DBProvider.rollback(true, transaction);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
	        } finally {
	    		// Closes this point's statement before the next iteration.
	    		DBProvider.close(null, insertStmt);        
	        }
			checkNumPoints++;
	    }
        }
    }
    // Runs on this background thread, not the Swing event thread; the second argument is true only
    // if the route row was written.
    panel.saveDone(name, ID != 0);
    }
}
