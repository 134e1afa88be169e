/*
 * Saves single-point POIs to the is_poi_point table. savePOI chooses insert, update or delete from
 * the POI's id, dirty and deleted flags. Each private method runs its statement under a randomly
 * named transaction, commits on success, and on any exception prints the trace and rolls back
 * instead of throwing.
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
public class RouteTaskSinglePointPOIHelper {
 
    private static final Log log = LogFactory.getLog(RouteTaskSinglePointPOIHelper.class);
    
    /**
     * An id of 0 means the POI is unsaved: it is inserted unless already deleted. A stored POI is
     * written only when dirty, by delete or update according to its deleted flag; in every case
     * the POI is logged afterward.
     */
    public static void savePOI(RouteTaskSinglePointPOI poi) {
        if (poi.getId() == 0) {
            if (!poi.isDeleted())
                insertPOI(poi);
        }
        else if (poi.isDirty()) {
            if (poi.isDeleted()) {
                deletePOI(poi);
            }
            else {
                updatePOI(poi);
            }
        }
        
        log.info("SAVED poi=" + poi);
    }

    private static void insertPOI(RouteTaskSinglePointPOI poi) {
        PreparedStatement ps = null;
        ResultSet re = null;
        PreparedStatement psAdd = null;

        String transaction = new String(Math.random()+"");
        try {
            //create new poi
            ps = DBProvider.prepareStatement("select nextval('is_poi_point_is_poi_id_seq')", null);
            re = ps.executeQuery();
            re.next();

            // Taken from the sequence before the insert, so the id can be bound and then stored
            // back into the POI.
            long id = re.getLong(1);
            log.info("POIid=" + id);
            
            // Longitude comes first because a WKT POINT is written x then y. A position at
            // latitude 45.5 and longitude 9.2 gives POINT(9.2 45.5). The coordinates are
            // concatenated into the SQL text, while the other values are bound as parameters.
            String sql = "insert into public.is_poi_point values " +
                    "(?,?,?,'Y',now(),?,now(),?, GeomFromEWKT('SRID=4326;POINT(" + 
        		    poi.getPoint().getLongitude() + " " + poi.getPoint().getLatitude() + ")'),?,?)";

            log.info("sql=" + sql);
            psAdd = DBProvider.prepareStatement(sql, transaction);

            int i = 1;
            psAdd.setLong(i++, id);
            psAdd.setLong(i++, DBProvider.getCurrentClientID());
            psAdd.setLong(i++, DBProvider.getCurrentOrgID());
            psAdd.setLong(i++, DBProvider.getCurrentUserID());
            psAdd.setLong(i++, DBProvider.getCurrentUserID());
            
            psAdd.setString(i++, poi.getName());
            psAdd.setString(i++, poi.getDescription());
            
            psAdd.executeUpdate();
            
            // Once the id is set here, the next save of this POI takes the update path.
            poi.setId(id);

            DBProvider.commit(true, transaction);
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        finally {
            DBProvider.close(re, ps);
            DBProvider.close(null, psAdd);
        }
    }


    private static void updatePOI(RouteTaskSinglePointPOI poi) {
        PreparedStatement ps = null;
        String transaction = new String(Math.random()+"");


        try {

            // The position is built into the SQL text with longitude before latitude. Name,
            // description, current user and id are bound as parameters 1 to 4.
            ps = DBProvider.prepareStatement("update is_poi_point set name=?, description=?, " +
                    "geom=GeomFromEWKT('SRID=4326;POINT(" + 
            		    poi.getPoint().getLongitude() + " " + poi.getPoint().getLatitude() + ")'), updated=now(), " +
            		    "updatedBy=? where is_poi_id=?", transaction);

            ps.setString(1, poi.getName());
            ps.setString(2, poi.getDescription());
            ps.setLong(3, DBProvider.getCurrentUserID());
            ps.setLong(4, poi.getId());
            ps.executeUpdate();

            DBProvider.commit(true, transaction);
        }
        catch (SQLException ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        finally {
            DBProvider.close(null, ps);
        }
    }

    
    private static void deletePOI(RouteTaskSinglePointPOI poi) {
        PreparedStatement ps = null;	
        String transaction = new String(Math.random()+"");

        
        try {

            // Deletes the point by its stored id; an id with no matching row deletes nothing, and
            // the transaction is still committed.
            ps = DBProvider.prepareStatement("delete from is_poi_point where is_poi_id=?", transaction);
            ps.setLong(1, poi.getId());
            ps.executeUpdate();

            DBProvider.commit(true, transaction);
        }
        catch (SQLException ex) {
        	ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
				DBProvider.rollback(false, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
        }
        finally {
            DBProvider.close(null, ps);
        }
    }
}
