/*
 * Persists polygon POIs, choosing insert, update or delete from the POI's id, dirty and deleted
 * flags. flagSpeed selects the storage scheme. When false, the polygon goes to is_poi_pol, plus a
 * linking row in is_stops_route that carries the route-stop fields. When true, one row with the
 * speed and route id goes to is_poi_pol_speed. Geometry is sent as text from DBProvider.toPolygon
 * and parsed by ST_GeomFromText with SRID 4326. Failures are printed and followed by rollbacks
 * rather than thrown, so callers learn of them only through output and the log.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RouteFinderPolygonPOIHelper {

    private static final Log log = LogFactory.getLog(RouteFinderPolygonPOIHelper.class);

    /**
     * With id 0, a POI that is not deleted is inserted, and a deleted one is skipped because it
     * was never stored. With a non-zero id, a dirty POI is deleted or updated, and a clean one is
     * skipped. The SAVED line is logged in every case.
     */
    public static void savePOI(RouteFinderPolygonPOI poi,boolean flagSpeed) {
        if (poi.getId() == 0) {
            if (!poi.isDeleted())
                insertPOI(poi,flagSpeed);
        } else if (poi.isDirty()) {
            if (poi.isDeleted()) {
                deletePOI(poi,flagSpeed);
            } else {
                updatePOI(poi ,flagSpeed);
            }
        }
        log.info("SAVED poi=" + poi);
    }

    private static void insertPOI(RouteFinderPolygonPOI poi, boolean flagSpeed) {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        // A random name for each call; every write statement below is prepared under it, and the
        // rollback is given the same name.
        String transaction = "" + Math.random();
        String transactio = "" + Math.random();


        try {

            if (!flagSpeed) {
                // The id is drawn from the sequence with a null transaction name, before the
                // insert that uses it.
                stmt = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_seq')", null);
                rs = stmt.executeQuery();
                // A nextval select yields exactly one row, so the result of next() is not checked.
                rs.next();
                long id = rs.getLong(1);
                log.info("POIpolid=" + id);




                // Positional insert, so the values must follow the table's column order. The flag
                // 'Y', the now() pairs and the trailing 0 come from SQL; the eight placeholders
                // are filled by the setters below.
                String sql = "insert into adempiere.is_poi_pol values (?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,0)";
                log.info("sql=" + sql);
                pstmt = DBProvider.prepareStatement(sql, transaction);
                pstmt.setLong(1, id);
                pstmt.setLong(2, DBProvider.getCurrentClientID());
                pstmt.setLong(3, DBProvider.getCurrentOrgID());
                pstmt.setLong(4, DBProvider.getCurrentUserID());
                pstmt.setLong(5, DBProvider.getCurrentUserID());
                pstmt.setString(6, DBProvider.toPolygon(poi.getPoints()));
                pstmt.setString(7, poi.getName());
                pstmt.setString(8, poi.getDescription());
                pstmt.executeUpdate();
                // The id is set only after the first insert succeeds, so a failure there leaves
                // the POI at id 0 and a later save attempts the insert again.
                poi.setId(id);



                // Links the new polygon to its route. The timeBin and numDoc strings are cast to
                // numeric in SQL, so a non-numeric value makes the database reject this insert.
                sql = "insert into adempiere.is_stops_route(ad_client_id,ad_org_id,createdby,updatedby,is_route_id,end_route,start_route,is_statuslist_tz,is_statuslist_tc,is_timeofzone,is_poi_pol_id,is_stopsrouteline,is_statuslist1_tz,is_statuslist1_tc) values (?,?,?,?,?,?,?,?,?,?::numeric,?,?::numeric,?,?)";
                log.info("sql=" + sql);
                // Closes the first insert statement before pstmt is reused, because finally closes
                // only the last statement assigned.
                DBProvider.close(null, pstmt);
                pstmt = DBProvider.prepareStatement(sql, transaction);
                pstmt.setLong(1, DBProvider.getCurrentClientID());
                pstmt.setLong(2, DBProvider.getCurrentOrgID());
                pstmt.setLong(3, DBProvider.getCurrentUserID());
                pstmt.setLong(4, DBProvider.getCurrentUserID());
                pstmt.setLong(5, poi.getRouteID());
                pstmt.setString(6, poi.getEnd());
                pstmt.setString(7, poi.getStart());
                pstmt.setString(8, poi.getStatusZID());
                pstmt.setString(9, poi.getStatusTCID());
                pstmt.setString(10, poi.getTimeBin());
                pstmt.setLong(11, id);
                pstmt.setString(12, poi.getNumDoc());
                pstmt.setString(13, poi.getStatusExitZID());
                pstmt.setString(14, poi.getStatusExitTCID());


                pstmt.executeUpdate();

            } else {


                // Speed polygons use their own sequence and table and get no is_stops_route row.
                stmt = DBProvider.prepareStatement("select nextval('adempiere.is_poi_pol_speed_seq')", null);
                rs = stmt.executeQuery();
                rs.next();
                long id = rs.getLong(1);
                log.info("POIpolid=" + id);

                // Ten placeholders; the last two carry the speed and the route id.
                String sql = "insert into adempiere.is_poi_pol_speed values (?,?,?,'Y',now(),?,now(),?, ST_GeomFromText(?,4326),?,?,?,?)";
                log.info("sql=" + sql);
                pstmt = DBProvider.prepareStatement(sql, transaction);
                pstmt.setLong(1, id);
                pstmt.setLong(2, DBProvider.getCurrentClientID());
                pstmt.setLong(3, DBProvider.getCurrentOrgID());
                pstmt.setLong(4, DBProvider.getCurrentUserID());
                pstmt.setLong(5, DBProvider.getCurrentUserID());
                pstmt.setString(6, DBProvider.toPolygon(poi.getPoints()));
                pstmt.setString(7, poi.getName());
                pstmt.setString(8, poi.getDescription());
                pstmt.setLong(9, poi.getNumSpeed());
                pstmt.setLong(10, poi.getRouteID());
                pstmt.executeUpdate();
                poi.setId(id);


            }
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            // Closes the sequence query's result set and statement, then whichever insert
            // statement pstmt last held.
            DBProvider.close(rs, stmt);
            DBProvider.close(null, pstmt);
        }
    }

    private static void updatePOI(RouteFinderPolygonPOI poi, boolean flagSpeed) {
        PreparedStatement stmt = null;
        String transaction = "" + Math.random();
        String transactio = "" + Math.random();


        try {

            if (!flagSpeed) {


                // Rewrites the name, description and geometry by primary key and stamps updated
                // with now().
                stmt = DBProvider.prepareStatement("update adempiere.is_poi_pol set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=? where is_poi_pol_id=?", transaction);
                stmt.setString(1, poi.getName());
                stmt.setString(2, poi.getDescription());
                stmt.setString(3, DBProvider.toPolygon(poi.getPoints()));
                stmt.setLong(4, DBProvider.getCurrentUserID());
                stmt.setLong(5, poi.getId());
                stmt.executeUpdate();
                // Closed before stmt is reassigned, because finally closes only the last
                // statement.
                DBProvider.close(null, stmt);
                // The link row is matched by route id plus polygon id. The POI's routeID must
                // therefore equal the one used at insert; otherwise zero rows change and no error
                // is raised.
                stmt = DBProvider.prepareStatement("update adempiere.is_stops_route set updated = now(),updatedby = ?,end_route = ?,start_route = ?,is_statuslist_tz = ?,is_statuslist_tc = ?,is_timeofzone = ?::numeric,is_stopsrouteline = ?::numeric,is_statuslist1_tz = ?,is_statuslist1_tc = ? where is_route_id = ? and is_poi_pol_id = ?", transaction);
                stmt.setLong(1, DBProvider.getCurrentUserID());
                stmt.setString(2, poi.getEnd());
                stmt.setString(3, poi.getStart());
                stmt.setString(4, poi.getStatusZID());
                stmt.setString(5, poi.getStatusTCID());
                stmt.setString(6, poi.getTimeBin());
                stmt.setString(7, poi.getNumDoc());
                stmt.setString(8, poi.getStatusExitZID());
                stmt.setString(9, poi.getStatusExitTCID());
                stmt.setLong(10, poi.getRouteID());
                stmt.setLong(11, poi.getId());
                stmt.executeUpdate();
            } else {

                // The speed row is rewritten by its own id, including the speed; its route id
                // column is not touched.
                stmt = DBProvider.prepareStatement("update adempiere.is_poi_pol_speed set name=?, description=?, geom=ST_GeomFromText(?,4326), updated=now(), updatedBy=?,speed=? where is_poi_pol_speed_id=?", transaction);
                stmt.setString(1, poi.getName());
                stmt.setString(2, poi.getDescription());
                stmt.setString(3, DBProvider.toPolygon(poi.getPoints()));
                stmt.setLong(4, DBProvider.getCurrentUserID());
                stmt.setLong(5, poi.getNumSpeed());
                stmt.setLong(6, poi.getId());
                stmt.executeUpdate();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            DBProvider.close(null, stmt);
        }
    }

    /**
     * Reached only for a stored POI (non-zero id) that is dirty and deleted. Nothing here resets
     * its id.
     */
    private static void deletePOI(RouteFinderPolygonPOI poi,boolean flagSpeed) {
        PreparedStatement stmt = null;
        String transaction = "" + Math.random();
        String transactio = "" + Math.random();

        try {


            if (!flagSpeed) {
                // Removes the polygon row first, then its link row, both under the same
                // transaction name.
                stmt = DBProvider.prepareStatement("delete from adempiere.is_poi_pol where is_poi_pol_id=?", transaction);
                stmt.setLong(1, poi.getId());
                stmt.executeUpdate();
                DBProvider.close(null, stmt);
                stmt = DBProvider.prepareStatement("delete from adempiere.is_stops_route where is_route_id = ? and is_poi_pol_id = ?", transaction);
                stmt.setLong(1, poi.getRouteID());
                stmt.setLong(2, poi.getId());
                stmt.executeUpdate();
            } else

            {

                // Speed polygons have no link row, so a delete by id is enough.
                stmt = DBProvider.prepareStatement("delete from adempiere.is_poi_pol_speed where is_poi_pol_speed_id=?", transaction);
                stmt.setLong(1, poi.getId());
                stmt.executeUpdate();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                DBProvider.rollback(false,transaction);
                if (!flagSpeed)
                DBProvider.rollback(false,transactio);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            DBProvider.close(null, stmt);
        }
    }
}
