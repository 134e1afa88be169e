/*
 * Loads one trailer's position and transport data from the database and publishes it to a
 * RouteForecastModel. run() and up() each read the transport-request sections and then the rows of
 * selectTrailers.sql. They build one VehiclePosition per row into the shared positions map and, if
 * any row came back, push the vehicle collection and a set of positions into the model. run() also
 * fills the bag list that up() reuses, so up() depends on run() having executed first. The map is
 * fitted to the points only on the first publish, and updateParam() swaps the vehicle collection,
 * clears the cached positions and wakes threads waiting on this object.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.admp.util.TimeLib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;

/**
 * Поток обновляющий позиции машин из БД
 */
public class RouteForecastPositionUpdateThread extends Thread {

	private static final Log log = LogFactory.getLog(RouteForecastPositionUpdateThread.class);
	private static final long UPDATE_PERIOD = 20000;
	/**
	 * Time of the last read; set to now at the end of run() and reset to the epoch by
	 * updateParam().
	 */
	private Date lastSelectionDate;
	private Collection<Vehicle> vehicles;
	private RouteForecastModel model;
	/**
	 * Set by updateParam() when a non-empty collection arrives and cleared at the end of run().
	 */
	private boolean updatesAwailable;
	/**
	 * Latest position per is_obj_id; kept across reads, so the published set covers every object
	 * seen since the last updateParam(), which clears it.
	 */
	private Map<Long,VehiclePosition> positions = new TreeMap<Long,VehiclePosition>();
	private int maxZoom;
	/**
	 * Makes sure the map is moved to fit the points only the first time this instance publishes
	 * data.
	 */
	private boolean mapFitted = false;
	/**
	 * Distance of the row being processed from the request origin; overwritten for each row.
	 */
	private double distance = 0.0;
	private GDirectionsRequest request;
	/**
	 * Substituted as text into the :devices: placeholder of selectTrailers.sql and bound as the
	 * only parameter of selectBagTS.sql.
	 */
	private long trailerID;
	/**
	 * Passed into every Tranportation built from the request sections.
	 */
	private Date routeStartDate;
	/**
	 * Resource ids returned by selectBagTS.sql; filled only in run() and never cleared here, so a
	 * vehicle is flagged whenever its id appears in this list.
	 */
	private ArrayList<IsBagTrueOrFalse> bag = new ArrayList<IsBagTrueOrFalse>();


	/**
	 * Поток обновляющий данные о позиции машин из БД
	 * @param model модель
	 * @param vehicles список машин
	 */
	public RouteForecastPositionUpdateThread(final RouteForecastModel model, Set<Vehicle> vehicles, GDirectionsRequest request, long trailerID, Date routeStartDate) {  
		super("PositionReader"); // называем поток

		this.model = model;
		// The set is kept as a plain collection, because updateParam() can later replace it with
		// any collection.
		this.vehicles = vehicles;
		this.request = request;
		this.trailerID = trailerID;
		this.routeStartDate = routeStartDate;

	} 


	/**
	 * Performs one read-and-publish pass and then returns; nothing is read when the vehicle
	 * collection is null or empty.
	 */
	@Override
	public void run() {
		if (vehicles != null && vehicles.size() > 0) {

			long[] vehIDs = new long[vehicles.size()];
			int i=0;
			// Index of vehicles by id, used to match each trailer row's is_obj_id to its Vehicle.
			Map<Long, Vehicle> vehiclesMap = new TreeMap<Long, Vehicle>();
			for (Vehicle v:vehicles) { 
				vehIDs[i++] = v.getID(); 
				vehiclesMap.put(v.getID(), v);
			}

			// получим список участков транспортной заявки
			ArrayList<Tranportation> tranp = new ArrayList<Tranportation>();
			PreparedStatement positionStmt = null;
			ResultSet positionRes = null;
			boolean dataReceived = false;
			try {			
				// The query has no parameters, so every returned section is kept here and filtered
				// per vehicle later by s_resource_id.
				positionStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/routeforecast/selectTranportation.sql"), null);

				positionRes = positionStmt.executeQuery();
				while (positionRes.next()) { 

					long is_tranportation_id = positionRes.getLong("is_tranportation_id");
					long s_resource_id = positionRes.getLong("s_resource_id");
					int is_perc_complete = positionRes.getInt("is_perc_complete");
					int km = positionRes.getInt("km");
					String s_res_status = positionRes.getString("s_res_status");
					Timestamp is_datefree_tc = positionRes.getTimestamp("is_datefree_tc");
					int is_average_speed = 0;
					is_average_speed = positionRes.getInt("is_average_speed");
					// A zero average speed, which is also what getInt returns for SQL NULL, is
					// replaced by 50.
					if(is_average_speed != 0){
						;
					}
					else {
						is_average_speed = 50;
					}

					tranp.add(new Tranportation(is_tranportation_id,is_perc_complete, km,s_res_status,is_datefree_tc, routeStartDate,s_resource_id,is_average_speed));
				}

			} catch (Exception e) {
				// A failure leaves tranp with whatever rows were already read, and the method
				// carries on to the next query.
				e.printStackTrace();
			} finally {
				DBProvider.close(positionRes, positionStmt);
			}

			// Each query reuses these two variables; the previous statement and result set were
			// already closed in the finally block.
			positionStmt = null;
			positionRes = null;
			try {

				positionStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/routeforecast/selectBagTS.sql"), null);
				// Lists the resource ids tied to this trailer; any vehicle whose id is found here
				// gets its bag flag set to true.
				positionStmt.setLong(1, trailerID);

				positionRes = positionStmt.executeQuery();
				while (positionRes.next()) { 
					bag.add(new IsBagTrueOrFalse(positionRes.getLong("s_resource_id")));
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(positionRes, positionStmt);
			}

			positionStmt = null;
			positionRes = null;
			try {

				positionStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/routeforecast/selectTrailers.sql").replaceAll(":devices:", DBProvider.toString(trailerID)), null);

				positionRes = positionStmt.executeQuery();
				while (positionRes.next()) {  
					// Any row, even one that later fails, allows the publish step below to run.
					dataReceived = true;

					long objID = positionRes.getLong("is_obj_id");
					Vehicle v = vehiclesMap.get(objID);
					Waypoint wp = null;
					Date lastUpdateTime=positionRes.getTimestamp("lastUpdateTime");
					// The epoch is used as the point time when the row has no time or it cannot be
					// read; the waypoint then stays null.
					Date pointTime = new Date(0);
					try {  
						Timestamp time = positionRes.getTimestamp("time");
						if (time != null) {
							pointTime = new Date(TimeLib.toLocalTime(time.getTime()));
							Double y = positionRes.getDouble("Y");
							Double x = positionRes.getDouble("X");

							// Y is taken as latitude and X as longitude.
							wp = new Waypoint(y, x);
						}
					} catch (Exception e) {
					}			
					Date stopBeginTime = new Date(0);
					try {
						// A null stopBeginTime makes getTime() throw, which is swallowed and
						// leaves the epoch value in place.
						stopBeginTime = new Date(TimeLib.toLocalTime(positionRes.getTimestamp("stopBeginTime").getTime()));
					} catch (Exception e) {					
					}
					int velocity = positionRes.getInt("velocity");
					int vec = positionRes.getInt("vec");
					int state_power = positionRes.getInt("state_power");
					String status_tc = null;

					// Reading is wrapped because the query may lack the status_tc column; the
					// status then stays null and the numeric status is 0.
					try{
						status_tc = positionRes.getString("status_tc");			

					}catch(Exception e){
						log.info("No status_tc in selectTrailers.sql");
					}

					//если в v лежит null то nullpointer excp
					int statuslist_tc = 0;
					// A non-numeric status throws out of the row loop into the outer catch, so the
					// remaining rows are skipped.
					if(status_tc != null) statuslist_tc = Integer.parseInt(status_tc);


					VehiclePosition vp = positions.get(objID);


					List<GeoPosition> data = new ArrayList<GeoPosition>();
					if (wp != null) {
						data.add(new GeoPosition(wp.getPosition().getLatitude(),wp.getPosition().getLongitude()));
						// The distance is measured between the vehicle's point and the origin of
						// the directions request; without a point it is zero.
						data.add(new GeoPosition(request.getOrigin().getPoint().getLocation().getLatitude(),request.getOrigin().getPoint().getLocation().getLongitude()));
						distance = GeoLib.getDistance(data);
					} else {
						distance = 0.0;
					}
					data.clear();

					ArrayList<Tranportation> vehicleTranp = new ArrayList<Tranportation>();
					// Keeps only the sections whose resource is this vehicle.
					for(Tranportation tr:tranp){
						if(tr.getS_resource_id() == v.getID()){
							vehicleTranp.add(tr);
						}
					}

					boolean isBagYesOrNo = false;
					for(IsBagTrueOrFalse ba:bag){
						if(ba.getS_resource_id() == v.getID()) isBagYesOrNo = true;
					}

					// The distance is scaled by 0.001 before it is stored, so for example 12500.0
					// becomes 12.5.
					vp = new VehiclePosition(v, wp, pointTime,lastUpdateTime,velocity,vec,stopBeginTime,state_power,statuslist_tc,distance*0.001,vehicleTranp,isBagYesOrNo);

					// Replaces any earlier entry for the same object.
					positions.put(objID, vp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(positionRes, positionStmt);
			}

			// With no rows, the model keeps its previous position data.
			if (dataReceived) {
				Set<VehiclePosition> posSet = new HashSet<VehiclePosition>();
				Set<GeoPosition> geoPositions = new HashSet<GeoPosition>();
				// Collects every cached position, not only this read's rows, and gathers the
				// points of those that have a waypoint for fitting the map.
				for(Map.Entry<Long,VehiclePosition> entry:positions.entrySet()) { 
					posSet.add(entry.getValue()); 
					if (entry.getValue().getPosition() != null) {
						geoPositions.add(entry.getValue().getPosition().getPosition());
					}
				} 

				if (!mapFitted) {
					GeoLib.moveMapToFitPointsRouteForecast(geoPositions, model, true);
					mapFitted = true;
				}
				

				// The vehicle list is set before the position data, so the list update is
				// published first.
				model.setParam(Param.VEHICLES_LIST_UPDATED, vehicles);
				model.setParam(Param.POSITION_DATA, posSet);
			}
			// Recorded even when nothing was read.
			lastSelectionDate = new Date();
			updatesAwailable = false;
		}
	}

	/**
	 * Wakes every thread waiting on this object's monitor; it does not interrupt a pass in
	 * progress.
	 */
	void shutdown() {
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Repeats run()'s read-and-publish pass but neither reloads the bag list nor touches
	 * lastSelectionDate or updatesAwailable, so the bag flags come from the list that run()
	 * filled.
	 */
	void up() {
		if (vehicles != null && vehicles.size() > 0) {

			long[] vehIDs = new long[vehicles.size()];
			int i=0;
			Map<Long, Vehicle> vehiclesMap = new TreeMap<Long, Vehicle>();
			for (Vehicle v:vehicles) { 
				vehIDs[i++] = v.getID(); 
				vehiclesMap.put(v.getID(), v);
			}

			PreparedStatement positionStmt = null;
			ResultSet positionRes = null;

			// получим список участков транспортной заявки
			ArrayList<Tranportation> tranp = new ArrayList<Tranportation>();
			try {			
				positionStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/routeforecast/selectTranportation.sql"), null);

				positionRes = positionStmt.executeQuery();
				while (positionRes.next()) { 

					long is_tranportation_id = positionRes.getLong("is_tranportation_id");
					long s_resource_id = positionRes.getLong("s_resource_id");
					int is_perc_complete = positionRes.getInt("is_perc_complete");
					int km = positionRes.getInt("km");
					String s_res_status = positionRes.getString("s_res_status");
					Timestamp is_datefree_tc = positionRes.getTimestamp("is_datefree_tc");
					int is_average_speed = 0;
					is_average_speed = positionRes.getInt("is_average_speed");
					if(is_average_speed != 0){
						;
					}
					else {
						is_average_speed = 50;
					}

					tranp.add(new Tranportation(is_tranportation_id,is_perc_complete, km,s_res_status,is_datefree_tc, routeStartDate,s_resource_id,is_average_speed));
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(positionRes, positionStmt);
			}

			positionStmt = null;
			positionRes = null;
			boolean dataReceived = false;

			try {

				positionStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/routeforecast/selectTrailers.sql").replaceAll(":devices:", DBProvider.toString(trailerID)), null);				
				positionRes = positionStmt.executeQuery();
				while (positionRes.next()) {  
					dataReceived = true;

					long objID = positionRes.getLong("is_obj_id");
					Vehicle v = vehiclesMap.get(objID);
					Waypoint wp = null;
					Date lastUpdateTime=positionRes.getTimestamp("lastUpdateTime");
					Date pointTime = new Date(0);
					try {  
						Timestamp time = positionRes.getTimestamp("time");
						if (time != null) {
							pointTime = new Date(TimeLib.toLocalTime(time.getTime()));
							Double y = positionRes.getDouble("Y");
							Double x = positionRes.getDouble("X");

							wp = new Waypoint(y, x);
						}
					} catch (Exception e) {
					}			
					Date stopBeginTime = new Date(0);
					try {
						stopBeginTime = new Date(TimeLib.toLocalTime(positionRes.getTimestamp("stopBeginTime").getTime()));
					} catch (Exception e) {					
					}
					int velocity = positionRes.getInt("velocity");
					int vec = positionRes.getInt("vec");
					int state_power = positionRes.getInt("state_power");
					// Unlike run(), a missing status_tc column is not caught here; it ends the row
					// loop through the outer catch.
					String status_tc = positionRes.getString("status_tc");
					int statuslist_tc = 0;
					if(status_tc != null) statuslist_tc = Integer.parseInt(status_tc);

					VehiclePosition vp = positions.get(objID);

					List<GeoPosition> data = new ArrayList<GeoPosition>();
					if (wp != null) {
						data.add(new GeoPosition(wp.getPosition().getLatitude(),wp.getPosition().getLongitude()));
						data.add(new GeoPosition(request.getOrigin().getPoint().getLocation().getLatitude(),request.getOrigin().getPoint().getLocation().getLongitude()));
						distance = GeoLib.getDistance(data);
					} else {
						distance = 0.0;
					}
					data.clear();

					ArrayList<Tranportation> vehicleTranp = new ArrayList<Tranportation>();
					for(Tranportation tr:tranp){
						if(tr.getS_resource_id() == v.getID()){
							vehicleTranp.add(tr);
						}
					}

					boolean isBagYesOrNo = false;
					for(IsBagTrueOrFalse ba:bag){
						if(ba.getS_resource_id() == v.getID()) isBagYesOrNo = true;
					}

					vp = new VehiclePosition(v, wp, pointTime,lastUpdateTime,velocity,vec,stopBeginTime,state_power,statuslist_tc,distance*0.001,vehicleTranp,isBagYesOrNo);


					positions.put(objID, vp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBProvider.close(positionRes, positionStmt);
			}

			if (dataReceived) {

				Set<VehiclePosition> posSet = new HashSet<VehiclePosition>();
				Set<GeoPosition> geoPositions = new HashSet<GeoPosition>();
				
				for(Map.Entry<Long,VehiclePosition> entry:positions.entrySet()) { 
					posSet.add(entry.getValue()); 
					if (entry.getValue().getPosition() != null) {
						geoPositions.add(entry.getValue().getPosition().getPosition());
					}
				} 

				if (!mapFitted) {
					GeoLib.moveMapToFitPointsRouteForecast(geoPositions, model, true);
					mapFitted = true;
				}
				
				model.setParam(Param.VEHICLES_LIST_UPDATED, vehicles);
				model.setParam(Param.POSITION_DATA, posSet);
			}
		}
	}

	/**
	 * Replaces the vehicle collection and resets lastSelectionDate to the epoch. An empty
	 * collection clears the model's position data at once; otherwise the cached positions are
	 * dropped and waiting threads are woken.
	 */
	void updateParam(Collection<Vehicle> vehicles) {
		this.vehicles = vehicles;
		lastSelectionDate = new Date(0); 
		if (vehicles.size() == 0) {
			model.setParam(Param.POSITION_DATA, null);
		} else {
			updatesAwailable = true;
			positions.clear();
			synchronized (this) {
				this.notifyAll();
			}
		}
	}
}
