/*
 * Runs a background thread that repeatedly reads the latest position of each watched vehicle and
 * publishes them to the map model. updateParam, called from another thread, swaps in a new vehicle
 * set, resets the selection time to the epoch and wakes the loop. Each round builds an id list and
 * runs a SQL file with those ids substituted. Every row becomes a VehiclePosition in a concurrent
 * map keyed by vehicle id, and the round then sets VEHICLES_LIST_UPDATED and POSITION_DATA.
 * Between rounds the thread waits for the update period or until updateParam or shutdown wakes it.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.MModel.Param;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.admp.util.TimeLib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;

public class PositionUpdateThread extends Thread {
	private static final Log log = LogFactory.getLog(PositionUpdateThread.class);
	/**
	 * Default gap between polls in milliseconds, 20 seconds.
	 */
	private static final long UPDATE_PERIOD = 20000;
	private static final long UPDATE_PERIOD_VLADIVOSTOK = 5000;
	/**
	 * The epoch means the current selection has not been read yet. The loop sets the current time
	 * after a round unless updateParam replaced the value meanwhile.
	 */
	private Date lastSelectionDate;
	private Collection<Vehicle> vehicles;
	private boolean running = true;
	private MModel model;
	/**
	 * Set by updateParam to cut the wait short, and cleared by the loop only after a round over
	 * that same selection.
	 */
	private boolean updatesAwailable;
	/**
	 * A concurrent map, because updateParam clears it from another thread while the loop fills and
	 * reads it.
	 */
	private Map<Long, VehiclePosition> positions = new ConcurrentSkipListMap<Long, VehiclePosition>();
	private int maxZoom;
	private boolean flagVladivostok;

	public PositionUpdateThread(MModel model) {
		super("PositionReader");
		this.model = model;
	}

	@Override
	public void run() {
		while (running) {
			// With no vehicles the query is skipped and the loop only waits.
			if (vehicles == null || vehicles.size() == 0) {
			} else {
				Date selectionDate;
				// Snapshot taken under the lock, so the end of the round can tell whether
				// updateParam replaced the selection while the query ran.
				synchronized (this) {
					selectionDate = lastSelectionDate;
				}
				int i = 0;
				long[] vehIDs = new long[vehicles.size()];
				Map<Long, Vehicle> vehiclesMap = new TreeMap<Long, Vehicle>();
				for (Vehicle v : vehicles) {
					vehIDs[i++] = v.getID();
					vehiclesMap.put(v.getID(), v);
				}
				PreparedStatement positionStmt = null;
				ResultSet positionRes = null;
				boolean dataReceived = false;
				try {
					positionStmt = DBProvider.prepareStatement(DBProvider
							.getSQLQuery("/com/ixvator/admp/map/selectLastPointBeforeTime.sql")
							.replaceAll(":devices:", "" + DBProvider.toString(vehIDs))
							, null);
					positionRes = positionStmt.executeQuery();
					while (positionRes.next())  {
						dataReceived = true;
						long objID = positionRes.getLong("is_obj_id");
						Vehicle v = vehiclesMap.get(objID);
						Waypoint wp = null;
						Date lastUpdateTime = positionRes.getTimestamp("lastUpdateTime");
						// The epoch default marks a row with no fix time; the waypoint then stays
						// null.
						Date pointTime = new Date(0); 
						try {
							Timestamp time = positionRes.getTimestamp("time");
							if (time != null) {
								// Database timestamps are converted with TimeLib.toLocalTime
								// before use.
								pointTime = new Date(TimeLib.toLocalTime(time.getTime()));
								// Without a state row the last connection is the fix, shifted alike.
								if (lastUpdateTime == null) lastUpdateTime = pointTime;
								// Y is passed first as latitude and X second as longitude to the
								// Waypoint constructor.
								Double y = positionRes.getDouble("Y");
								Double x = positionRes.getDouble("X");
								wp = new Waypoint(y, x);
							}
						} catch (Exception e) {
							log.error("Error position time="+positionRes.getTimestamp("time"), e);
						}
						Date stopBeginTime = new Date(0); 
						try {
							Timestamp time = positionRes.getTimestamp("stopBeginTime");
							if (time != null) {
								stopBeginTime = new Date(TimeLib.toLocalTime(time.getTime()));
							}
						} catch (Exception e) {
							log.error("Error position time="+positionRes.getTimestamp("stopBeginTime"), e);
						}
						int velocity = positionRes.getInt("velocity");
						int vec = positionRes.getInt("vec");
						int state_power = positionRes.getInt("state_power");
						int get_fuel_liters = positionRes.getInt("get_fuel_liters");
						Timestamp evt_ftime0 = positionRes.getTimestamp("evt_ftime");
						Date evt_ftime = null;
						if (evt_ftime0 != null) {
							evt_ftime = new Date(TimeLib.toLocalTime(evt_ftime0.getTime()));
						}
						else{
							// Without an event time the current time is used.
							evt_ftime = new Date();
						}
						int get_battery_power = positionRes.getInt("battery");
						String evt_format = positionRes.getString("evt_format");
						VehiclePosition vp = positions.get(objID);
						v.setEvt_format(evt_format);
						// Each row builds a new position that replaces any earlier one for this
						// vehicle.
						vp = new VehiclePosition(v, wp, pointTime, lastUpdateTime, 
								velocity, vec, stopBeginTime, state_power, get_fuel_liters, evt_ftime, (byte)get_battery_power);
						positions.put(objID, vp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBProvider.close(positionRes, positionStmt);
				}
				if( dataReceived ) {
					Set<VehiclePosition> posSet = new HashSet<VehiclePosition>();
					Set<GeoPosition> geoPositions = new HashSet<GeoPosition>();
					for( Map.Entry<Long, VehiclePosition> entry: positions.entrySet() ) {
						posSet.add(entry.getValue());
						if( entry.getValue().getPosition() != null ) {
							geoPositions.add(entry.getValue().getPosition().getPosition());
						}
					}
					// Still the epoch only on the first round after updateParam, so only then is
					// the map moved to fit all positions.
					if( lastSelectionDate.getTime() == 0) {
						GeoLib.moveMapToFitPoints(geoPositions, model, true);
					}
					// The full map of positions is published, including entries kept from earlier
					// rounds of the same selection.
					model.setParam(Param.VEHICLES_LIST_UPDATED, vehicles);
					model.setParam(Param.POSITION_DATA, posSet);
				}
				synchronized (this) {
					// Identity check: if updateParam stored a new Date meanwhile, the flag stays
					// set and the next wait is skipped, so the new selection is read at once.
					if (lastSelectionDate == selectionDate) {
						lastSelectionDate = new Date();
						updatesAwailable = false;
					}
				}
			}
			// Waits in slices and recomputes the remaining time after each wake, so an early wake
			// does not shorten the period. Example: woken after 8 s with no update in default
			// mode, it waits another 12 s.
			long startTime = System.currentTimeMillis();
			long now = startTime;
			long awaitingTime = 0;
			if( flagVladivostok ){// Vladivostok mode uses the shorter 5 second update period
				while (running && !updatesAwailable
						&& (awaitingTime = (now - startTime)) < UPDATE_PERIOD_VLADIVOSTOK) {
					synchronized (this) {
						try {
							wait(UPDATE_PERIOD_VLADIVOSTOK - awaitingTime);
						} catch (InterruptedException e) {
						}
					}
					now = System.currentTimeMillis();
				}
			}
			else{
				while (running && !updatesAwailable
					&& (awaitingTime = (now - startTime)) < UPDATE_PERIOD) {
					synchronized (this) {
						try {
							wait(UPDATE_PERIOD - awaitingTime);
						} catch (InterruptedException e) {
						}
					}
					now = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Sets the flag and wakes the waiting loop; a query already running still finishes its round.
	 */
	void shutdown() {
		running = false;
		synchronized(this) {
			notifyAll();
		}
	}

	/**
	 * Stores the new selection and marks it unread by resetting the timestamp to the epoch.
	 */
	void updateParam( Collection<Vehicle> vehicles ) {
		synchronized( this ) {
			this.vehicles = vehicles;
			lastSelectionDate = new Date(0);
		}
		// An empty collection publishes null position data and leaves the loop idle instead of
		// waking it.
		if( vehicles.size() == 0 ) {
			model.setParam(Param.POSITION_DATA, null);
		} else {
			// Clearing positions and setting the flag make the next round start at once with only
			// the new vehicles.
			updatesAwailable = true;
			positions.clear();
			synchronized( this ) {
				notifyAll();
			}
		}
	}
}
