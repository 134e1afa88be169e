/*
 * Builds the list of candidate vehicles for a load. It reads each truck's last stored position
 * from the database, asks the directions service for a route from that position to the loading
 * point, and fills each row with distance, approach time and waiting time. Route requests run
 * asynchronously: a shared counter tracks how many are pending, and the calling thread blocks on
 * it until every callback has reported back. Statements come either from a lazily opened JDBC
 * connection in test mode or from the application's DB helper, and close releases them the same
 * way.
 */
package com.ixvator.logistics.vehselection;

import com.ixvator.admp.map.directions.DirectionsProcessor;
import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GPlacemarkPoint;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class VehSelectionLogic {
	
	static final Log log = LogFactory.getLog(VehSelectionLogic.class);
	private static final boolean ENABLE_DIRECTIONS = true;
		
    private static final String database = System.getProperty("admp.vehselection.db", "192.168.100.49:5432");
    private static final String password = System.getProperty("admp.vehselection.db.password", "CHANGE_ME");

    private static final String dbname = "adempiere";
    /**
     * Test mode is chosen once, when the class loads. When the application context holds at most
     * one property, statements come from a private JDBC connection instead of DB.
     */
    private static boolean TEST = Env.getCtx().size()<=1;

	private static final long AD_CLIENT_ID = 1000001;
	
	private static Connection TESTConnection;
	
	/**
	 * Returns a statement for query. In test mode the static connection is opened on first use
	 * under a lock on the DBProvider class, so concurrent first callers open it only once, and the
	 * transaction name is ignored.
	 */
	private static PreparedStatement prepareStatement(final String query, final String transaction) throws Exception {

		if( TEST ) {
			
			synchronized (DBProvider.class) {
		
				if( TESTConnection == null ) {
			
					Class.forName("org.postgresql.Driver");					
					TESTConnection = DriverManager.getConnection("jdbc:postgresql://"
								 + database + "/"+dbname, dbname, password);
					log.info("TESTConnection="+TESTConnection);	
					log.info("database="+database);	
				}
			}

			return TESTConnection.prepareStatement(query);
		}
		
		return DB.prepareStatement(query, transaction);
	}

	/**
	 * Releases a result set and statement obtained through prepareStatement; either may be null.
	 * In test mode, errors while closing are printed rather than thrown.
	 */
	public static void close(ResultSet resultSet, Statement stmt) {

		if( TEST ) {
			
			try {	
						
				if(resultSet!=null)
					resultSet.close();
				
				if (stmt!=null)
					stmt.close();
				
			} catch (SQLException e) {
				e.printStackTrace();
			} 
			
			return;
		}
		
		DB.close(resultSet, stmt);
	}

	/**
	 * Get vehicles and for each - distance to loading location and approach time
	 */
	public static List<VehSelectionRow> getVehiclesFor(GeoPosition loadingLocation, final Date loadingDate) {
		List<VehSelectionRow> data = new LinkedList<VehSelectionRow>();  
		// Each row pairs a truck with its device row. st_x gives the longitude and st_y the
		// latitude of the stored geometry, which is why GeoPosition below receives column 5 before
		// column 4.
		String sql = "select t.aus_truck_id, aus_tr_vendor, aus_tr_regnumber, st_x(geom),st_y(geom) "+ 
				 " from aus_truck t inner join is_dev d on (t.aus_truck_id=d.aus_truck_id)"+
				 " where t.ad_client_id="+AD_CLIENT_ID;
		
		PreparedStatement getVehStmt=null;
		ResultSet getVehRes=null;
		
		try {
		
			getVehStmt =  prepareStatement(sql, null);
			getVehRes = getVehStmt.executeQuery();
			while(getVehRes.next()) {
				long id = getVehRes.getLong(1);
				String vendor=getVehRes.getString(2);
				String regnumber=getVehRes.getString(3);
				double lon = getVehRes.getDouble(4);
				double lat = getVehRes.getDouble(5);
				final VehSelectionRow row = new VehSelectionRow (id, vendor, regnumber, new GeoPosition(lat, lon));
				data.add(row);
			}
		} catch(Exception e) {
			// A database failure is logged, and the method carries on with whatever rows were
			// read, possibly none.
			log.error("error getting vehicles", e);
		} finally {
			close(getVehRes, getVehStmt);
		}
		
		// Counts route lookups that are still pending. Each iteration adds one, each callback path
		// removes exactly one, and the wait loop below returns only when the count is back at
		// zero. With no vehicles it stays at zero and nothing is awaited.
		final AtomicInteger stack = new AtomicInteger(0);
		
		if( !ENABLE_DIRECTIONS )
			return data;

		for(final VehSelectionRow row: data) {
			stack.incrementAndGet();
			
			GDirectionsRequest request = new GDirectionsRequest();
			GPlacemark or = new GPlacemark();
			GPlacemarkPoint orp = new GPlacemarkPoint();
			orp.setLocation(row.getCurrentPosition());
			or.setPoint(orp);
			request.setOrigin(or);

			GPlacemark des = new GPlacemark();
			GPlacemarkPoint desp = new GPlacemarkPoint();
			desp.setLocation(loadingLocation);
			des.setPoint(desp);
			request.setDestination(des);
			
			// calculateRoute returns at once and the listener may run on another thread, so rows
			// are filled concurrently while this loop continues.
			final AFuture<GDirectionsResponse> future = DirectionsProcessor.calculateRoute(request);
			future.addListener(new AFutureListener() {
				
				@Override
				public void operationComplete() {
					// When no usable route comes back, the vehicle's coordinates are
					// reverse-geocoded only to give the row a readable position. Its distance
					// stays 0, which sorts it last.
					if( future.getException()!=null || future.getResult()==null || future.getResult().getStatus() != GStatus.OK) {
						final String location = row.getCurrentPosition().getLatitude()+","+row.getCurrentPosition().getLongitude();
						AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode(location);
						future.addListener(new AFutureListener() {
							@Override
							public void operationComplete() {
								if( future.getException()==null && future.getResult()!=null && future.getResult().getPlacemarks().size()>0) {
									GGeoCoderResponse response = future.getResult();								
									GPlacemark p = response.getPlacemarks().iterator().next();
									String address = p.getAddress();
									row.setCurrentPositionStr(address);
								}
								
								// This path also releases its slot in the counter, whether or not
								// geocoding succeeded.
								stack.decrementAndGet();
								synchronized (stack) {
									stack.notifyAll();
								}
							}
						});
						return;
					}
					
					GDirectionsResponse response = future.getResult();
					// Only the first route is used. Its legs are summed, and the start address of
					// its first leg becomes the displayed position.
					GRoute route = response.getRoutes().iterator().next();
					
					String origin = null;
					String destination = null;
					

					int distance = 0;
					int duration = 0;
					
					for( GLeg leg: route.getLegs()) {
						
						if( origin == null )
							origin = leg.getStartAddress();
						
						distance = distance + leg.getDistance().getValue();
						duration = duration + leg.getDuration().getValue();
					}
					
					row.setCurrentPositionStr(origin);
					
					// Distances are in meters and durations in seconds. Below 500 km the service
					// duration is used; otherwise one day is charged per started 500 km, e.g.
					// 1,200,000 m gives ceil(2.4) = 3 days = 259,200 s.
					if( distance<500000 ) // less than 500 km

						row.setApproachTime(duration);
					else {
						row.setApproachTime ((int)(Math.ceil(distance/500000.0)*86400.0));
					}
					
					row.setApproachDistance(distance/1000.0); // in km
					
					// Seconds from now until loading, minus the raw route duration rather than the
					// capped approach time. For example, loading 3 days away (259,200 s) with a
					// 36,000 s route gives 223,200 s; the result can go negative.
					int waitTime = (int)(0.001*(loadingDate.getTime()-System.currentTimeMillis())-duration);
					row.setWaitBeforeLoadingTime(waitTime);
					log.info("U row="+row);
					
					// Releases this request's slot and wakes the waiting caller; notifyAll must
					// hold the counter's monitor.
					stack.decrementAndGet();
					synchronized (stack) {
						stack.notifyAll();
					}
				}
			});

			log.info("row="+row);
		}
		

		// Blocks the caller until every lookup has called back. The loop re-checks the counter
		// after each wake-up, because a notification comes once per completed request. An
		// interrupt is ignored and waiting continues.
		synchronized (stack) {
			while (stack.get() != 0) {
				try {
					stack.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Sorts by ascending approach distance and puts rows whose distance is 0 (no route
		// computed) after all others. signum keeps small fractional differences from being
		// truncated to 0.
		Collections.sort(data, new Comparator<VehSelectionRow>() {
			
			@Override
			public int compare(VehSelectionRow o1, VehSelectionRow o2) {

				if( o1.getApproachDistance()== 0)
					return o2.getApproachDistance() == 0 ? 0 : 1;
				if( o2.getApproachDistance() == 0)
					return -1;
				
				return (int)Math.signum(o1.getApproachDistance()-o2.getApproachDistance());
			}
		});
		
		return data;
	}
}
