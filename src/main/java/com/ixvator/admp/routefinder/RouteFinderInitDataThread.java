/*
 * Runs, on its own thread, the database writes that store a computed route. Two constructors
 * differ only in which caller, RequestPanel or SaleMan, later receives saveDone, and in how the
 * route is named. Each new row id is first drawn from a database sequence and then written into
 * the insert text. is_route_id links every stop row and point row to the route row. A local
 * counter numbers the stops in the order they are written. The origin, waypoint and destination
 * stops each either reuse a stored POI id or get a new buffered POI zone built from the request's
 * coordinates.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves one route and its parts, in order: the route row, the origin stop, the waypoint stops, the
 * destination stop, then the route's points. It then reports the route id to whichever caller
 * built it. Each step has its own try block, so a failure in one step is printed and the later
 * steps still run. If the route row cannot be saved, the run ends there and the caller receives 0.
 */
public class RouteFinderInitDataThread extends Thread {
	/**
	 * Set only by the first constructor; at the end it receives saveDone with the route id, or 0
	 * if the route row failed.
	 */
	private RequestPanel panel;
	/**
	 * Set only by the second constructor and notified the same way as panel; at most one of the
	 * two is non-null.
	 */
	private SaleMan saleMan;
	/**
	 * data is written unquoted as the value of the route's line column. origin and destination are
	 * the names stored for the route and for any new origin or destination POI.
	 */
	private String data = null, origin = null, destination = null;
	/**
	 * Written unquoted into the range_route column of the route row.
	 */
	private int distance = 0;

	/**
	 * A value of 0 means no stored POI, so a new is_poi_pol row is created. Any other value is
	 * used directly as is_poi_pol_id for that stop.
	 */
	private long originTFID, destinationTFID;
	/**
	 * Selects the route naming and the origin stop's end_route flag; set by whichever constructor
	 * runs.
	 */
	private boolean fromRequestPanel = false;
	/**
	 * Entry t is read together with request.getWaypoints().get(t), so both lists must have the
	 * same order. An id of 0 means a new POI is created for that waypoint. If this list is
	 * shorter, that waypoint's step throws, the error is printed and the loop goes on.
	 */
	private List<waypointsTFNameId> waypointsNameId = new ArrayList<waypointsTFNameId>();
	/**
	 * Supplies the origin, waypoint and destination coordinates and addresses, and the list of
	 * route points.
	 */
	private GDirectionsRequest request;

	private static final Log log = LogFactory.getLog(
			RouteFinderInitDataThread.class);

	/**
	 * Builds a run for the request panel; only this path sets fromRequestPanel, which selects the
	 * "origin - destination" route name.
	 */
	public RouteFinderInitDataThread(RequestPanel panel, String data,
			String origin, String destination, int distance, long originTFID,
			long destinationTFID, List<waypointsTFNameId> waypointsNameId,
			GDirectionsRequest request) {
		super("RouteFinderInitDataThread");
		this.panel = panel;
		this.data = data;
		this.origin = origin;
		this.destination = destination;
		this.distance = distance;
		this.originTFID = originTFID;
		this.destinationTFID = destinationTFID;
		this.waypointsNameId = waypointsNameId;
		this.request = request;
		this.fromRequestPanel = true;
	}

	/**
	 * Builds a run for a salesman route; the thread gets its own name, and the route is named from
	 * the origin and waypoint addresses.
	 */
	public RouteFinderInitDataThread(SaleMan saleMan, String data,
			String origin, String destination, int distance, long originTFID,
			long destinationTFID, List<waypointsTFNameId> waypointsNameId, GDirectionsRequest request) {
		super("SaleManInitDataThread");
		this.saleMan = saleMan;
		this.data = data;
		this.origin = origin;
		this.destination = destination;
		this.distance = distance;
		this.originTFID = originTFID;
		this.waypointsNameId = waypointsNameId;
		this.destinationTFID = destinationTFID;
		this.request = request;
		this.fromRequestPanel = false;
	}

	@Override
	public void run() {
		String transaction = null;
		PreparedStatement insertStmt = null;
		PreparedStatement idStmt = null;
		ResultSet idRes = null;
		// Stays 0 if the sequence query fails, and is set back to 0 if the route insert fails. No
		// stops or route points are then written and saveDone receives 0.
		long ID = 0;
		// Next stop number. If no stage fails, the origin gets 1, the waypoints 2 to n+1 and the
		// destination n+2; with two waypoints that is 1, 2, 3, 4.
		int is_stopsrouteline=1;
		try {
			idStmt = DBProvider.prepareStatement(
					"select nextval('adempiere.is_route_seq')", null);
			idRes = idStmt.executeQuery();
			// A nextval select returns exactly one row, so the cursor is advanced once without
			// checking the result.
			idRes.next();
			ID = idRes.getLong(1);
			String insertSql = "";
			String routeName;
			String routeTo;
			String routeFrom;
			if (!fromRequestPanel) {
				// Example: origin "Paris, France" with waypoint "Lyon, France" gives the name
				// "Paris - Lyon".
				String name = beforeComma(origin);
				for (int j = 0; j < request.getWaypoints().size(); j++) {
					name += " - "
							+ beforeComma(request.getWaypoints().get(j).getAddress());
				}
				routeName = name;
				// In this branch both is_route_to and is_route_from receive the origin text.
				routeTo = origin;
				routeFrom = origin;
				insertSql = "insert into adempiere.is_route("
						+ "is_route_id," +
						"ad_client_id," +
						"ad_org_id," +
						"name," +
						"range_route," +
						"description," +
						"is_route_to," +
						"is_route_from," +
						"line)" +
						" " +
						"values(" + ID + "," +
						DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+",?,"
						+ distance
						+ ",'    ',?,?," + data + ")";
			} else {
				// Example: origin "Lyon" and destination "Nice" give the name "Lyon - Nice"; both
				// texts are used whole, commas included.
				routeName = origin + " - " + destination;
				routeTo = String.valueOf(destination);
				routeFrom = String.valueOf(origin);
				insertSql = "insert into adempiere.is_route("
						+ "is_route_id,ad_client_id,ad_org_id,name,"
						+ "range_route,"
						+ "description,is_route_to,is_route_from,"
						+ "line"
						+ ") values(" +
						ID + "," + DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+",?," + distance
						+ ",'    ',?,?," + data + ")";
			}
			
			
			log.info(insertSql);
			if (insertStmt == null) {
				insertStmt = DBProvider.prepareStatement(insertSql, transaction);
				// Parameters follow the column order: name, is_route_to, is_route_from. line is
				// data, an SQL expression of the route's LineString, written into the statement.
				insertStmt.setString(1, routeName);
				insertStmt.setString(2, routeTo);
				insertStmt.setString(3, routeFrom);
				insertStmt.addBatch();
				insertStmt.executeBatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed batch can report its underlying cause as a chained SQLException, so that
			// one is printed too.
			if (e instanceof SQLException
					&& ((SQLException) e).getNextException() != null) {
				((SQLException) e).getNextException().printStackTrace();
			}
			try {
				DBProvider.rollback(true, transaction);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// A 0 id makes the check below skip every later stage, so that no stop or point rows
			// are linked to a route row that may not exist.
			ID = 0;
		} finally {
			DBProvider.close(idRes, idStmt);
			DBProvider.close(null, insertStmt);
		}
		// Notifies the caller with 0 and returns before any stop or route point is written.
		if (ID == 0) {
			if (panel != null) {
				panel.saveDone(ID);
			}
			if (saleMan != null) {
				saleMan.saveDone(ID);
			}
			return;
		}

		// Resets the shared locals so that each stage starts with no statement or result set open.
		transaction = null;
		insertStmt = null;
		idStmt = null;
		idRes = null;
		long polID = 0;
		String insertSql = "";

		if (originTFID ==0)
			// no stored POI for the origin: create one
		{
			try {

				// The new POI id comes from its own sequence, separate from the route sequence.
				idStmt = DBProvider
						.prepareStatement(
								"select nextval('adempiere.is_poi_pol_seq')",
								null);
				idRes = idStmt.executeQuery();
				idRes.next();
				polID = idRes.getLong(1);
				// The geom is the origin point, given as longitude then latitude, set to SRID
				// 4326, transformed to 27582, buffered by 2000 with 2 segments per quarter circle
				// and transformed back. The stored POI is therefore a zone around the point, not
				// the point itself.
				insertSql = "insert into adempiere.is_poi_pol("
						+ "is_poi_pol_id,"+
						"createdby,"+
						"updatedby,"+
						"ad_client_id,"+
						"ad_org_id,"+
						"geom,"
						+ "name,"+
						"description)"+
						" values ("
						+ polID + ",100,100," +
						DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+"," +
						"public.Transform(public.SetSRID(public.ST_Buffer(public.Transform(public.SetSRID(public.GeometryFromText('POINT("
							    + request.getOrigin().getPoint().getLocation().getLongitude() + " "
							    + request.getOrigin().getPoint().getLocation().getLatitude() + ")', 4326), 4326), 27582), 2000,2), 27582), 4326),"
						+"?,?)";

				
				if (insertStmt == null ) {
					insertStmt = DBProvider.prepareStatement(insertSql, transaction);
					// Name and description are both the origin text; a null origin is stored as
					// the text "null".
					insertStmt.setString(1, String.valueOf(origin));
					insertStmt.setString(2, String.valueOf(origin));
					insertStmt.addBatch();
					insertStmt.executeBatch();
				}
				// New origin stop: start_route is always 'Y', and end_route is 'Y' only for
				// salesman routes.
				String endRoute="";
				if (fromRequestPanel)
				{
					endRoute="N";
				} else {
					endRoute="Y";
				}
				insertSql = "insert into adempiere.is_stops_route(" + 
						"is_poi_pol_id,"+
						"createdby,"+
						"updatedby,"+
						"ad_client_id,"+
						"ad_org_id,"+
						"is_route_id,"+
						"end_route," +
						"start_route" + "," +
						"is_statuslist_tz," +
						"is_statuslist_tc," +
						"is_timeofzone," +
						"is_stopsrouteline," +
						"is_statuslist1_tz," +
						"is_statuslist1_tc" +
						") values (" +
						polID + ",100,100," +
						DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+"," +
						ID + "," +
						"'"+endRoute+"'," +
						"'" + "Y" + "',1,1,12,"+is_stopsrouteline+",2,2)";
				// Counted as soon as the stop SQL is built. If the POI insert throws first, the
				// number is not used up, and the first waypoint gets 1.
				is_stopsrouteline++;
				// Closes the POI insert before the variable holds the stop insert, so only one
				// statement at a time is held.
				DBProvider.close(null, insertStmt);
				insertStmt = DBProvider.prepareStatement(insertSql, transaction);
				insertStmt.addBatch();
				if (insertStmt != null) {
					insertStmt.executeBatch();
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof SQLException
						&& ((SQLException) e).getNextException() != null) {
					((SQLException) e).getNextException().printStackTrace();
				}
				try {
					DBProvider.rollback(true, transaction);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			} finally {
				DBProvider.close(null, insertStmt);
			}
		} else // reuse the stored POI of the origin
		{
			try {
				
				// A reused origin always gets end_route 'N' and start_route 'Y', whatever the
				// caller.
				insertSql =
						"insert into adempiere.is_stops_route(" + 
								"is_poi_pol_id,"+
								"createdby,"+
								"updatedby,"+
								"ad_client_id,"+
								"ad_org_id,"+
								"is_route_id,"+
								"end_route,"
								+ "start_route," +
								"is_statuslist_tz," +
								"is_statuslist_tc," +
								"is_timeofzone," +
								"is_stopsrouteline," +
								"is_statuslist1_tz," +
								"is_statuslist1_tc" +
								") values (" +
								originTFID + ",100,100," +
								DBProvider.getCurrentClientID()+","+
								DBProvider.getCurrentOrgID()+"," +
								ID + ","+
								"'N'," +
								"'Y'," +
								"1,1,12,"+is_stopsrouteline+",2,2)";
						is_stopsrouteline++;
							insertStmt = DBProvider.prepareStatement(insertSql, transaction);
						insertStmt.addBatch();
						if (insertStmt != null) {
							insertStmt.executeBatch();
						}
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof SQLException
						&& ((SQLException) e).getNextException() != null) {
					((SQLException) e).getNextException().printStackTrace();
				}
				try {
					DBProvider.rollback(true, transaction);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			} finally {
				DBProvider.close(null, insertStmt);
			}
		}

		if (request.getWaypoints().size() != 0) {
			for (int t = 0; t < request.getWaypoints().size(); t++) {
				transaction = null;
				insertStmt = null;
				// Closes any sequence query left from the origin stage or from the last waypoint
				// before a new one may be opened.
				DBProvider.close(idRes, idStmt);
				idStmt = null;
				idRes = null;
				polID = 0;
				insertSql = "";
				// Both branches write the same POI and stop rows. fromRequestPanel does not change how
				// waypoints are handled.
				if (fromRequestPanel) {
					
					try {
						// A nonzero id links the waypoint stop to that stored POI, and the
						// sequence and POI insert are skipped.
						polID = waypointsNameId.get(t).getId();
						if (polID == 0) { // no zone picked for the waypoint: create one
						idStmt = DBProvider.prepareStatement(
										"select nextval('adempiere.is_poi_pol_seq')",
										null);
						idRes = idStmt.executeQuery();
						idRes.next();
						polID = idRes.getLong(1);
						// Same buffered zone as the origin, but built from the waypoint's
						// coordinates with unqualified PostGIS function names; the waypoint
						// address is its name and description.
						insertSql = "insert into adempiere.is_poi_pol(" +
								"is_poi_pol_id,"+
								"createdby,"+
								"updatedby,"+
								"ad_client_id,"+
								"ad_org_id,"+
								"geom,"+
								"name,"+
								"description) values (" +
								polID + ",100,100," +
								DBProvider.getCurrentClientID()+","+
								DBProvider.getCurrentOrgID()+","+
								"Transform(SetSRID(ST_Buffer(Transform(SetSRID(PointFromText('POINT("
										+ request.getWaypoints().get(t).getPoint()
												.getLocation().getLongitude() + " "
										+ request.getWaypoints().get(t).getPoint()
												.getLocation().getLatitude() + ")', 4326), 4326), 27582), 2000,2), 27582), 4326)" +",?,?)";
	
						if (insertStmt == null) {
							insertStmt = DBProvider.prepareStatement(insertSql,
									transaction);
						}
						insertStmt.setString(1, String.valueOf(request.getWaypoints().get(t).getAddress()));
						insertStmt.setString(2, String.valueOf(request.getWaypoints().get(t).getAddress()));
						insertStmt.addBatch();
						if (insertStmt != null) {
							insertStmt.executeBatch();
						}
						}
						DBProvider.close(null, insertStmt);
						// Waypoint stops always have end_route and start_route 'N'.
						insertSql = "insert into adempiere.is_stops_route(" + 
								"is_poi_pol_id,"+
								"createdby,"+
								"updatedby,"+
								"ad_client_id,"+
								"ad_org_id,"+
								"is_route_id,"+
								"end_route,"+
								"start_route,"+
								"is_statuslist_tz," +
								"is_statuslist_tc," +
								"is_timeofzone," +
								"is_stopsrouteline," +
								"is_statuslist1_tz," +
								"is_statuslist1_tc" +
								") values (" +
								polID + ",100,100," +
								DBProvider.getCurrentClientID()+","+
								DBProvider.getCurrentOrgID()+"," +
								ID + "," +
								"'N'," +
								"'N'," +
								"2,2,12,"+is_stopsrouteline+",2,2)";
						
						// A waypoint whose stop fails to insert still uses up its number, so the
						// following numbers do not close up.
						is_stopsrouteline++;
						insertStmt = DBProvider.prepareStatement(insertSql,
								transaction);
						insertStmt.addBatch();
						if (insertStmt != null) {
							insertStmt.executeBatch();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (e instanceof SQLException
								&& ((SQLException) e).getNextException() != null) {
							((SQLException) e).getNextException()
									.printStackTrace();
						}
						try {
							DBProvider.rollback(true, transaction);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					} finally {
						DBProvider.close(null, insertStmt);
					}
				} else {
					try {
						polID = waypointsNameId.get(t).getId();
						if (polID == 0) { // no zone picked for the waypoint: create one
						idStmt = DBProvider.prepareStatement(
								"select nextval('adempiere.is_poi_pol_seq')",
								null);
						idRes = idStmt.executeQuery();
						idRes.next();
						polID = idRes.getLong(1);
						
						insertSql = "insert into adempiere.is_poi_pol("+
								"is_poi_pol_id,"+
								"createdby,"+
								"updatedby,"+
								"ad_client_id,"+
								"ad_org_id,"+
								"geom,"+
								"name,"+
								"description"+
								") values (" +
								polID + ",100,100," + 
								DBProvider.getCurrentClientID()+","+
								DBProvider.getCurrentOrgID()+","+
								"Transform(SetSRID(ST_Buffer(Transform(SetSRID(PointFromText('POINT("
										+ request.getWaypoints().get(t).getPoint()
												.getLocation().getLongitude() + " "
										+ request.getWaypoints().get(t).getPoint()
												.getLocation().getLatitude() + ")', 4326), 4326), 27582), 2000,2), 27582), 4326)" +",?,?)";
								
						if (insertStmt == null) {
							insertStmt = DBProvider.prepareStatement(insertSql,
									transaction);
						}
						insertStmt.setString(1, String.valueOf(request.getWaypoints().get(t).getAddress()));
						insertStmt.setString(2, String.valueOf(request.getWaypoints().get(t).getAddress()));
						insertStmt.addBatch();
						if (insertStmt != null) {
							insertStmt.executeBatch();
						}
						}
						DBProvider.close(null, insertStmt);
						insertSql = "insert into adempiere.is_stops_route("+
								"is_poi_pol_id,"+
								"createdby,"+
								"updatedby,"+
								"ad_client_id,"+
								"ad_org_id,"+
								"is_route_id,"+
								"end_route,"+
								"start_route,"+
								"is_statuslist_tz," +
								"is_statuslist_tc," +
								"is_timeofzone," +
								"is_stopsrouteline," +
								"is_statuslist1_tz," +
								"is_statuslist1_tc" +
								") values (" +
								
								polID + ",100,100," +
								DBProvider.getCurrentClientID()+","+
								DBProvider.getCurrentOrgID()+"," +
								ID + "," +
									"'N'," +
									"'N'," +
									"2,2,12,"+is_stopsrouteline+",2,2)";
						
						is_stopsrouteline++;
						insertStmt = DBProvider.prepareStatement(insertSql,
								transaction);
						insertStmt.addBatch();
						if (insertStmt != null) {
							insertStmt.executeBatch();
						}
	
					} catch (Exception e) {
						e.printStackTrace();
						if (e instanceof SQLException
								&& ((SQLException) e).getNextException() != null) {
							((SQLException) e).getNextException()
									.printStackTrace();
						}
						try {
							DBProvider.rollback(true, transaction);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					} finally {
						DBProvider.close(null, insertStmt);
					}
				}

			}
		}

		transaction = null;
		insertStmt = null;
		DBProvider.close(idRes, idStmt);
		idStmt = null;
		idRes = null;
		polID = 0;
		insertSql = "";
		// Same two cases as the origin. A new POI stop gets end_route 'Y' and start_route 'N',
		// while a reused destination POI gets 'N' for both, with its status values set to 0.
		if (destinationTFID ==0){

			
			
			try {
				idStmt = DBProvider.prepareStatement(
						"select nextval('adempiere.is_poi_pol_seq')",
						null);
				idRes = idStmt.executeQuery();
				idRes.next();
				polID = idRes.getLong(1);
				insertSql = "insert into adempiere.is_poi_pol("+
						"is_poi_pol_id,"+
						"createdby,"+
						"updatedby,"+
						"ad_client_id,"+
						"ad_org_id,"+
						"geom,"+
						"name,"+
						"description" +
						") values (" +
						polID + ",100,100," + 
						DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+","+
						"public.Transform(public.SetSRID(public.ST_Buffer(public.Transform(public.SetSRID(public.GeometryFromText('POINT("
								+ request.getDestination().getPoint()
										.getLocation().getLongitude() + " "
								+ request.getDestination().getPoint()
										.getLocation().getLatitude() + ")', 4326), 4326), 27582), 2000,2), 27582), 4326)" +","
								+ "?,?)";

				if (insertStmt == null) {
					insertStmt = DBProvider.prepareStatement(insertSql,
							transaction);
					// Name and description are both the destination text.
					insertStmt.setString(1, String.valueOf(destination));
					insertStmt.setString(2, String.valueOf(destination));
					insertStmt.addBatch();
					insertStmt.executeBatch();
				}

				DBProvider.close(null, insertStmt);
				insertSql = "insert into adempiere.is_stops_route("+
						"is_poi_pol_id,"+
						"createdby,"+
						"updatedby,"+
						"ad_client_id,"+
						"ad_org_id,"+
						"is_route_id,"+
						"end_route,"
						+ "start_route," +
						"is_statuslist_tz," +
						"is_statuslist_tc," +
						"is_timeofzone," +
						"is_stopsrouteline," +
						"is_statuslist1_tz," +
						"is_statuslist1_tc" +
						") values (" +
						polID + ",100,100," +
						DBProvider.getCurrentClientID()+","+
						DBProvider.getCurrentOrgID()+"," +
						ID + "," +
						"'Y'," +
						"'N'," +
						"3,3,12,"+is_stopsrouteline+",4,0)";
				
				// The destination is the last stop, so the counter is not advanced after it.
				insertStmt = DBProvider.prepareStatement(insertSql, transaction);
				insertStmt.addBatch();
				if (insertStmt != null) {
					insertStmt.executeBatch();
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof SQLException
						&& ((SQLException) e).getNextException() != null) {
					((SQLException) e).getNextException().printStackTrace();
				}
				try {
					DBProvider.rollback(true, transaction);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			} finally {
				DBProvider.close(null, insertStmt);
			} 
		}
		else{
			try {
			insertSql =
					"insert into adempiere.is_stops_route("+
							"is_poi_pol_id,"+
							"createdby,"+
							"updatedby,"+
							"ad_client_id,"+
							"ad_org_id,"+
							"is_route_id,"+
							"end_route,"
							+ "start_route," +
							"is_statuslist_tz," +
							"is_statuslist_tc," +
							"is_timeofzone," +
							"is_stopsrouteline," +
							"is_statuslist1_tz," +
							"is_statuslist1_tc" +
							") values (" +
							destinationTFID + ",100,100," +
							DBProvider.getCurrentClientID()+","+
							DBProvider.getCurrentOrgID()+"," +
							ID + "," +
							"'N'," +
							"'N'," +
							"0,0,12,"+is_stopsrouteline+",0,0)";
					
					insertStmt = DBProvider.prepareStatement(insertSql,
							transaction);
					insertStmt.addBatch();
					if (insertStmt != null) {
						insertStmt.executeBatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException
							&& ((SQLException) e).getNextException() != null) {
						((SQLException) e).getNextException().printStackTrace();
					}
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					DBProvider.close(null, insertStmt);
				} 
		}
		String sql;
		DBProvider.close(idRes, idStmt);
		transaction = null;
		insertStmt = null;
		if (ID != 0) {
			if (!request.getPointsRoute().isEmpty()) {
				try {
					// One insert per route point, in list order; geom is a bare POINT from
					// longitude then latitude.
					for (int h = 0; h < request.getPointsRoute()
							.size(); h++) {
						// Each point gets a fresh transaction name, and that name is passed to the
						// rollback in the catch below.
						transaction = "InsertRoute"
								+ Math.random();
						 sql = 
								 "insert into adempiere.is_route_points("+
										"ad_client_id,"+
										"ad_org_id,"+
										"is_route_id," +
										"geom"+
										") values(" +
										 DBProvider.getCurrentClientID()+"," +
										 DBProvider.getCurrentOrgID()+"," +
										ID + "," +
										" public.PointFromText('POINT(" + request.getPointsRoute().get(h).getLongitude() + " " + request.getPointsRoute().get(h).getLatitude() + ")', 4326))" ;
						DBProvider.close(null, insertStmt);
						insertStmt = DBProvider.prepareStatement(sql,
								transaction);
						if (insertStmt != null) {
							insertStmt.addBatch();
							insertStmt.executeBatch();	
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException
							&& ((SQLException) e).getNextException() != null) {
						((SQLException) e).getNextException().printStackTrace();
					}
					try {
						DBProvider.rollback(true, transaction);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} finally {
					DBProvider.close(null, insertStmt);
				}
			}
		}

		// Reached whether or not the stop and point stages failed; the caller receives the route
		// id because the route row itself was saved.
		if (panel != null) {
			panel.saveDone(ID);
		}
		if (saleMan != null) {
			saleMan.saveDone(ID);
		}
	}

	/**
	 * The text before the first comma; an address without a comma is used whole, and a missing
	 * address gives "".
	 */
	static String beforeComma(String text) {
		if (text == null) {
			return "";
		}
		int comma = text.indexOf(',');
		return comma < 0 ? text : text.substring(0, comma);
	}
}
