/*
 * Moves the recorded track points that fall inside an edited field polygon, and the stop-report
 * rows tied to them, onto a shifted object id in the database, all on a background thread. The run
 * walks every waypoint of every given track and tests it against the field outline with a
 * crossing-number test built on edgeCrossing. For each inside point it looks for a vehicle
 * activity whose start has the same text form as the waypoint time. The panel gets
 * deleteDone(false) before the walk and deleteDone(true) after it. Each row update runs as its own
 * prepared statement under its own transaction name, and a failure is printed and rolled back
 * without stopping the walk.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class DeletePointsByPolygonThread extends Thread {

    private MapFieldPainter panel;
    /**
     * Supplies the polygon outline through getPoints(); its last point is joined back to the
     * first, so the outline need not repeat its start point.
     */
    private AgroField editingField;
    private List<VehicleTrack> tracks;
    private MModel model;
    /**
     * Searched for each inside waypoint; only the first matching activity in a list is taken, and
     * the search stops at the first list that has one.
     */
    private Map<Vehicle, List<VehicleActivity>> activities;
    private static final Log log = LogFactory.getLog(DeletePointsByPolygonThread.class);

    public DeletePointsByPolygonThread(MapFieldPainter map, AgroField editingField,
            List<VehicleTrack> tracks,
            MModel model,
            Map<Vehicle, List<VehicleActivity>> activities) {

        super("DeletePointsByPolygonThread");
        this.panel = map;
        this.editingField = editingField;
        this.tracks = tracks;
        this.model = model;
        this.activities = activities;

    }

    /**
     * Classifies one polygon edge against a horizontal ray from point toward larger longitude: -1
     * when the edge crosses the ray, 0 when point lies on the edge or a vertex, 1 otherwise.
     * Coordinates are shifted so point is the origin and scaled to units of 1e-5 degree, truncated
     * toward zero, so positions closer than that count as equal.
     */
    public int edgeCrossing(GeoPosition a, GeoPosition b, GeoPosition point) {
        int ax = (int) (a.getLongitude() * 100000 - point.getLongitude() * 100000),
                ay = (int) (a.getLatitude() * 100000 - point.getLatitude() * 100000),
                bx = (int) (b.getLongitude() * 100000 - point.getLongitude() * 100000),
                by = (int) (b.getLatitude() * 100000 - point.getLatitude() * 100000);
        // When ay and by have the same sign (zero counts as non-negative) the edge does not
        // straddle the ray's row, so it cannot cross; only touching cases are sorted out here.
        if ((ay ^ by) >= 0) {
            if (((ax | ay) == 0) || ((bx | by) == 0)) {
                return 0;
            } else if ((ay | by) != 0) {
                return (1);
            } else {
                // Both ends lie on the ray's row: ax ^ bx is negative only when the ends sit on
                // opposite sides of point, giving 1 + -1 = 0 (point on the edge); otherwise the
                // result is 1.
                return (1 + (((ax ^ bx) >> 31)));
            }
        } else {
            // Products are taken in long so they cannot overflow int. The edge meets the row at
            // longitude offset cross / (by - ay). Example: a=(5,-3), b=(5,3) gives cross=30, and
            // with ay<0 the result is -1, a crossing 5 units east.
            long cross = (long) ax * by - (long) ay * bx;
            // The first term is -1 when cross and ay differ in sign, and the second is -1 when
            // -cross and ay do. So cross 0 gives 0, cross>0 with ay<0 or cross<0 with ay>=0 gives
            // -1, and the rest give 1.
            return ((((int) (cross >> 32)) ^ ay) >> 31) - ((((int) (-cross >> 32)) ^ ay) >> 31);
        }
    }

    /*
     * The point counts as inside when an odd number of edge checks report -1.
     */
    private boolean PointInPolygon(List<GeoPosition> data, GeoPosition point) {

        boolean inside = false;
        int side = 0;
        // An empty outline leaves the count at 0, so nothing is inside; edges reporting 0 (point
        // on the boundary) add nothing to the count.
        short number = 0;
        for (int i = 0; i < data.size(); i++) {
            if (i < (data.size() - 1)) {
                side = edgeCrossing(data.get(i), data.get(i + 1), point);
            } else {

                // Closing edge from the last point back to the first.
                side = edgeCrossing(data.get(i), data.get(0), point);

            }
            if (side == -1) {
                number++;
            }
        }
        if (number % 2 == 1) {
            inside = true;
        }
        return inside;
    }

    public void run() {
        boolean activityMatched;
        // Counts activity-matched inside waypoints since the last waypoint outside the polygon; it
        // is not reset between tracks, so a run of inside points can continue from one track into
        // the next.
        int in_polygon = 0;
        panel.deleteDone(false);
        for (VehicleTrack tr : tracks) {

            for (DrozdWaypoint dw : tr.getWaypoints()) {

                if (PointInPolygon(editingField.getPoints(), dw.getPosition())) {
                    activityMatched = false;
                    for (Map.Entry<Vehicle, List<VehicleActivity>> entry : activities.entrySet()) {
                        for (VehicleActivity ac : entry.getValue()) {
                            // Matches on the text form of the two time values, so both must render
                            // identically down to whatever precision toString prints.
                            if (ac.getStart().toString().equals(dw.getTime().toString())) {
                                activityMatched = true;
                                in_polygon++;
                                // The first matched inside waypoint in a run keeps its stop-report
                                // row; every later matched one has that row moved to the shifted
                                // id.
                                if (in_polygon > 1) {
                                    String transaction = null;
                                    java.sql.PreparedStatement updateStmt = null;
                                    try {
                                        // Each update gets its own randomly suffixed transaction
                                        // name, which the rollback below refers to.
                                        transaction = new StringBuilder("InsertRoute").append(Math.random()).toString();
                                        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The time is formatted in the JVM default zone, then
                                        // shifted by the Europe/Kiev UTC offset at that time and
                                        // compared at whole-second precision.
                                        String updateSql = new StringBuilder("update public.is_stop_fuel_report ").append("set ").append("is_obj_id=").append(tr.getVehicle().getObjID() + 10000L).append(" ").append("where ").append("(date_trunc('second', start_time)='").append(ft.format(dw.getTime().getTime())).append("'::timestamp at time zone 'Europe/Kiev' at time zone 'UTC') ").append("and ").append("is_obj_id=").append(tr.getVehicle().getObjID()).toString();
                                        if (updateStmt == null) {
                                            updateStmt = DBProvider.prepareStatement(updateSql.toString(), transaction);
                                        }
                                        // addBatch with no arguments queues the prepared
                                        // statement's own SQL, so this batch holds exactly one
                                        // update and executeBatch runs it at once.
                                        updateStmt.addBatch();
                                        if (updateStmt != null) {
                                            updateStmt.executeBatch();
                                        }
                                    } catch (Exception e) {
                                        // Errors are only printed, and the walk goes on with the
                                        // next waypoint.
                                        e.printStackTrace();
                                        // A batch failure can chain the underlying database error
                                        // as the next exception, so that one is printed too.
                                        if (e instanceof SQLException && ((SQLException) e).getNextException() != null) {
                                            ((SQLException) e).getNextException().printStackTrace();
                                        }
                                        try {
                                            DBProvider.rollback(true, transaction);
                                        } catch (SQLException e1) {
                                            e1.printStackTrace();
                                        }
                                    } finally {
                                        DBProvider.close(null, updateStmt);
                                    }
                                }
                                // Only the first activity in this list with a matching start is
                                // used.
                                break;
                            }
                        }
                        // Stops searching the other vehicles' lists once one match is found.
                        if (activityMatched) {
                            break;
                        }
                    }
                    // The first matched waypoint of a run is left untouched; an inside waypoint
                    // with no matching activity, or any later matched one, has its track row
                    // moved. Example: inside points P1 (match), P2 (no match), P3 (match) give
                    // in_polygon 1, 1, 2, so P2 and P3 are moved, and P3's stop-report row as
                    // well.
                    if ((activityMatched == true) && (in_polygon == 1)) {
                        continue;
                    } else {
                        String transaction = null;
                        java.sql.PreparedStatement updateStmt = null;
                        try {
                            transaction = new StringBuilder("InsertRoute").append(Math.random()).toString();
                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Rows are not removed: is_obj_id is set to the vehicle id plus 10000
                            // (id 42 becomes 10042) where the second-truncated fix time and the
                            // old id match, so they no longer carry the vehicle's own id.
                            String updateSql = new StringBuilder("update public.is_d2track ").append("set ").append("is_obj_id=").append(tr.getVehicle().getObjID() + 10000L).append(" ").append("where ").append("(date_trunc('second', rmc_ftime)='").append(ft.format(dw.getTime().getTime())).append("'::timestamp at time zone 'Europe/Kiev' at time zone 'UTC') ").append("and ").append("is_obj_id=").append(tr.getVehicle().getObjID()).toString();
                            if (updateStmt == null) {
                                updateStmt = DBProvider.prepareStatement(updateSql.toString(), transaction);
                            }
                            updateStmt.addBatch();
                            if (updateStmt != null) {
                                updateStmt.executeBatch();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e instanceof SQLException && ((SQLException) e).getNextException() != null) {
                                ((SQLException) e).getNextException().printStackTrace();
                            }
                            try {
                                DBProvider.rollback(true, transaction);
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                        } finally {
                            DBProvider.close(null, updateStmt);
                        }

                    }
                } else {
                    // Leaving the polygon starts a new run.
                    in_polygon = 0;
                }
            }
        }
        panel.deleteDone(true);
    }
}
