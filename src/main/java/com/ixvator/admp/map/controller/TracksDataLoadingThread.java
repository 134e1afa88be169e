/*
 * Runs as a background worker. It waits until setData hands it a period and a vehicle list, then
 * loads from the database the track points, speed limits, track lengths, GSM cell fixes, stops and
 * refuelings for those vehicles. From the stops it builds the movement intervals, fills in average
 * velocities on the track points, and publishes tracks, activities and GSM records into the model.
 * The mutex guards startDate, endDate and vehicles, which the caller and the loop share. The loop
 * sleeps while any of them is null and clears all three when a pass ends, so isRunning reports a
 * pending or running request. shutdown clears running and wakes the loop so run returns.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.Settings;
import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleGSM;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehicleRefuelment;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.data.VehicleStop;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.admp.util.TimeLib;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Отвечает за асинхронную загрузку данных для треков.
 */
public class TracksDataLoadingThread extends Thread {

    private static final Log log = LogFactory.getLog(TracksDataLoadingThread.class);
    // данные для потока (если пусто - то нечего делать).
    private Date startDate;
    private Date endDate;
    private List<Vehicle> vehicles;
    private MModel model;
    /**
     * Cleared only by shutdown. It is tested in the wait loop and again right after it, so a
     * shutdown that arrives while waiting ends run without starting a pass.
     */
    private boolean running = true;
    /**
     * Monitor for wait/notify, and the lock for the three request fields above.
     */
    private Object mutex = new Object();

    /**
     * Only names the thread; the caller still has to call start before setData has any effect.
     */
    public TracksDataLoadingThread(MModel model) {
        super("TrackTaskThread");
        this.model = model;
    }

    @Override
    public void run() {
        while (running) {
            synchronized (mutex) {
                // The condition is checked again after every wakeup, so spurious wakeups and
                // swallowed interrupts just go back to waiting; only setData filling all three
                // fields or shutdown leaves this loop.
                while (running && (startDate == null || endDate == null || vehicles == null)) {
                    // немножко подваисли, если нечего делать.
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        // нечего делать
                    }
                }
            }
            // Reached when shutdown woke the wait; no data is loaded and the UI is not locked.
            if (!running) {
                break;
            }
            // Paired with unlockUI at the end of the pass; every query in between runs while the
            // UI is locked.
            model.lockUI();

            // =====================================================================
            // перепаковываем список транспортных средств.
            long[] vehIDs = new long[vehicles.size()];
            // Both arrays share index i, so entry k of each belongs to the same vehicle. Object
            // ids feed the ":objects:" lists of the track, GSM, stop and refuel queries and key
            // vehiclesMap; resource ids feed the speed-limit query and key its result.
            long[] vehResourceIDs = new long[vehicles.size()];

            int i = 0;
            // Resolves object ids from result rows back to Vehicle objects; if two vehicles share
            // an object id, the later one wins.
            Map<Long, Vehicle> vehiclesMap = new TreeMap<Long, Vehicle>();
            for (Vehicle v : vehicles) {
                vehResourceIDs[i] = v.getID();
                vehIDs[i++] = v.getObjID();
                vehiclesMap.put(v.getObjID(), v);
            }

            // Sentinels replaced by the first real coordinate. With no rows, the latitude span
            // passed on comes out as -200 and the longitude span as -360.
            double minLatitude = +100;
            double maxLatitude = -100;
            double minLongtitude = +180;
            double maxLongtitude = -180;

            // Points are grouped per object id. lastVehicleId caches the list of the current run
            // of rows, so consecutive rows for one vehicle skip the map lookup; rows for a vehicle
            // that come back later still join its existing list through the get.
            Map<Long, List<DrozdWaypoint>> waypoints = new TreeMap<Long, List<DrozdWaypoint>>();
            PreparedStatement pointStmt = null;
            ResultSet pointRes = null;

            long lastVehicleId = -1;
            List<DrozdWaypoint> lastPointList = null;
            try {
                // The placeholder is replaced by plain text substitution with the id list; only
                // the four period bounds are bound as parameters.
                String sql = DBProvider.getSQLQuery("/com/ixvator/admp/map/selectTracs.sql").
                        replaceAll(":objects:", DBProvider.toString(vehIDs));
                log.info("sql=" + sql);
                pointStmt = DBProvider.prepareStatement(sql, null);
                // The period bounds are converted from local time to GMT before binding, and each
                // point time is converted back with toLocalTime when it is read.
                pointStmt.setTimestamp(1, new Timestamp(TimeLib.toGMT(startDate.getTime())));
                pointStmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(endDate.getTime())));
                pointStmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(startDate.getTime())));
                pointStmt.setTimestamp(4, new Timestamp(TimeLib.toGMT(endDate.getTime())));
                pointRes = pointStmt.executeQuery();
                while (pointRes.next()) {
                    long objId = pointRes.getLong("is_obj_id");
                    if (lastVehicleId != objId) {
                        lastPointList = waypoints.get(objId);
                        if (lastPointList == null) {
                            lastPointList = new LinkedList<DrozdWaypoint>();
                            waypoints.put(objId, lastPointList);
                        }
                        lastVehicleId = objId;
                    }
                    // In this query X is longitude and Y latitude; every point widens the bounding
                    // box used to fit the map.
                    double lon = pointRes.getDouble("X");
                    double lat = pointRes.getDouble("Y");
                    minLatitude = Math.min(minLatitude, lat);
                    maxLatitude = Math.max(maxLatitude, lat);
                    minLongtitude = Math.min(minLongtitude, lon);
                    maxLongtitude = Math.max(maxLongtitude, lon);
                    // хранение уровня сигнала GPS и GSM
                    int gpsLevel = Integer.parseInt(pointRes.getString("gpsLevel").trim());
                    int gsmLevel = Integer.parseInt(pointRes.getString("gsmLevel").trim());

                    lastPointList.add(new DrozdWaypoint(lat,
                            lon,
                            new Date(TimeLib.toLocalTime(pointRes.getTimestamp("rmc_ftime").getTime())),
                            pointRes.getInt("rmc_vel"),
                            gsmLevel, gpsLevel, pointRes.getBoolean("preview")));
                }
                log.info("waypoints=" + waypoints);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBProvider.close(pointRes, pointStmt);
            }

            // достаем все пределы скоростей за все интересующие нас периоды.
            Map<Long, List<VehicleSpeedLimit>> allSpeedLimits = getAllSpeedLimits(startDate, endDate, vehResourceIDs);

            // The viewport size and the two zoom limits from the model are the inputs for fitting
            // the map to the loaded points.
            Rectangle2D mapViewport = model.getMapViewportBounds();
            // получаем максимальный зум
            int maxZoom = (Integer) model.getParam(MModel.Param.MAP_MAX_ZOOM);
            // зум, при котором точно все нарисуем
            int guaranteedZoom = (Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);

            GeoLib.getZoomFactorToCover(mapViewport.getWidth(), mapViewport.getHeight(),
                    maxLatitude - minLatitude,
                    maxLongtitude - minLongtitude, maxZoom,
                    guaranteedZoom);
            // The listener receives the zoom and centre chosen by moveMapToFit and applies them to
            // the model.
            GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {

                @Override
                public void viewChanged(GeoPosition centerPosition, int zoomFactor) {
                    log.info("\u042f TrackDataLoadingThread");
                    model.setMapLocation(zoomFactor, centerPosition);
                }
            };
            GeoLib.moveMapToFit(listener,
                    minLatitude, maxLatitude,
                    minLongtitude, maxLongtitude,
                    true, mapViewport,
                    maxZoom, guaranteedZoom);

            // A track is made only for vehicles that the track-length query returns, not for every
            // key in waypoints.
            List<VehicleTrack> vehicleTracks = new LinkedList<VehicleTrack>();

            PreparedStatement trackLengthStmt = null;
            ResultSet trackLengthRes = null;
            try {
                trackLengthStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/map/selectTrackLength.sql").
                        replaceAll(":objects:", DBProvider.toString(vehIDs)),
                        null);
                trackLengthStmt.setTimestamp(1, new Timestamp(TimeLib.toGMT(startDate.getTime())));
                trackLengthStmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(endDate.getTime())));
                trackLengthStmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(startDate.getTime())));
                trackLengthStmt.setTimestamp(4, new Timestamp(TimeLib.toGMT(endDate.getTime())));

                trackLengthRes = trackLengthStmt.executeQuery();
                while (trackLengthRes.next()) {
                    // Rows are resolved through vehiclesMap, so the track keeps the Vehicle object
                    // that was passed in.
                    Vehicle v = vehiclesMap.get(trackLengthRes.getLong("is_obj_id"));
                    double distance = trackLengthRes.getDouble("track_length");

                    List<DrozdWaypoint> wplist = waypoints.get(v.getObjID());

                    // Colours cycle by track index: with five entries in Settings.colors, the
                    // sixth track reuses the first colour.
                    Color color = Settings.colors[vehicleTracks.size() % Settings.colors.length];

                    // The last waypoint gives the track's end position. The cast holds because
                    // every list in waypoints is created as a LinkedList. Speed limits are looked
                    // up by resource id, not object id.
                    vehicleTracks.add(new VehicleTrack(v, wplist, color, distance,
                            ((LinkedList<DrozdWaypoint>) wplist).getLast().getPosition(),
                            allSpeedLimits.get(v.getID())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBProvider.close(trackLengthRes, trackLengthStmt);
            }

            // берем stops и заправки
            Map<Long, List<VehicleActivity>> activities = new TreeMap<Long, List<VehicleActivity>>();

            // переводим границы периода в UTC
            long periodEndUTC = TimeLib.toGMT(endDate.getTime());
            // Computed once and shared by the GSM, stop, refuel and trailing-movement queries.
            long periodStartUTC = TimeLib.toGMT(startDate.getTime());


            List<VehicleGSM> vehicleGsm = new LinkedList<VehicleGSM>();

            PreparedStatement gsmStmt = null;
            ResultSet gsmRes = null;
            try {
                String query = DBProvider.getSQLQuery("/com/ixvator/admp/map/selectGSM.sql").
                        replaceAll(":objects:", DBProvider.toString(vehIDs));
                log.info("query=" + query);
                gsmStmt = DBProvider.prepareStatement(query, null);
                gsmStmt.setTimestamp(1, new Timestamp(periodStartUTC));
                gsmStmt.setTimestamp(2, new Timestamp(periodEndUTC));
                gsmRes = gsmStmt.executeQuery();

                // Holds the previous row's values, so a run of rows with identical coordinates and
                // cell ids keeps only its first row. csq, time and precision are ignored in the
                // comparison, and it does not look at is_obj_id. Because the start values are
                // zero, a first row whose values are all zero is skipped too.
                double lon_priv = 0, lat_priv = 0;
                long lac_priv = 0, mccmnc_priv = 0, cellid_priv = 0;

                while (gsmRes.next()) {
                    int is_obj_id = gsmRes.getInt("is_obj_id");
                    // In this query column y holds longitude and x latitude, the reverse of the
                    // stop and refuel queries.
                    double lon = gsmRes.getDouble("y");
                    double lat = gsmRes.getDouble("x");
                    long lac = gsmRes.getLong("lac");
                    long mccmnc = gsmRes.getLong("mccmnc");
                    long cellid = gsmRes.getLong("cellid");
                    short csq = gsmRes.getShort("csq");
                    // Kept as returned, without the local-time conversion the track points get.
                    Date evt_ftime = gsmRes.getTimestamp("evt_ftime");

                    double precision_range = gsmRes.getDouble("precision_range");

                    if (lon_priv == lon && lat_priv == lat && lac_priv == lac && mccmnc_priv == mccmnc && cellid_priv == cellid) {
                        // Если результат не имеет изменений, то пропускаем
                    } else {

                        log.info(" lon = " + lon + " lat = " + lat + " lac = " + lac + " mccmnc = " + mccmnc + " cellid = " + cellid + "csq = " + csq + " evt_ftime = " + evt_ftime + " precision_range = " + precision_range);
                        vehicleGsm.add(new VehicleGSM(is_obj_id, lac, mccmnc, cellid, csq, evt_ftime, new GeoPosition(lat, lon), precision_range));

                        lon_priv = lon;
                        lat_priv = lat;
                        lac_priv = lac;
                        mccmnc_priv = mccmnc;
                        cellid_priv = cellid;
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                DBProvider.close(gsmRes, gsmStmt);
            }

            PreparedStatement stopsStmt = null;
            ResultSet stopsRes = null;
            // These run cursors are reused by the refuel loop after being reset.
            List<VehicleActivity> lastActivityList = null;
            long lastVehId = -1;
            Vehicle lastVehicle = null;

            try {
                String query = DBProvider.getSQLQuery("/com/ixvator/admp/map/selectStops.sql").
                        replaceAll(":objects:", DBProvider.toString(vehIDs));
                stopsStmt = DBProvider.prepareStatement(query, null);
                // Five parameters in the order start, end, start, end, start, all in UTC.
                stopsStmt.setTimestamp(1, new Timestamp(periodStartUTC));
                stopsStmt.setTimestamp(2, new Timestamp(periodEndUTC));
                stopsStmt.setTimestamp(3, new Timestamp(periodStartUTC));
                stopsStmt.setTimestamp(4, new Timestamp(periodEndUTC));
                stopsStmt.setTimestamp(5, new Timestamp(periodStartUTC));
                stopsRes = stopsStmt.executeQuery();


                while (stopsRes.next()) {
                    long vehId = stopsRes.getLong("is_obj_id");
                    if (lastVehId != vehId) {
                        lastActivityList = activities.get(vehId);
                        if (lastActivityList == null) {
                            lastActivityList = new LinkedList<VehicleActivity>();
                            activities.put(vehId, lastActivityList);
                        }
                        // The vehicle is looked up once per run of rows for the same object id.
                        lastVehicle = vehiclesMap.get(vehId);
                        lastVehId = vehId;
                    }
                    // Here x is longitude and y latitude.
                    double lon = stopsRes.getDouble("x");
                    double lat = stopsRes.getDouble("y");
                    double dist = stopsRes.getDouble("distance");
                    Double maxSpeed = stopsRes.getDouble("maxSpeed");
                    Date updated = stopsRes.getTimestamp("updated");
                    
                    maxSpeed = maxSpeed == null ? new Double(0) : maxSpeed;
                    long id = stopsRes.getLong("id");

                    String url = stopsRes.getString("url");
                    VehicleStop vehicleStopActivity = null;
                    // Start and end go through getLocalDate, but updated is stored as read. It is
                    // later compared with the finish time to decide whether a trailing movement is
                    // needed.
                    vehicleStopActivity = new VehicleStop(id, lastVehicle,
                            TimeLib.getLocalDate(stopsRes.getTimestamp("startTime")),
                            TimeLib.getLocalDate(stopsRes.getTimestamp("endTime")), new GeoPosition(lat, lon),
                            dist, maxSpeed, url);
                    vehicleStopActivity.setUpdated(updated);
                    lastActivityList.add(vehicleStopActivity);
                }


            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                DBProvider.close(stopsRes, stopsStmt);
            }

            PreparedStatement refuelStmt = null;
            ResultSet refuelRes = null;
            // The reset makes the first refuel row look up its list in activities. That list may
            // already hold the vehicle's stops, so refuelings end up in the same per-vehicle list.
            lastActivityList = null;
            lastVehId = -1;
            lastVehicle = null;
            try {
                refuelStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/map/selectRefuelments.sql").
                        replaceAll(":objects:", DBProvider.toString(vehIDs)),
                        null);
                refuelStmt.setTimestamp(1, new Timestamp(periodStartUTC));
                refuelStmt.setTimestamp(2, new Timestamp(periodEndUTC));
                refuelStmt.setTimestamp(3, new Timestamp(periodStartUTC));
                refuelStmt.setTimestamp(4, new Timestamp(periodEndUTC));
                refuelStmt.setTimestamp(5, new Timestamp(periodStartUTC));
                refuelRes = refuelStmt.executeQuery();

                while (refuelRes.next()) {
                    long vehId = refuelRes.getLong("is_obj_id");
                    if (lastVehId != vehId) {
                        lastActivityList = activities.get(vehId);
                        if (lastActivityList == null) {
                            lastActivityList = new LinkedList<VehicleActivity>();
                            activities.put(vehId, lastActivityList);
                        }
                        lastVehicle = vehiclesMap.get(vehId);
                        lastVehId = vehId;
                    }

                    long id = refuelRes.getLong("id");
                    double lon = refuelRes.getDouble("x");
                    double lat = refuelRes.getDouble("y");
                    int fuelChange = refuelRes.getInt("fuelChange");
                    Timestamp fuelStart = refuelRes.getTimestamp("fuelStart");
                    Timestamp fuelEnd = refuelRes.getTimestamp("fuelEnd");

                    VehicleRefuelment vehicleRefuelActivity = null;
                    vehicleRefuelActivity = new VehicleRefuelment(id, lastVehicle,
                            TimeLib.getLocalDate(fuelStart),
                            TimeLib.getLocalDate(fuelEnd),
                            new GeoPosition(lat, lon),
                            fuelChange);
                    // A refueling whose start is after its end is dropped, so the object built
                    // just above is thrown away.
                    if (fuelStart.getTime() > fuelEnd.getTime()) {
                        continue;
                    }
                    // если хорошее - то добавляем
                    lastActivityList.add(vehicleRefuelActivity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBProvider.close(refuelRes, refuelStmt);
            }

// Проставляю движения.
            PreparedStatement movementsStmt = null;
            ResultSet movementsRes = null;

            try {
                // For each vehicle with activities: sort, derive movements between stops, maybe
                // add a trailing movement up to the period end, then sort again.
                for (Map.Entry<Long, List<VehicleActivity>> entry : activities.entrySet()) {
                    List<VehicleActivity> activityList = entry.getValue();
                    // Sorted by the activities' own ordering, so the walk below meets the stops in
                    // that order; refuelings are passed over.
                    Collections.sort(activityList);
                    long vehicleIsObjID = entry.getKey();
                    Vehicle vehicle = vehiclesMap.get(vehicleIsObjID);

                    //Добавляем движения (VehicleMovement) в списки активностей.
                    List<VehicleMovement> movements= new LinkedList<VehicleMovement> ();
                    Date movementStartTime = null;
                    Date movementEndTime = null;
                    double distanceToPreviousStop = 0;
                    double maxSpeedToPreviousStop = 0;
                    VehicleStop currentStop = null;
                    for (VehicleActivity a : activityList) {
                        if (a instanceof VehicleStop) {
                            currentStop = (VehicleStop) a;
                            movementEndTime = currentStop.getStart();
                            distanceToPreviousStop = currentStop.getDistanceToPreviousStop();
                            maxSpeedToPreviousStop = currentStop.getMaxSpeedToPreviousStop();
                            // A movement is only recorded when the previous stop finished before
                            // this one starts. It spans from the previous stop's finish to this
                            // stop's start, with the distance and top speed this stop holds for
                            // the stretch before it.
                            if (movementStartTime != null && movementEndTime != null &&
                                    movementStartTime.before(movementEndTime)) {
                                VehicleMovement movement = createVehicleMovement(vehicle, movementStartTime,
                                        movementEndTime, distanceToPreviousStop, maxSpeedToPreviousStop);
                                movements.add(movement);
                            }
                            // The next movement starts where this stop finishes, so no movement is
                            // made before the first stop. Example: stops 10:00–10:30 and
                            // 11:00–11:20 give one movement from 10:30 to 11:00, with the second
                            // stop's distance and max speed.
                            movementStartTime = currentStop.getFinish();
                        }

                    }
                    // Movements are collected separately and added after the loop, because adding
                    // to activityList while iterating over it would throw
                    // ConcurrentModificationException.
                    activityList.addAll(movements);
                    // A trailing movement is queried when the vehicle has no stop, or when its
                    // last stop's updated time differs from its finish by more than one second.
                    // Vehicles with no stop or refuel rows are not in activities and never reach
                    // this.
                    if (currentStop == null || Math.abs(currentStop.getUpdated().getTime() - currentStop.getFinish().getTime()) > 1000l) {
                        // рассчитываем движение до конец..
                        if (movementStartTime == null) {
                            // With no stop at all, the trailing movement covers the whole period.
                            movementStartTime = startDate;
                        }
                        // конечное движение меняем до даты и времени окончания
                        movementEndTime = endDate;
                        // The start is converted with getUTCTimestamp, while the end reuses the
                        // period end already converted to UTC.
                        Timestamp queryStartTimeParam = TimeLib.getUTCTimestamp(movementStartTime);
                        Timestamp queryEndTimeParam = new Timestamp(periodEndUTC);

                        // достаем данные о пробеге и скорости
                        DBProvider.close(movementsRes, movementsStmt);
                        // The previous statement is closed before each new prepare, so at most one
                        // is open; the finally closes the last one. This query takes the vehicle
                        // id as parameter 3 instead of an ":objects:" list.
                        movementsStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/map/selectMovementParams.sql"), null);
                        movementsStmt.setTimestamp(1, queryStartTimeParam);
                        movementsStmt.setTimestamp(2, queryEndTimeParam);
                        movementsStmt.setLong(3, vehicleIsObjID);
                        movementsRes = movementsStmt.executeQuery();
                        // Each returned row adds one movement over the same interval, with that
                        // row's length and max velocity.
                        while (movementsRes.next()) {
                            double length = movementsRes.getDouble("track_length");
                            int maxVelocity = movementsRes.getInt("maxVelocity");

                            VehicleMovement movement = createVehicleMovement(vehicle, movementStartTime,
                                    movementEndTime, length, maxVelocity);
                            activityList.add(movement);
                        }

                    }
                    // Sorting again places the added movements among the stops and refuelings in
                    // their order.
                    Collections.sort(activityList);
                }
            } catch (Exception e) {
                // An exception here skips the remaining vehicles, but the activities already
                // gathered are still published.
                log.error("Error gettings stop data", e);
            } finally {
                DBProvider.close(movementsRes, movementsStmt);
            }




            // A TreeMap keyed by Vehicle, so it depends on the ordering Vehicle defines; each
            // object id is mapped back through vehiclesMap.
            Map<Vehicle, List<VehicleActivity>> vehicleActivities = new TreeMap<Vehicle, List<VehicleActivity>>();
            for (Map.Entry<Long, List<VehicleActivity>> entry : activities.entrySet()) {
                List<VehicleActivity> act = entry.getValue();
                if (act == null) {
                    act = new LinkedList<VehicleActivity>();
                }
                vehicleActivities.put(vehiclesMap.get(entry.getKey()), act);
            }

            // Высчитываем и вносим средние значения скорости        
            for (Map.Entry<Long, List<DrozdWaypoint>> entry : waypoints.entrySet()) {

                // Runs only for vehicles that have activities. The waypoint lists are the same
                // objects the tracks hold, so the tracks see the velocities set here.
                if (activities.get(entry.getKey()) != null) {
                    updateAverageVelocities(entry.getValue(), activities.get(entry.getKey()));
                }

            }


            // Tracks, then activities, then GSM records are published into the model.
            model.setParam(MModel.Param.TRACK_DATA_TRACKS, vehicleTracks, true);
            log.info("TRACK_DATA_TRACKS="+ vehicleTracks);
            model.setParam(MModel.Param.TRACK_DATA_ACTIVITIES, vehicleActivities, true);
            model.setParam(MModel.Param.TRACK_DATA_GSM, vehicleGsm, true);


            // перешли в спящий режим.
            synchronized (mutex) {
                // Clearing the request under the mutex sends the loop back to waiting on its next
                // turn and makes isRunning return false.
                startDate = null;
                endDate = null;
                vehicles = null;
            }
            // The UI is unlocked only after all three results have been published.
            model.unlockUI();
            
        }// endof while(running)
    }// endof run()

    private VehicleMovement createVehicleMovement(Vehicle vehicle, Date movementStartTime,
            Date movementEndTime, double distanceToPreviousStop, double maxSpeed) {

        // A random id from 0 up to Long.MAX_VALUE; nothing checks it against other ids.
        long id = (long) (Long.MAX_VALUE * Math.random());

        // Interval length in hours: 1,800,000 ms gives 0.5.
        double movementLength = (movementEndTime.getTime() - movementStartTime.getTime()) / 3600000.0;
        // Average speed is distance per hour, rounded. Example: 30 over 0.5 h gives 60. A
        // zero-length interval divides by zero; an infinite result casts to Integer.MAX_VALUE and
        // NaN casts to 0.
        int avgSpeed = (int) Math.round(distanceToPreviousStop / movementLength);

        return new VehicleMovement(id, vehicle,
                movementStartTime, movementEndTime,
                avgSpeed, (int) Math.round(maxSpeed),
                distanceToPreviousStop);
    }

    /**
     * Replaces any pending request and wakes the waiting loop. A pass already running keeps the
     * values it started with.
     */
    void setData(Date start, Date end, List<Vehicle> selectedVehicles) {
        synchronized (mutex) {
            startDate = start;
            endDate = end;
            vehicles = selectedVehicles;
            mutex.notifyAll();
        }
    }

    /**
     * True from setData until the end of the pass that serves it, because the fields are cleared
     * only after publishing.
     */
    boolean isRunning() {
        synchronized (mutex) {
            return startDate != null || endDate != null || vehicles != null;
        }
    }

    /**
     * running is set before the notify, so the woken loop sees it and exits. A pass in progress
     * still runs to the end first.
     */
    void shutdown() {
        running = false;
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

    /**
     * Returns limits grouped by vehicle resource id, using the same run-cache pattern as the point
     * loop.
     */
    private static Map<Long, List<VehicleSpeedLimit>> getAllSpeedLimits(
            Date start, Date end, long[] vehicleResourceIDs) {
        Map<Long, List<VehicleSpeedLimit>> speedLimitMap = new TreeMap<Long, List<VehicleSpeedLimit>>();
        PreparedStatement limitStmt = null;
        ResultSet limitsRes = null;

        long lastVehicleResourceID = -1;
        List<VehicleSpeedLimit> lastVehicleLimitsList = null;

        try {
            limitStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery(
                    "/com/ixvator/admp/map/selectSpeedLimits.sql").replaceAll(":objects:",
                    DBProvider.toString(vehicleResourceIDs)), null);

            // The end date is parameter 1 and the start date parameter 2, both bound without the
            // GMT conversion the other queries use.
            limitStmt.setTimestamp(1, new Timestamp(end.getTime()));
            limitStmt.setTimestamp(2, new Timestamp(start.getTime()));

            limitsRes = limitStmt.executeQuery();


            while (limitsRes.next()) {
                long id = limitsRes.getLong("id");
                long resourceID = limitsRes.getLong("resourceID");

                if (lastVehicleResourceID != resourceID) {
                    lastVehicleLimitsList = speedLimitMap.get(resourceID);
                    if (lastVehicleLimitsList == null) {
                        lastVehicleLimitsList = new ArrayList<VehicleSpeedLimit>();
                        speedLimitMap.put(resourceID, lastVehicleLimitsList);
                    }
                    lastVehicleResourceID = resourceID;
                }

                int speedMin = limitsRes.getInt("speedMin");
                int speedMax = limitsRes.getInt("speedMax");
                Date from = limitsRes.getTimestamp("fromDate");
                Date to = limitsRes.getTimestamp("toDate");

                long jobID = limitsRes.getLong("jobID");
                // Only the exact text "Y" counts as active; a null column throws, and the catch
                // ends the loop.
                boolean active = limitsRes.getString("active").equals("Y");

                lastVehicleLimitsList.add(
                        new VehicleSpeedLimit(
                        id, speedMin, speedMax, from, to, jobID, active));
            }

            // Both returns give the same map, so on failure the caller gets the limits read so
            // far.
            return speedLimitMap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBProvider.close(limitsRes, limitStmt);
        }
        return speedLimitMap;
    }

    /**
     * Проставляет средние скорости точкам трека, попадающим в движения.
     */
    private void updateAverageVelocities(List<DrozdWaypoint> waypoints, List<VehicleActivity> activities) {

        // Assumes waypoints and activities are both in ascending time order. Both iterators only
        // move forward, so each movement is matched once.
        DrozdWaypoint prev = null;
        double totalDistance = 0, totalTimeDiff = 0;

        Iterator<VehicleActivity> activityIt = activities.iterator();
        Iterator<DrozdWaypoint> pointIt = waypoints.iterator();

        VehicleMovement movement = null;

        while (pointIt.hasNext()) {
            DrozdWaypoint wp = pointIt.next();
            // Once a point lies past the current movement's finish, the window closes and the
            // running totals restart for the next movement.
            if (movement != null && wp.getTime().after(movement.getFinish())) {
                // сдвинули окно движения
                movement = null;
                prev = null;
                // сбрасываем накопленные значения.
                totalDistance = 0;
                totalTimeDiff = 0;
            }
            // Moves on to the next movement, passing over stops and refuelings; when none is left,
            // movement stays null and the rest of the points are untouched.
            while (activityIt.hasNext() && movement == null) {
                VehicleActivity a = activityIt.next();
                if (a instanceof VehicleMovement) {
                    movement = (VehicleMovement) a;
                }
            }

            // Points before the current movement's start are skipped, and the movement is kept for
            // later points.
            if (movement != null &&
                    movement.getStart().getTime() <= wp.getTime().getTime() &&
                    wp.getTime().getTime() <= movement.getFinish().getTime()) {
                // рассчитываем на сколько сдвинулись
                if (prev != null) {
                    double distance = GeoLib.distance2meters(
                            wp.getPosition().getLatitude(),
                            wp.getPosition().getLongitude(),
                            prev.getPosition().getLatitude(),
                            prev.getPosition().getLongitude());

                    double timeDiff = Math.abs(wp.getTime().getTime() - prev.getTime().getTime());

                    // переводим в секунды
                    timeDiff /= 1000.0;

                    // вычисляем собственно среднюю скорость
                    totalDistance += distance;
                    totalTimeDiff += timeDiff;

                    // переводим в км/ч
                    double avgVelocity = 3.6 * totalDistance / totalTimeDiff;
                    wp.setAvgVelocity(avgVelocity);
                }
                prev = wp;
            }
        }
    }
}
