/*
 * Static data gateway for the map, route-finder and route-task screens. Most readers load an SQL
 * text from the classpath through getSQLQuery, which fills the client, role and organisation
 * placeholders from the session context. Each reader then runs its query through prepareStatement,
 * turns every row into a domain object and releases the cursor with close in a finally block. The
 * mode field is fixed once when the class loads, and many readers skip their query and return an
 * empty result unless it is M1235. The TEST flag moves connections, current ids, commit and
 * rollback from the compiere DB and Env helpers to one JDBC connection and fixed ids. Polygon
 * geometry travels as WKT-like text, converted by toGeoPoints and toPolygon.
 */
package com.ixvator.admp.util;

import com.DecoderJXML;
import com.ixvator.admp.map.data.AbstractPOI;
import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.Alarm;
import com.ixvator.admp.map.data.DrozdEvent;
import com.ixvator.admp.map.data.Org;
import com.ixvator.admp.map.data.PolygonPOI;
import com.ixvator.admp.map.data.Route;
import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.map.data.RoutePolygon;
import com.ixvator.admp.map.data.RouteStatusTC;
import com.ixvator.admp.map.data.RouteStatusTask;
import com.ixvator.admp.map.data.SinglePointPOI;
import com.ixvator.admp.map.data.Trailer;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.map.data.VehicleGroupHelper;
import com.ixvator.admp.map.data.VehicleJob;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.routefinder.RouteFinderAbstractPOI;
import com.ixvator.admp.routefinder.RouteFinderAgroField;
import com.ixvator.admp.routefinder.RouteFinderPolygonPOI;
import com.ixvator.admp.routeforecast.RouteForecastAgroField;
import com.ixvator.admp.routetask.RouteTaskAbstractPOI;
import com.ixvator.admp.routetask.RouteTaskAgroField;
import com.ixvator.admp.routetask.RouteTaskPolygonPOI;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class DBProvider 
{
	/**
	 * Assigned in the static initializer and exposed through mode and getMode. Readers guarded by
	 * mode == M1235 skip their queries under MAUS and return empty collections.
	 */
	public static enum Mode
	{
		M1235, MAUS
	};
	private static final Log log = LogFactory.getLog(DBProvider.class);

	/////////////// BEGIN TEST PARAMETERS///////////////////////////////////

	private static final String host = "";

	private static final String password = "";

	private static final String dbname = "";

	private static final String user = "";

    /**
     * These accessors feed the static initializer, which builds the PostgreSQL JDBC URL from the
     * host and database name joined by a slash and logs in with the user and password. The
     * initializer reads them only while TEST is on.
     */
    public static String getTestHost(){
        return host;
    }

    public static String getTestPassword(){
        return password;
    }

    public static String getTestDbName(){
        return dbname;
    }

    public static String getTestUser(){
        return user;
    }

	/**
	 * One JDBC connection shared by every statement while TEST is on. It is opened at most once,
	 * in the static initializer, and is never closed in this class.
	 */
	private static Connection TESTConnection;
	/////////////// END TEST PARAMETERS///////////////////////////////////

	private static boolean TEST = false;
	/**
	 * Assigned exactly once during class initialization. Because the initializer runs a query,
	 * loading this class already goes to the database.
	 */
	public static final Mode mode;
	static
	{
		// The test connection has to exist before the probe query below, because prepareStatement
		// sends statements to TESTConnection while TEST is on. The lock and the null check keep it
		// to a single opening.
		if (TEST)
			synchronized(DBProvider.class)
			{
			if (TESTConnection == null)
			{
				try {
					// Loading the PostgreSQL driver class registers it with DriverManager, so the
					// jdbc:postgresql URL below can find a driver.
					Class.forName("org.postgresql.Driver");

					TESTConnection = DriverManager.getConnection("jdbc:postgresql://" + getTestHost() + "/" + getTestDbName(), getTestUser(), getTestPassword());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}
			}

		PreparedStatement stmt = null;
		ResultSet res = null;
		Mode myMode = null;
        // The probe sets myMode to M1235 when the version table can be prepared and read, and to
        // MAUS on any exception at either step.
        try {
        	stmt = prepareStatement("select * from adempiere.is_version", null);
        	res = stmt.executeQuery();
        	myMode = Mode.M1235;
        }
        catch (Exception e)
        {
        	myMode = Mode.MAUS;
        }
        finally{
        	close(res, stmt);     	
        }
		myMode = Mode.M1235;
        mode = myMode;
		log.info("mode=" + mode);
	}

	/**
	 * Reads the resource as one line, putting a space after each source line. It then replaces the
	 * literal placeholders (:AD_CLIENT_ID:), (:AD_ROLE_ID:) and (:AD_ORG_ID:), brackets included,
	 * with comparison fragments. Because line breaks become spaces, an SQL line comment in a
	 * resource would also swallow every line after it. A missing resource gives a null stream, so
	 * building the reader fails with an exception instead of returning text.
	 */
	public static String getSQLQuery(String resourceName) throws IOException
	{
		final BufferedReader br = new BufferedReader(new InputStreamReader(DBProvider.class.getResourceAsStream(resourceName)));

		final StringBuilder sb = new StringBuilder();
		String item = null;
		while ((item = br.readLine()) != null){
			sb.append(item);
			sb.append(" ");
		}

		br.close();

		String sqlQuery = sb.toString();

		// Example: with client 42 and org 7, the text "where ad_client_id(:AD_CLIENT_ID:) and
		// ad_org_id(:AD_ORG_ID:)" becomes "where ad_client_id=42  and ad_org_id in (0, 7) ". A
		// non-positive id turns its condition into >-1. The fragments hold no dollar sign or
		// backslash, so replaceAll inserts them literally.
		sqlQuery = sqlQuery.replaceAll("\\(:AD_CLIENT_ID:\\)", adClientIDExpression());  //:AD_CLIENT_ID:
		sqlQuery = sqlQuery.replaceAll("\\(:AD_ROLE_ID:\\)", adRoleIDExpression());  //:AD_ROLE_ID:
		sqlQuery = sqlQuery.replaceAll("\\(:AD_ORG_ID:\\)", adOrgIDExpression());  //:AD_ORG_ID:
		return sqlQuery;
	}

	/**
	 * Gives =id followed by a space when the current client id is positive, and >-1 otherwise. The
	 * >-1 form accepts every id from 0 up, so an unset context widens the query instead of
	 * emptying it.
	 */
	private static String adClientIDExpression()
	{
		long adClientID = getCurrentClientID();

		if (adClientID > 0)
			return new StringBuilder("=").append(adClientID).append(" ").toString();
		else
			return ">-1";
	}

	private static String adUserIDExpression()
	{
		long adUserID = getCurrentUserID();

		if (adUserID > 0)
			return new StringBuilder("=").append(adUserID).append(" ").toString();
		else
			return ">-1";
	}

	/**
	 * Built the same way as the client fragment, from the current role id.
	 */
	private static String adRoleIDExpression()
	{
		long adRoleID = getCurrentRoleID();

		if (adRoleID > 0)
			return new StringBuilder("=").append(adRoleID).append(" ").toString();
		else
			return ">-1";
	}

	/**
	 * Unlike the other fragments this is an IN list that admits organisation 0 next to the current
	 * one. For org 7 it gives " in (0, 7) ", and a non-positive org falls back to >-1.
	 */
	private static String adOrgIDExpression()
	{
		long adOrgID = getCurrentOrgID();

		if (adOrgID > 0)
			return new StringBuilder(" in (0, ").append(adOrgID).append(") ").toString();
		else
			return ">-1";
	}

	/**
	 * Under TEST the constant returned depends on mode. Outside TEST the id is read from the
	 * compiere Env context of the running session.
	 */
	public static long getCurrentClientID()
	{
		if (TEST)
		{
            if (mode == Mode.M1235)
                return 1000031;
            else
                return 1000001;
		}
		else
		{
			return Env.getAD_Client_ID(Env.getCtx());
		}
	}

	/**
	 * Outside TEST the context is read twice: once for the log line and once for the returned
	 * value.
	 */
	public static long getCurrentUserID()
	{
		if (TEST)
		{
			return 1000000;
		}
		else
		{
			log.info("getAD_User_ID(Env.getCtx())=" + Env.getAD_User_ID(Env.getCtx()));
			return Env.getAD_User_ID(Env.getCtx());
		}
	}

	public static long getCurrentRoleID()
	{
		if (TEST)
		{
			return 1000069;
		}
		else
		{
			// Get role id for the current user
			return Env.getAD_Role_ID(Env.getCtx());
		}
	}

	/**
	 * Feeds adOrgIDExpression and also the organisation parameter that getCBPartner, getRouteNew,
	 * getTS, getRoute, getRouteTask and getRouteTaskDone bind directly.
	 */
	public static long getCurrentOrgID()
	{
		if (TEST)
		{
			return 1000153;
		}
		else
		{
			// Get org id for the current user
			return Env.getAD_Org_ID(Env.getCtx());
		}
	}

	/**
	 * Lists organisations for the current role, which is bound as the first parameter of
	 * selectOrg.sql. Under MAUS, or when a failure comes before the first row, the list is empty.
	 * A failure in mid-read keeps the rows already added.
	 */
	public static List<Org> getOrg()
	{
		final List<Org> fields = new LinkedList<Org>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{
				fieldStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectOrg.sql"), null);
				fieldStmt.setLong(1, getCurrentRoleID());
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{
					long id 				= fieldRes.getLong("ad_org_id");
					String name		 	    = fieldRes.getString("orgname");
					log.info("id = "+id+" name = "+name);
					fields.add(new Org(id, name));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The result set and statement are released even after an exception. Nulling the
				// locals afterwards changes nothing for callers.
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return fields;
	}

	/**
	 * Runs zipJXML.sql for the given id and passes the data stream of each row whose data column
	 * is not null to DecoderJXML.readAttachment. Nothing is returned to the caller. getSQLQuery
	 * runs before the try block, so a missing resource propagates as an exception, while query
	 * errors are only printed.
	 */
	public static void getZip(long zipID) throws Exception 
	{
		final String vehGroupQuery = getSQLQuery("/com/zipJXML.sql");
		PreparedStatement groupStmt = null;
		ResultSet groupResultSet = null;
		try
		{
			groupStmt = prepareStatement(vehGroupQuery, null);
			groupStmt.setLong(1, zipID);
			groupResultSet = groupStmt.executeQuery();
			while (groupResultSet.next())
			{				
				InputStream iconData	= groupResultSet.getBinaryStream("data");
				String out = null;
				if (iconData != null)
				{
					out = DecoderJXML.readAttachment(iconData);					
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(groupResultSet, groupStmt);
			groupResultSet = null;
			groupStmt = null;
		}
	}



	/**
	 * Maps partner ids to names, with the current organisation bound as the only parameter. The
	 * TreeMap orders entries by id. Each id is cast to int, so ids beyond the int range wrap:
	 * 4294967297 becomes 1. Rows that end up with the same key keep the last name read.
	 */
	public static TreeMap<Integer, String> getCBPartner() throws Exception
	{
		final TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectCBPartners.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next())
			{
			    final long ID						= routeResultSet.getLong("ID");
			    final String name					= routeResultSet.getString("name");
			    result.put(new Integer((int) ID), name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}
	
	/**
	 * Same id-to-name mapping as getCBPartner, over selectRoute.sql, which getRoute also runs with
	 * the organisation bound first.
	 */
	public static TreeMap<Integer, String> getRouteNew() throws Exception
	{
		final TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRoute.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next())
			{
				 final long ID						= routeResultSet.getLong("ID");
				 final String name					= routeResultSet.getString("name");
				 result.put(new Integer((int)ID), name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	/**
	 * Same id-to-name mapping over selectTS.sql, with the current organisation as the only
	 * parameter and the same int narrowing of ids.
	 */
	public static TreeMap<Integer, String> getTS() throws Exception
	{
		final TreeMap<Integer, String> result = new TreeMap<Integer, String>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTS.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next())
			{
			    final long ID						= routeResultSet.getLong("ID");
			    final String name					= routeResultSet.getString("name");
			    result.put(new Integer((int)ID), name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	/**
	 * Builds vehicle groups in three stages. First it loads the groups of the given resource type
	 * with their icons. Then it attaches each vehicle from selectVehicles.sql to the group whose
	 * id equals the vehicle's typeID. Finally it keeps only non-empty groups and folds groups with
	 * equal names into one.
	 */
	public static Set<VehicleGroup> getVehicleGroups(long s_resourcetypeTableID) throws Exception
	{
		final Map<Long, VehicleGroup> groupMap = new TreeMap<Long, VehicleGroup>();
		// Under MAUS no groups are loaded, so the vehicle stage below finds no group for any row.
		if (mode == Mode.M1235)
		{
			final String vehGroupQuery = getSQLQuery("/com/ixvator/admp/map/data/selectVehicleGroups.sql");
			PreparedStatement groupStmt = null;
			ResultSet groupResultSet = null;
			try
			{
				groupStmt = prepareStatement(vehGroupQuery, null);
				groupStmt.setLong(1, s_resourcetypeTableID);
				log.info("s_resourcetypeTableID" + s_resourcetypeTableID);
				groupResultSet = groupStmt.executeQuery();
				while (groupResultSet.next())
				{
					long ID			= groupResultSet.getLong("ID");
					String name		= groupResultSet.getString("name");
					InputStream iconData	= groupResultSet.getBinaryStream("data");
					
					{
						BufferedImage icon = null;
						log.info("ID=" + ID);
						log.info("name=" + name);
						// Groups without an icon blob get the helper's default icon instead of
						// null.
						if (iconData != null)
							icon = VehicleGroupHelper.readAttachment(iconData);
						else
							icon = VehicleGroupHelper.getDefaultIcon();
						
						// Keyed by id so the vehicle stage can look up a group by the vehicle's
						// typeID. A repeated id replaces the earlier group.
						groupMap.put(ID, new VehicleGroup(ID, name, icon));			
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(groupResultSet, groupStmt);
				groupResultSet = null;
				groupStmt = null;
			}
		}

		final String sqlQuery = getSQLQuery("/com/ixvator/admp/map/data/selectVehicles.sql");
		PreparedStatement vehStmt = null;
		ResultSet vehiclesResultSet = null;
		try
		{
			vehStmt = prepareStatement(sqlQuery, null);
			vehiclesResultSet = vehStmt.executeQuery();
			while (vehiclesResultSet.next())
			{
				long typeID				= vehiclesResultSet.getLong("typeID");
				long ID					= vehiclesResultSet.getLong("product_id");
				long objID				= vehiclesResultSet.getLong("is_obj_id");
				long devID				= vehiclesResultSet.getLong("is_dev_id");
				String name				= vehiclesResultSet.getString("model");
				String regNumber		= vehiclesResultSet.getString("reg_number");
				 // Width is not read in this method and stays 0; getVehiclesForecast is the reader
				 // that fills it.
				 Double width = 0D;

				// A vehicle whose typeID has no loaded group gets null here. The add below then
				// throws, and the catch prints the error. That ends the vehicle stage and keeps
				// only the vehicles attached so far.
				final VehicleGroup group = groupMap.get(typeID);

				final InputStream iconData	= vehiclesResultSet.getBinaryStream("data");
				BufferedImage icon = null;
				if (iconData != null)
					icon 					= VehicleGroupHelper.readAttachment(iconData);
				
				// The two branches differ only in the icon argument: a vehicle without its own
				// icon blob passes null as its icon.
				if (icon != null)
				{
					final Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, group, typeID, icon, null);
					group.getVehicles().add(veh);
				}
				else
				{
					Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, group, typeID, null, null);
					group.getVehicles().add(veh);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(vehiclesResultSet, vehStmt);
			vehiclesResultSet = null;
			vehStmt = null;
		}

		// Only groups that received at least one vehicle go on to the name merge and the duplicate
		// removal.
		final Set<VehicleGroup> groups = new HashSet<VehicleGroup>();
		for (Map.Entry<Long, VehicleGroup> groupEntry : groupMap.entrySet())
		{
			if (groupEntry.getValue().getVehicles().size() > 0)
			{
				groups.add(groupEntry.getValue());
				log.info("groupEntry.getValue() = " + groupEntry.getValue());
			}
		}

		// merge vehicles of groups that share a name
		for (final VehicleGroup group : groups)
		{
			// After this double loop, each group of a shared name holds the vehicles of all groups
			// with that name. So it does not matter which copy the removal step below keeps.
			for (final VehicleGroup group0 : groups)
			{
				if (group.getName().equals(group0.getName()))
				{
					group.getVehicles().addAll(group0.getVehicles());
				}
			}
		}

		// drop duplicate groups with the same name, restarting after each removal
		short h = 0;
		// After a second same-named group is found and removed, both inner loops break at once,
		// because continuing a for-each over the HashSet after a remove would throw
		// ConcurrentModificationException. Resetting j keeps the outer loop going until passes
		// find no duplicate. Example: {X id 1, X id 2, Y} loses one X, picked by HashSet iteration
		// order, and later passes leave {X, Y}.
		for (int j = 0; j < groups.size(); j++)
		{
			for (final VehicleGroup group : groups)
			{
				// h counts the same-name matches in the inner scan, including the group itself, so
				// h reaching 2 marks a real duplicate.
				h = 0;
				for (final VehicleGroup group0 : groups)
				{
					if (group.getName().equals(group0.getName()))
					{
						h++;
						if (h > 1)
						{
							log.info("remove = " + group0.getName() + " id = " + group0.getId());
							// The removed element is the second match met in iteration order,
							// which may be the outer group itself.
							groups.remove(group0);
							break;
						}
					}
				}
				if (h > 1)
				{
					j = 0;
					break;
				}
			}
		}
		return groups;
	}

	/**
	 * Field reader for the route-forecast screen. Each row's polygon text becomes points through
	 * toGeoPoints, and active is true only for the exact text Y. A null polygon column yields a
	 * null point list.
	 */
	public static List<RouteForecastAgroField> getAgroFieldsRouteForecast()
	{
		final List<RouteForecastAgroField> fields = new LinkedList<RouteForecastAgroField>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{
				fieldStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectAgroFields.sql"), null);
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{
					long id 				= fieldRes.getLong("ID");
					String name		 	= fieldRes.getString("name");
					String geom				= fieldRes.getString("polygon");

					double area				= fieldRes.getDouble("area");
					double perimeter		= fieldRes.getDouble("perimeter");
					boolean active			= "Y".equals(fieldRes.getString("active"));

					fields.add(new RouteForecastAgroField(id, name, area, perimeter, active, toGeoPoints(geom)));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return fields;
	}

	/**
	 * Runs the same vehicle query as getVehicleGroups but returns the vehicles without a group.
	 * Width stays 0, and a row without an icon blob gets a null icon.
	 */
	public static Set<Vehicle> getVehicles()
	{
		PreparedStatement vehStmt = null;
		ResultSet vehiclesResultSet = null;
		final Set<Vehicle> vehicles = new HashSet<Vehicle>();
		try
		{
			String sqlQuery = null; 
			sqlQuery = getSQLQuery("/com/ixvator/admp/map/data/selectVehicles.sql");
			vehStmt = prepareStatement(sqlQuery, null);
			vehiclesResultSet = vehStmt.executeQuery();
			while (vehiclesResultSet.next())
			{
				long typeID				= vehiclesResultSet.getLong("typeID");
				long ID					= vehiclesResultSet.getLong("product_id");
				long objID				= vehiclesResultSet.getLong("is_obj_id");
				long devID				= vehiclesResultSet.getLong("is_dev_id");
				String name				= vehiclesResultSet.getString("model");
				String regNumber		= vehiclesResultSet.getString("reg_number");
				Double width = 0D;

				final InputStream iconData	= vehiclesResultSet.getBinaryStream("data");
				BufferedImage icon = null;
				if (iconData != null)
				{
					icon = VehicleGroupHelper.readAttachment(iconData);

					final Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, null, typeID,  icon, null);
					vehicles.add(veh);
				}
				else
				{
					Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, null, typeID, null, null);
					vehicles.add(veh);
					
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(vehiclesResultSet, vehStmt);
			vehiclesResultSet = null;
			vehStmt = null;
		}
		return vehicles;
	}

	/**
	 * Like getVehicles, but also reads width. When the query has no width column, getDouble
	 * throws; the error is logged and width stays 0. A SQL NULL width also reads as 0.
	 */
	public static Set<Vehicle> getVehiclesForecast()
	{
		PreparedStatement vehStmt = null;
		ResultSet vehiclesResultSet = null;
		final Set<Vehicle> vehicles = new HashSet<Vehicle>();
		try
		{
			String sqlQuery = null;
			sqlQuery = getSQLQuery("/com/ixvator/admp/map/data/selectVehicles.sql");

			vehStmt = prepareStatement(sqlQuery, null);
			vehiclesResultSet = vehStmt.executeQuery();
			while (vehiclesResultSet.next())
			{
				long typeID				= vehiclesResultSet.getLong("typeID");
				long ID					= vehiclesResultSet.getLong("product_id");
				long objID				= vehiclesResultSet.getLong("is_obj_id");
				long devID				= vehiclesResultSet.getLong("is_dev_id");
				String name				= vehiclesResultSet.getString("model");
				String regNumber		= vehiclesResultSet.getString("reg_number");
				Double width = 0D;
				// This inner catch keeps one missing column from ending the whole read, which the
				// outer catch would do.
				try
				{
					width			= vehiclesResultSet.getDouble("width");
				}
				catch (Exception e)
				{
					log.info("No width in selectVehicles.sql");
				}
				
				final InputStream iconData	= vehiclesResultSet.getBinaryStream("data");
				BufferedImage icon = null;
				if (iconData != null)
				{
					icon = VehicleGroupHelper.readAttachment(iconData);

					final Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, null, typeID,  icon, null);

					vehicles.add(veh);
				}
				else
				{
					Vehicle veh = new Vehicle(ID, objID, devID, name, regNumber, width, null, typeID, null, null);
					vehicles.add(veh);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(vehiclesResultSet, vehStmt);
			vehiclesResultSet = null;
			vehStmt = null;
		}

		log.info("vehicles=" + vehicles);
		return vehicles;
	}
	
	/**
	 * Returns one Alarm per row of selectAlarms.sql for the given resource id, each built from the
	 * str column alone. The list is empty under MAUS.
	 */
	public static List<Alarm> getAlarms(long s_resource_id)
	{
		final List<Alarm> alarm = new LinkedList<Alarm>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{				
				final String fieldQuery = getSQLQuery("/com/ixvator/admp/map/selectAlarms.sql" ); 				
				fieldStmt = prepareStatement(fieldQuery, null);
				fieldStmt.setLong(1, s_resource_id);
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{					
					String str		 	= fieldRes.getString("str");					
					alarm.add(new Alarm(str));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{								
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return alarm;
	}
	
	/**
	 * Loads the events of one device between start and end. Both bounds pass through TimeLib.toGMT
	 * before they are bound as parameters 2 and 3, and each row's evt_ftime passes through
	 * TimeLib.toLocalTime on the way back. A null start or end fails inside the try and yields an
	 * empty list.
	 */
	public static List<DrozdEvent> getEvent(long is_dev_id, Date start, Date end)
	{
		final List<DrozdEvent> event = new LinkedList<DrozdEvent>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{				
				final String fieldQuery = getSQLQuery("/com/ixvator/admp/map/selectEvent.sql"); 				
				fieldStmt = prepareStatement(fieldQuery, null);
				fieldStmt.setLong(1, is_dev_id);
				fieldStmt.setTimestamp(2, new Timestamp(TimeLib.toGMT(start.getTime())));
				fieldStmt.setTimestamp(3, new Timestamp(TimeLib.toGMT(end.getTime())));
								
				fieldRes = fieldStmt.executeQuery();
				while (fieldRes.next())
				{					
					String note	= fieldRes.getString("note");
					String evt_format = fieldRes.getString("evt_format");
					// A row with a null evt_ftime throws here, ending the read with the events
					// gathered so far.
					event.add(new DrozdEvent(new Date(TimeLib.toLocalTime(fieldRes.getTimestamp("evt_ftime").getTime())), note, evt_format));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{				
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return event;
	}

	/**
	 * Uses the same field query and column handling as the other field readers. Every AgroField
	 * gets the fixed colour RGB 255, 200, 0.
	 */
	public static List<AgroField> getAgroFields()
	{
		final List<AgroField> fields = new LinkedList<AgroField>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{
				fieldStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectAgroFields.sql"), null);
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{
					long id 			= fieldRes.getLong("ID");
					String name		 	= fieldRes.getString("name");
					String geom			= fieldRes.getString("polygon");

					double area			= fieldRes.getDouble("area");
					double perimeter	= fieldRes.getDouble("perimeter");
					boolean active		= "Y".equals(fieldRes.getString("active"));

					fields.add(new AgroField(id, name, area, perimeter, active, toGeoPoints(geom), new Color(255, 200, 0)));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return fields;
	}

	//Destination - Trailers
	public static ArrayList<GDirectionsRequest> getRequestDestination()
	{
		// Builds one directions request per row of selectTrailers.sql, without a mode check. The
		// placemark text is Y, a comma and a space, then X: Y 50.5 and X 30.6 give "50.5, 30.6".
		PreparedStatement positionStmt = null;
		ResultSet positionRes = null;
		final ArrayList<GDirectionsRequest> req = new ArrayList<GDirectionsRequest>();
		try
		{
			positionStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/routeforecast/selectTrailers.sql"), null);
			positionRes = positionStmt.executeQuery();
			Double x;
			Double y;
			while (positionRes.next())
			{
				y = positionRes.getDouble("Y");
				x = positionRes.getDouble("X");				
				req.add(new GDirectionsRequest(new GPlacemark(y+", "+x)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(positionRes, positionStmt);
		}
		return req;
	}
	
	/////////////////// ROUTE FINDER ROUTE FINDER /////////////////////////
	public static List<RouteFinderAgroField> getAgroFieldsRouteFinder()
	{
		// Route-finder variant of the field reader, with the same query and column handling,
		// building RouteFinderAgroField objects.
		final List<RouteFinderAgroField> fields = new LinkedList<RouteFinderAgroField>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{
				fieldStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectAgroFields.sql"), null);
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{
					long id 			= fieldRes.getLong("ID");
					String name		 	= fieldRes.getString("name");
					String geom			= fieldRes.getString("polygon");

					double area			= fieldRes.getDouble("area");
					double perimeter	= fieldRes.getDouble("perimeter");
					boolean active		= "Y".equals(fieldRes.getString("active"));
					
					fields.add(new RouteFinderAgroField(id, name, area, perimeter, active, toGeoPoints(geom)));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return fields;
	}
	/////////////////////////////////////////////////////////////////////////
	
	public static Set<AbstractPOI> getPOIs()
	{
		// Collects single-point and polygon POIs into one set through two independent queries.
		// Each query has its own try, so a failure in the first still lets the second run.
		final Set<AbstractPOI> pois = new HashSet<AbstractPOI>();
		if (mode == Mode.M1235)
		{
			PreparedStatement spoiStmt = null;
			ResultSet spoiRes = null;

			try
			{
				spoiStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectSinglePointPOIs.sql"), null);
				spoiRes = spoiStmt.executeQuery();

				while (spoiRes.next())
				{
					long id 			= spoiRes.getLong("id");
					// trim is called directly on name and description, so a NULL in either column
					// throws and ends this query's loop.
					String name		 	= spoiRes.getString("name").trim();
					String description 	= spoiRes.getString("description").trim();
					double x			= spoiRes.getDouble("x");
					double y			= spoiRes.getDouble("y");
					int red				= spoiRes.getInt("red");
					int green			= spoiRes.getInt("green");
					int blue			= spoiRes.getInt("blue");

					// GeoPosition takes latitude first, so the y column is used as latitude and x
					// as longitude.
					pois.add(new SinglePointPOI(id, name, description, new GeoPosition(y, x), new Color(red, green, blue)));
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(spoiRes, spoiStmt);
				spoiRes = null;
				spoiStmt = null;
			}

			PreparedStatement ppoiStmt = null;
			ResultSet ppoiRes = null;

			try
			{
				ppoiStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectPolygonPOIs.sql"), null);
				ppoiRes = ppoiStmt.executeQuery();

				while (ppoiRes.next())
				{
					long id 			= ppoiRes.getLong("id");
					String name		 	= ppoiRes.getString("name").trim();
					String description 	= ppoiRes.getString("description").trim();
					List<GeoPosition> points = toGeoPoints(ppoiRes.getString("polygon"));
					int red				= ppoiRes.getInt("red");
					int green			= ppoiRes.getInt("green");
					int blue			= ppoiRes.getInt("blue");
					Color c = new Color(red, green, blue);
					pois.add(new PolygonPOI(id, name, description, points, c));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(ppoiRes, ppoiStmt);
				ppoiRes = null;
				ppoiStmt = null;
			}
		}
		return pois;
	}

	/**
	 * Returns the polygon POIs of route ID for the route finder in two passes, both binding ID as
	 * the only parameter. The first pass reads zones with task status fields; the second reads the
	 * speed-limit zones of the same route.
	 */
	public static Set<RouteFinderAbstractPOI> RouteFindergetPOIsTest(long ID)
	{
		final Set<RouteFinderAbstractPOI> pois = new HashSet<RouteFinderAbstractPOI>();
		if (mode == Mode.M1235)
		{
			PreparedStatement ppoiStmt = null;
			ResultSet ppoiRes = null;
			try
			{
				String ppoiQuery = getSQLQuery("/com/ixvator/admp/map/data/selectPolygonPOIsRouteFinder.sql");
				ppoiStmt = prepareStatement(ppoiQuery, null);
				ppoiStmt.setLong(1, ID);
				ppoiRes = ppoiStmt.executeQuery();

				while (ppoiRes.next())
				{
					long id 			= ppoiRes.getLong("id");
					String name		 	= ppoiRes.getString("name").trim();
					String description 	= ppoiRes.getString("description").trim();
					long numberdoc = ppoiRes.getLong("numberdoc");
			        // Numeric columns are turned into text. A NULL numberdoc reads as 0 and gives
			        // "0". timeofbin is read as a float, so a stored 12 becomes "12.0".
			        String numberDoc = new StringBuilder().append(numberdoc).toString();
			        double timeofbin = ppoiRes.getFloat("timeofbin");
			        String timeOfBin = new StringBuilder().append(timeofbin).toString();
					if (timeOfBin==null)
						timeOfBin = "12";
					// Missing status ids default to "0" and missing start or end flags to "N".
					// Values that are present are trimmed.
					String statuszid 	= ppoiRes.getString("statuszid");
					if (statuszid==null)
						statuszid = "0";
					else
						statuszid = statuszid.trim();
					String statusexitzid 	= ppoiRes.getString("statusexitzid");
					if (statusexitzid==null)
						statusexitzid = "0";
					else
						statusexitzid = statusexitzid.trim();
					String statustcid 	= ppoiRes.getString("statustcid");
					if (statustcid==null)
						statustcid = "0";
					else
						statustcid = statustcid.trim();
					String statusexittcid 	= ppoiRes.getString("statusexittcid");
					if (statusexittcid==null)
						statusexittcid = "0";
					else
						statusexittcid = statusexittcid.trim();
					String start 	= ppoiRes.getString("start");
					if (start==null)
						start = "N";
					else
						start = start.trim();
					String end 	= ppoiRes.getString("end");
					if (end==null)
						end = "N";
					else
						end = end.trim();
					long routeID 	= ppoiRes.getLong("routeID");
					
					List<GeoPosition> points = toGeoPoints(ppoiRes.getString("polygon"));
					pois.add(new RouteFinderPolygonPOI(id, name, description, statuszid, statusexitzid, statustcid,  statusexittcid,  numberDoc, timeOfBin,  start,  end, routeID, points));
				}

				// speed-limit zones of the route
				ppoiRes = null;
				ppoiStmt = null;
				ppoiQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteFinderPOISpeed.sql");
				ppoiStmt = prepareStatement(ppoiQuery, null);
				ppoiStmt.setLong(1, ID);
				ppoiRes = ppoiStmt.executeQuery();

				while (ppoiRes.next())
				{
					long id 			= ppoiRes.getLong("id");
					String name		 	= ppoiRes.getString("name").trim();
					String description 	= ppoiRes.getString("description").trim();					
					long speed = ppoiRes.getLong("speed");
					long routeID 	= ppoiRes.getLong("routeID");
					List<GeoPosition> points = toGeoPoints(ppoiRes.getString("polygon"));
					// Speed zones use the shorter constructor, which takes the speed limit in
					// place of the status fields.
					pois.add(new RouteFinderPolygonPOI(id, name, description, speed, routeID, points));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(ppoiRes, ppoiStmt);
				ppoiRes = null;
				ppoiStmt = null;
			}
		}

		return pois;
	}	
	
	
	/**
	 * A TreeSet without a comparator orders by VehicleJob's natural ordering. VehicleJob therefore
	 * has to be Comparable, and jobs that compare equal collapse into one.
	 */
	public static Set<VehicleJob> getVehicleJobs()
	{
		final Set<VehicleJob> result = new TreeSet<VehicleJob>();
		PreparedStatement jobStmt = null;
		ResultSet vehJobResSet = null;
		try
		{
			jobStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectVehicleJobs.sql"), null);
			vehJobResSet = jobStmt.executeQuery();
			while (vehJobResSet.next())
			{
				final long id			= vehJobResSet.getLong("id");
				final String name		= vehJobResSet.getString("name");
				final int minSpeed		= vehJobResSet.getInt("minSpeed");
				final int maxSpeed		= vehJobResSet.getInt("maxSpeed");
				result.add(new VehicleJob(id, name, minSpeed, maxSpeed));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(vehJobResSet, jobStmt);
			vehJobResSet = null;
			jobStmt = null;
		}
		return result;
	}	



	/**
	 * Reads the routes of the current organisation from selectRoute.sql as Route objects with id,
	 * name and url. getRouteNew reads the same query into an id-to-name map.
	 */
	public static ArrayList<Route> getRoute() throws Exception
	{
		final ArrayList<Route> result = new ArrayList<Route>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRoute.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next()) 
			{
				final long ID				= routeResultSet.getLong("ID");
				final String name			= routeResultSet.getString("name");
				final String url			= routeResultSet.getString("url");
				result.add(new Route(ID, name, url));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	/**
	 * Reads the task status list, binding no parameters, as id, name and value.
	 */
	public static ArrayList<RouteStatusTask> getRouteStatusTask() throws Exception
	{
		final ArrayList<RouteStatusTask> result = new ArrayList<RouteStatusTask>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteStatusTask.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next())
			{
				final long ID						= routeResultSet.getLong("ID");
				final String name					= routeResultSet.getString("name");
				final String value					= routeResultSet.getString("value");
				result.add(new RouteStatusTask(ID, name, value));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}
	
	/**
	 * Same id, name and value mapping over selectRouteStatusTC.sql, also with no parameters.
	 */
	public static ArrayList<RouteStatusTC> getRouteStatusTC() throws Exception
	{
		final ArrayList<RouteStatusTC> result = new ArrayList<RouteStatusTC>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteStatusTC.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{				
				final long ID						= routeResultSet.getLong("ID");
				final String name					= routeResultSet.getString("name");
				final String value					= routeResultSet.getString("value");
				result.add(new RouteStatusTC(ID, name, value));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	/**
	 * Returns the planned track points of route ID from selectTracsRouteFinder.sql. Each point
	 * carries the route id, X and Y, true as its fifth argument, and zeros or nulls elsewhere.
	 * getRouteTaskPoints builds the same planned points and then appends travelled ones with false
	 * in that slot.
	 */
	public static ArrayList<RoutePoints> getRoutePoints(long ID)
	{
		final ArrayList<RoutePoints> result = new ArrayList<RoutePoints>();
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTracsRouteFinder.sql");
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, ID);
			routeResultSet = routeStmt.executeQuery();

			while (routeResultSet.next())
			{
				    double X					= routeResultSet.getDouble("X");
					double Y					= routeResultSet.getDouble("Y");
					result.add(new RoutePoints(null, ID, X, Y, true, null, null, 0, 0, 0, false, 0L));					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}
	
	
	
	/**
	 * Under TEST the transaction name is ignored and the shared TESTConnection prepares the query.
	 * Otherwise the compiere DB helper prepares it under the given transaction name.
	 */
	public static PreparedStatement prepareStatement(String query, String transaction) throws Exception
	{
		if (TEST)
			return TESTConnection.prepareStatement(query);
		else
		{
			return DB.prepareStatement(query, transaction);
		}
	}

	/**
	 * Under TEST, null handles are skipped and close errors are printed. Callers pass whatever
	 * they hold, including nulls left by an early failure.
	 */
	public static void close(ResultSet resultSet, Statement stmt)
	{
		if (TEST)
		{
			try
			{
				if (resultSet != null)
					resultSet.close();
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			DB.close(resultSet, stmt);
		}
	}

	/**
	 * Joins the values with commas and no spaces: (3, 5, 7) gives "3,5,7", and no values give an
	 * empty string.
	 */
	public static String toString(long... data)
	{
		final StringBuilder sb = new StringBuilder();
		for (final long item : data)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Wraps the joined list as a quoted array literal. insert puts the two characters '{ at the
	 * front and }' closes it, so (3, 5) gives '{3,5}' and no values give '{}'.
	 */
	public static String toReportString(long... data)
	{
		final StringBuilder sb = new StringBuilder();
		for (final long item : data)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
		}
		sb.insert(0, "'{", 0, 2);
		sb.append("}'");
		return sb.toString();
	}

	/**
	 * Under TEST nothing is committed and false is returned. Otherwise the named transaction is
	 * committed through the compiere DB helper.
	 */
	public static boolean commit(boolean throwsException, String transaction) throws SQLException
	{
		if (!TEST)
			return DB.commit(throwsException, transaction);
		else
			return false;
	}

	/**
	 * Mirrors commit: under TEST it does nothing and returns false.
	 */
	public static boolean rollback(boolean throwsException, String transaction) throws SQLException
	{
		if (!TEST)
			return DB.rollback(throwsException, transaction);
		else
			return false;
	}

	/**
	 * Matches one coordinate pair: two decimal numbers separated by one whitespace character, each
	 * with an optional leading minus and a required decimal point. Whole numbers such as "30 50"
	 * do not match, so such vertices are skipped.
	 */
	private static final Pattern polygonPattern;
	static
	{
		//POLYGON to geoPoints
		polygonPattern = Pattern.compile("(-{0,1}+[0-9]+\\.[0-9]+)\\s(-{0,1}+[0-9]+\\.[0-9]+)");
	}

	/**
	 * Extracts every coordinate pair in order, reading the first number as longitude and the
	 * second as latitude. Example: POLYGON((30.5 50.4,30.6 50.5)) gives two positions with
	 * latitude 50.4, longitude 30.5 and latitude 50.5, longitude 30.6. Null input returns null,
	 * and text with no pair returns an empty list. A closing vertex that repeats the first is
	 * kept.
	 */
	public static List<GeoPosition> toGeoPoints(String polygonString)
	{
		if (polygonString == null)
			return null;
		final Matcher matcher = polygonPattern.matcher(polygonString);
		final List<GeoPosition> polygonData = new LinkedList<GeoPosition>();
		while (matcher.find())
			polygonData.add(new GeoPosition(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1))));
		return polygonData;
	}



	/**
	 * Round-trip demonstration: parses a sample polygon, writes it back with toPolygon and logs
	 * both texts.
	 */
	public static void main(String[] args)
	{
		String polygon = new String("POLYGON((30.6004846372775 50.4975560789572,30.6004735092348 50.4975950065837,30.6004679443997 -50.4976374731433))");
		log.info("toPoly = " + polygon);
		final List<GeoPosition> positions = DBProvider.toGeoPoints(polygon);
		String poly = DBProvider.toPolygon(positions);
		log.info("toPoly = " + poly);
	}

	/**
	 * Writes longitude then latitude for each point, then repeats the first point to close the
	 * ring. Points (latitude, longitude) (1.0, 2.0), (3.0, 4.0), (5.0, 6.0) give POLYGON((2.0
	 * 1.0,4.0 3.0,6.0 5.0,2.0 1.0)). Two or fewer points return null, and a null list throws. A
	 * list from toGeoPoints that already ends with its first point gets that point twice at the
	 * end.
	 */
	public static String toPolygon(List<GeoPosition> points)
	{
		final StringBuilder sb = new StringBuilder("POLYGON((");
		if (points.size() > 2)
		{
			for (final GeoPosition point : points)
			{
				sb.append(point.getLongitude());
				sb.append(' ');
				sb.append(point.getLatitude());
				sb.append(',');
			}
			final GeoPosition point = points.get(0); // close the ring
			sb.append(point.getLongitude());
			sb.append(' ');
			sb.append(point.getLatitude());
			sb.append("))");
			log.info("sb.toString() = " + sb.toString());
			return sb.toString();
		}
		else
			return null;
	}

	public static Mode getMode()
	{
		return mode;
	}
	
	
	/**
	 * Route-task counterpart of RouteFindergetPOIsTest. An ID of 0 returns an empty set at once,
	 * with no queries run. Zone rows also carry tranportationID. A null name becomes "no name",
	 * while a null description stays null.
	 */
	public static Set<RouteTaskAbstractPOI> RouteTaskgetPOIsTest(long ID)
	{
		final Set<RouteTaskAbstractPOI> pois = new HashSet<RouteTaskAbstractPOI>();
		if (ID==0)
			return pois;
		if (mode == Mode.M1235)
		{
			PreparedStatement ppoiStmt = null;
			ResultSet ppoiRes = null;
			try
			{
				String ppoiQuery = getSQLQuery("/com/ixvator/admp/map/data/selectPolygonPOIsRouteTask.sql");
				ppoiStmt = prepareStatement(ppoiQuery, null);
				ppoiStmt.setLong(1, ID);
				ppoiRes = ppoiStmt.executeQuery();

				while (ppoiRes.next())
				{
					long id 			= ppoiRes.getLong("id");
					String name		 	= ppoiRes.getString("name");
					if (name!=null)
						name = name.trim();
					else
						name = "no name";
					String description 	= ppoiRes.getString("description");
					if (description!=null)
						description = description.trim();
					long numberdoc = ppoiRes.getLong("numberdoc");
			        String numberDoc = new StringBuilder().append(numberdoc).toString();
			        double timeofbin = ppoiRes.getFloat("timeofbin");
			        String timeOfBin = new StringBuilder().append(timeofbin).toString();
					if (timeOfBin==null)
						timeOfBin = "12";
					String statuszid 	= ppoiRes.getString("statuszid");
					if (statuszid==null)
						statuszid = "0";
					else
						statuszid = statuszid.trim();
					String statusexitzid 	= ppoiRes.getString("statusexitzid");
					if (statusexitzid==null)
						statusexitzid = "0";
					else
						statusexitzid = statusexitzid.trim();
					String statustcid 	= ppoiRes.getString("statustcid");
					if (statustcid==null)
						statustcid = "0";
					else
						statustcid = statustcid.trim();
					String statusexittcid 	= ppoiRes.getString("statusexittcid");
					if (statusexittcid==null)
						statusexittcid = "0";
					else	
						statusexittcid = statusexittcid.trim();
					String start 	= ppoiRes.getString("start");
					if (start==null)
						start = "N";
					else
						start = start.trim();
					String end 	= ppoiRes.getString("end");
					if (end==null)
						end = "N";
					else
						end = end.trim();
					long routeID 	= ppoiRes.getLong("routeID");
					//is_transportation_id
					long tranportationID 	= ppoiRes.getLong("tranportationID");
					List<GeoPosition> points = toGeoPoints(ppoiRes.getString("polygon"));
					pois.add(new RouteTaskPolygonPOI(id, name, description, statuszid, statusexitzid, statustcid,  statusexittcid,  numberDoc, timeOfBin,  start,  end, routeID, tranportationID, points));
				}

				// speed-limit zones of the route
				ppoiRes = null;
				ppoiStmt = null;
				// Speed zones come from the route-finder speed query. Here name and description
				// are trimmed without null checks, so a NULL in either ends this read.
				ppoiQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteFinderPOISpeed.sql");
				ppoiStmt = prepareStatement(ppoiQuery, null);
				ppoiStmt.setLong(1, ID);
				ppoiRes = ppoiStmt.executeQuery();

				while (ppoiRes.next())
				{
					long id 			= ppoiRes.getLong("id");
					String name		 	= ppoiRes.getString("name").trim();
					String description 	= ppoiRes.getString("description").trim();					
					long speed = ppoiRes.getLong("speed");
					long routeID 	= ppoiRes.getLong("routeID");
					List<GeoPosition> points = toGeoPoints(ppoiRes.getString("polygon"));
					pois.add(new RouteTaskPolygonPOI(id, name, description, speed, routeID, points));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(ppoiRes, ppoiStmt);
				ppoiRes = null;
				ppoiStmt = null;
			}
		}
		
		return pois;
	}

	
	/**
	 * Route-task variant of the field reader, with the same query and column handling.
	 */
	public static List<RouteTaskAgroField> getAgroFieldsRouteTask()
	{
		final List<RouteTaskAgroField> fields = new LinkedList<RouteTaskAgroField>();
		if (mode == Mode.M1235)
		{
			PreparedStatement fieldStmt = null;
			ResultSet fieldRes = null;

			try
			{
				fieldStmt = prepareStatement(getSQLQuery("/com/ixvator/admp/map/data/selectAgroFields.sql"), null);
				fieldRes = fieldStmt.executeQuery();

				while (fieldRes.next())
				{
					long id 			= fieldRes.getLong("ID");
					String name		 	= fieldRes.getString("name");
					String geom			= fieldRes.getString("polygon");

					double area			= fieldRes.getDouble("area");
					double perimeter	= fieldRes.getDouble("perimeter");
					boolean active		= "Y".equals(fieldRes.getString("active"));

					fields.add(new RouteTaskAgroField(id, name, area, perimeter, active, toGeoPoints(geom)));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(fieldRes, fieldStmt);
				fieldRes = null;
				fieldStmt = null;
			}
		}
		return fields;
	}
	
	
	/**
	 * Returns the route tasks of the current organisation. The first entry is a blank Route with
	 * zero ids and single spaces, added before the query runs, so it stays even when no row comes
	 * back or the query fails. getSQLQuery runs before the try, so a missing resource throws
	 * instead of returning.
	 */
	public static ArrayList<Route> getRouteTask() throws Exception
	{
		final ArrayList<Route> result = new ArrayList<Route>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteTask.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			result.add(new Route(0L, " ", " ", 0L, " ", 0L, 0L, " ", " ", null, " ", " ", " ", " ", " ", 0, 0, " ", " ", 0L, " ", null, null, 0, " "));
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			log.info("getCurrentOrgID()="+getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{				
				final long ID						= routeResultSet.getLong("ID");
				final String name					= routeResultSet.getString("name");
				final String sname					= routeResultSet.getString("sname");
				final long TID						= routeResultSet.getLong("TID");
				final String documentno				= routeResultSet.getString("documentno");
				final long is_d2track_id_first		= routeResultSet.getLong("is_d2track_id_first");
				final long is_d2track_id			= routeResultSet.getLong("is_d2track_id");
				final String loading				= routeResultSet.getString("loading");
				final String unloading				= routeResultSet.getString("unloading");
				// is_obj_id is narrowed to int, the type getRouteTaskPoints takes for its
				// object-id parameter.
				final int is_obj_id					= (int) routeResultSet.getLong("is_obj_id");
				final String is_time_loading		= routeResultSet.getString("is_time_loading");
				final String is_time_unloading		= routeResultSet.getString("is_time_unloading");
				final String is_date_dost			= routeResultSet.getString("is_date_dost");
				final String is_factdate_dost		= routeResultSet.getString("is_factdate_dost");
				final String is_datefree_tc			= routeResultSet.getString("is_datefree_tc");
				final int is_fact_track				= routeResultSet.getInt("is_fact_track");
				final int is_perc_complete			= routeResultSet.getInt("is_perc_complete");
				final String is_statuslist_tc		= routeResultSet.getString("is_statuslist_tc");
				final String is_statuslist_tz		= routeResultSet.getString("is_statuslist_tz");
				final long is_tranportation_id		= routeResultSet.getLong("is_tranportation_id");
				final String svalue					= routeResultSet.getString("svalue");
				final String is_starttime_zone		= routeResultSet.getString("is_starttime_zone");
				final String is_d2track_id_time		= routeResultSet.getString("is_d2track_id_time");
				
				// A missing icon blob falls back to the helper's default icon.
				final InputStream iconData	= routeResultSet.getBinaryStream("data");
				BufferedImage icon = null;
				if (iconData != null)
					icon 					= VehicleGroupHelper.readAttachment(iconData);
				else
					icon 					= VehicleGroupHelper.getDefaultIcon();
				
				final String pname					= routeResultSet.getString("pname");
				result.add(new Route(ID, name, sname, TID, documentno, is_d2track_id_first, is_d2track_id, loading, unloading, icon, is_time_loading, is_time_unloading, is_date_dost, is_factdate_dost, is_datefree_tc, is_fact_track, is_perc_complete, is_statuslist_tc, is_statuslist_tz, is_tranportation_id, svalue, is_starttime_zone, is_d2track_id_time, is_obj_id, pname));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	/**
	 * Same as getRouteTask but over selectRouteTaskDone.sql, including the blank first entry added
	 * before the query.
	 */
	public static ArrayList<Route> getRouteTaskDone() throws Exception
	{
		final ArrayList<Route> result = new ArrayList<Route>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectRouteTaskDone.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			result.add(new Route(0L, " ", " ", 0L, " ", 0L, 0L, " ", " ", null, " ", " ", " ", " ", " ", 0, 0, " ", " ", 0L, " ", null, null, 0, " "));
			
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, getCurrentOrgID());
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{
				final long ID						= routeResultSet.getLong("ID");
				final String name					= routeResultSet.getString("name");
				final String sname					= routeResultSet.getString("sname");
				final long TID						= routeResultSet.getLong("TID");
				final String documentno				= routeResultSet.getString("documentno");
				final long is_d2track_id_first		= routeResultSet.getLong("is_d2track_id_first");
				final long is_d2track_id			= routeResultSet.getLong("is_d2track_id");
				final String loading				= routeResultSet.getString("loading");
				final String unloading				= routeResultSet.getString("unloading");
				final int is_obj_id					= (int) routeResultSet.getLong("is_obj_id");
				final String is_time_loading		= routeResultSet.getString("is_time_loading");
				final String is_time_unloading		= routeResultSet.getString("is_time_unloading");
				final String is_date_dost			= routeResultSet.getString("is_date_dost");
				final String is_factdate_dost		= routeResultSet.getString("is_factdate_dost");
				final String is_datefree_tc			= routeResultSet.getString("is_datefree_tc");
				final int is_fact_track				= routeResultSet.getInt("is_fact_track");
				final int is_perc_complete			= routeResultSet.getInt("is_perc_complete");
				final String is_statuslist_tc		= routeResultSet.getString("is_statuslist_tc");
				final String is_statuslist_tz		= routeResultSet.getString("is_statuslist_tz");
				final long is_tranportation_id		= routeResultSet.getLong("is_tranportation_id");
				final String svalue					= routeResultSet.getString("svalue");
				final String is_starttime_zone		= routeResultSet.getString("is_starttime_zone");
				final String is_d2track_id_time		= routeResultSet.getString("is_d2track_id_time");
				
				final InputStream iconData	= routeResultSet.getBinaryStream("data");
				BufferedImage icon = null;
				if (iconData != null)
					icon 					= VehicleGroupHelper.readAttachment(iconData);
				else
					icon 					= VehicleGroupHelper.getDefaultIcon();
				
				final String pname					= routeResultSet.getString("pname");
				
				result.add(new Route(ID, name, sname, TID, documentno, is_d2track_id_first, is_d2track_id, loading, unloading, icon, is_time_loading, is_time_unloading, is_date_dost, is_factdate_dost, is_datefree_tc, is_fact_track, is_perc_complete, is_statuslist_tc, is_statuslist_tz, is_tranportation_id, svalue, is_starttime_zone, is_d2track_id_time, is_obj_id, pname));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}

	
	/**
	 * Returns the planned points of route ID. When is_starttime_zone is set, it adds the travelled
	 * points of object is_obj_id, followed by one marker point with zero coordinates that carries
	 * icon. flag picks the travelled-track query: false uses selectTracsRouteTask.sql and true
	 * uses selectTracsRouteTaskDone.sql.
	 */
	public static ArrayList<RoutePoints> getRouteTaskPoints(String name, long ID, long is_d2track_id_first, long is_d2track_id, BufferedImage icon, boolean flag, long tranportationID, String is_datefree_tc, String is_starttime_zone, String is_factdate_dost, String is_d2track_id_time, int is_obj_id)
	{
		final ArrayList<RoutePoints> result = new ArrayList<RoutePoints>();
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTracsRouteFinder.sql");
			routeStmt = prepareStatement(routeQuery, null);
			routeStmt.setLong(1, ID);
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{				    
				    final double X					= routeResultSet.getDouble("X");
				    final double Y					= routeResultSet.getDouble("Y");
				    result.add(new RoutePoints(null, ID, X, Y, true, null, null, 0, 0, 0, false, tranportationID));				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		
		// A null is_starttime_zone means no travelled points and no marker; the planned points are
		// returned alone.
		if (is_starttime_zone!=null)
		{
			// travelled track points: active task (flag false) or finished task (flag true)
			try 
			{
				String routeQuery = null;
				if (!flag)
				{
					routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTracsRouteTask.sql");
					routeStmt = prepareStatement(routeQuery, null);
					routeStmt.setString(1, is_starttime_zone);
					// When the end time is null, or is the reset value 1970-01-01 00:00:00 that
					// restartTZ0 writes, the text now() is bound in its place.
					if (is_d2track_id_time==null || is_d2track_id_time.equals("1970-01-01 00:00:00"))
					{
						routeStmt.setString(2, "now()");
					} 
					else
						routeStmt.setString(2, is_d2track_id_time);
					routeStmt.setInt(3, is_obj_id);
					log.info("is_starttime_zone = " + is_starttime_zone + " is_d2track_id_time = " + is_d2track_id_time + " is_obj_id = " + is_obj_id);
				}
				else
				{
					// The finished-task query takes the object id second and the end time third,
					// the reverse of the active query's order.
					routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTracsRouteTaskDone.sql");
					routeStmt = prepareStatement(routeQuery, null);
					routeStmt.setString(1, is_starttime_zone);
					routeStmt.setInt(2, is_obj_id);
					routeStmt.setString(3, is_d2track_id_time);
				}
				
			    routeResultSet = routeStmt.executeQuery();				
				while (routeResultSet.next())
				{					
					    final double X					= routeResultSet.getDouble("X");
					    final double Y					= routeResultSet.getDouble("Y");
					    // gpsLevel and gsmLevel arrive as text and are trimmed and parsed. A NULL
					    // or non-numeric value throws, which keeps the points read so far and
					    // skips the rest.
					    final int gpsLevel = Integer.parseInt(routeResultSet.getString("gpsLevel").trim());
					    final int gsmLevel = Integer.parseInt(routeResultSet.getString("gsmLevel").trim());					    
					    // rmc_ftime passes through TimeLib.toLocalTime. Travelled points carry the
					    // route name, false in the fifth slot, speed, the signal levels and the
					    // preview flag.
					    result.add(new RoutePoints(name, ID, X, Y, false, null, new Date(TimeLib.toLocalTime(routeResultSet.getTimestamp("rmc_ftime").getTime())), routeResultSet.getInt("rmc_vel"), gsmLevel, gpsLevel, routeResultSet.getBoolean("preview"), tranportationID));					    					    
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(routeResultSet, routeStmt);
				routeResultSet = null;
				routeStmt = null;
			}						
			// Added after the finally block, so the marker point with the icon comes last even
			// when the travelled-track query fails.
			result.add(new RoutePoints(null, 0L, 0.0, 0.0, false, icon, null, 0, 0, 0, false, tranportationID));
		}
		
		return result;
	}
	
	/**
	 * Resets one transportation record, found by id, to its start state: status lists "0" and
	 * "10", progress and track counters 0, both times back to 1970-01-01 00:00:00, processed N and
	 * no actual delivery date.
	 */
	public static void restartTZ0(long TID)
	{		
		PreparedStatement updateStmt = null;
		// The transaction name is the text of a random double, such as 0.4821. The same name is
		// passed to rollback when the update fails.
		String transaction = new StringBuilder().append(Math.random()).toString();
		
		
		try 
		{			
			updateStmt = prepareStatement("update\tadempiere.is_tranportation set is_statuslist_tc = '0',"
					+ "is_statuslist_tz = '10',"
					+ "is_perc_complete = 0,"
					+ "is_d2track_id = 0,"
					+ "is_d2track_id_time = '1970-01-01 00:00:00',"
					+ "\trezerved_time='1970-01-01 0:0:0',"					
					+ "is_fact_track = 0,"
					+ "processed='N',"
					+ "is_factdate_dost = null"
					+ " where is_tranportation_id = ?", transaction);			
			updateStmt.setLong(1, TID);		
			updateStmt.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try 
			{
				rollback(false, transaction);
			} 
			catch (SQLException e1) 
			{				
				e1.printStackTrace();
			}
		}
		finally
		{
			close(null, updateStmt);
		}
	}
	
	/**
	 * Resets every zone row linked to the transportation id: the zone is marked inactive, its zone
	 * times are cleared, and the first track id is set to 0 with its time back to 1970-01-01
	 * 00:00:00. It runs without a named transaction, and failures are only printed.
	 */
	public static void restartTZ1(long TID)
	{
		PreparedStatement updateStmt = null;		
		try 
		{
			updateStmt = prepareStatement("update adempiere.is_transportation_zone set is_statusactive = 'N',"
					+ "is_starttime_zone = null,"
					+ "is_finishtime_zone = null,"
					+ "is_facttimeinzone = null,"
					+ "is_d2track_id_first = 0,"
					+ "is_d2track_id_first_time = '1970-01-01 00:00:00', "
					+ " is_finishtime_zone_rezerved = null"
					+ " where is_tranportation_id = ?", null);			
			updateStmt.setLong(1, TID);		
			updateStmt.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
		}
		finally
		{
			close(null, updateStmt);
		}
	}
	
	////////////////////////////////////////////////// ROUTE FINDER ROUTE FINDER //////////////////////////////
	public static ArrayList<RoutePolygon> getRoutePolygons() throws Exception
	{
		// Lists active polygon POIs by id and name. The SQL is written inline rather than loaded
		// through getSQLQuery, so no client, role or organisation filter is applied.
		final ArrayList<RoutePolygon> result = new ArrayList<RoutePolygon>();
		final String routeQuery = "select is_poi_pol_id as ID,name as name from adempiere.is_poi_pol where isactive='Y'";
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{
				final long ID				= routeResultSet.getLong("ID");
				final String name			= routeResultSet.getString("name");
				result.add(new RoutePolygon(ID, name));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}
	
	/**
	 * Reads trailers from selectTrailer.sql as id, value and name, without a mode check, logging
	 * each id and name as it goes.
	 */
	public static ArrayList<Trailer> getTrailerSet() throws Exception
	{
		final ArrayList<Trailer> result = new ArrayList<Trailer>();
		final String routeQuery = getSQLQuery("/com/ixvator/admp/map/data/selectTrailer.sql");
		PreparedStatement routeStmt = null;
		ResultSet routeResultSet = null;
		try
		{
			routeStmt = prepareStatement(routeQuery, null);
			routeResultSet = routeStmt.executeQuery();
			while (routeResultSet.next())
			{
				final long ID				= routeResultSet.getLong("ID");
				final String value			= routeResultSet.getString("value");
				final String name			= routeResultSet.getString("name");					
				log.info("ID=" + ID);
				log.info("name=" + name);
				result.add(new Trailer(ID, value, name));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(routeResultSet, routeStmt);
			routeResultSet = null;
			routeStmt = null;
		}
		return result;
	}
}
