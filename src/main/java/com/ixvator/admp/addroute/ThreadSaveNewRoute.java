/*
 * Creates a transportation record for a route and one zone row per active stop of that route, all
 * on a background thread that the constructor starts. The steps in run happen in a fixed order.
 * First a key is reserved from the ad_sequence row for is_tranportation, and the is_tranportation
 * row is inserted. Next the document-number sequence is raised, the route's active stops are read
 * from is_stops_route into InsertTransportationZone holders, and each holder becomes an
 * is_transportation_zone row carrying the key in ID. Each step opens and closes its own statement;
 * only a failed transportation insert ends run early, while other failures are printed and the
 * later steps still run.
 */
package com.ixvator.admp.addroute;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Creating an instance is enough to do the work, because the constructor starts the thread itself;
 * there is nothing to call afterwards.
 */
public class ThreadSaveNewRoute implements Runnable {
	private Thread t;
	private int c_bpartner_id;
	private int is_route_id;
	private int s_resource_id;
	private Timestamp start;
	private Timestamp finish;

	/**
	 * The Integer parameters are unboxed into int fields, so a null argument throws
	 * NullPointerException here, before any thread starts. The thread is started last so that run
	 * sees every field already assigned.
	 */
	public ThreadSaveNewRoute(Integer c_bpartner_id, Integer is_route_id, Integer s_resource_id, Timestamp start, Timestamp finish) {
		this.c_bpartner_id = c_bpartner_id;
		this.is_route_id = is_route_id;
		this.s_resource_id = s_resource_id;
		this.start = start;
		this.finish = finish;
		
        t = new Thread(this);
        t.start();
	}

	@Override
	public void run() {
		PreparedStatement idStmt = null;
		ResultSet idRes = null;
		// Zero means no key was read; it selects which insert form is built below, and zone rows
		// take ID as it stands.
		long ID = 0;
		ArrayList<InsertTransportationZone> inTrZn = new ArrayList<InsertTransportationZone>();

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//  ПОЛУЧАЕМ ID из последовательности
		//
		////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		try {
			// Increments and reads in one statement, returning the value before the increment: if
			// currentnext is 500, the row becomes 501 and 500 is returned as this record's key.
			idStmt = DBProvider
					.prepareStatement(
							"update adempiere.ad_sequence set currentnext = currentnext + 1 where name='is_tranportation' returning currentnext - 1 as currentnext",
							null);
			idRes = idStmt.executeQuery();
			// Only the first returned row sets ID; once it is non-zero, later rows are ignored.
			while (idRes.next()) {
				if (ID == 0)
					ID = idRes.getLong("currentnext");
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			DBProvider.close(idRes, idStmt);
			idRes = null;
			idStmt = null;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//  CОЗДАНИЕ ПОЕЗДКИ
		//
		////////////////////////////////////////////////////////////////////////////////////////////////////////

		try {
			// Each step builds its own transaction name, made distinct by the random suffix.
			final String transaction = "InsertRoute" + Math.random();
			String insertSql = null;
			if (ID != 0) {
				// With a reserved key, the same number goes into both is_tranportation_id and
				// documentno. finish fills is_time_unloading and is_datefree_tc, start fills
				// is_time_loading and is_plane_loading, and each Timestamp is written as its text
				// form inside quotes.
				insertSql = new StringBuilder(
						"insert into adempiere.is_tranportation"
								+ "(is_tranportation_id,  ad_client_id,  ad_org_id,  createdby,  updatedby,  is_route_id,"
								+ "  is_time_unloading,  is_time_loading,  s_resource_id, documentno,"
								+ "  datedoc,  c_bpartner_id,  is_plane_loading, processed, is_datefree_tc, qtyentered,"
								+ " is_statuslist_tc, is_statuslist_tz, is_perc_complete, is_peregon,"
								+ " is_wash_place_unloader, is_wash_place_loader, is_wash_after_unloader,"
								+ " is_fact_track, is_tzview, _is_firsttz_clear) values (").append(ID).append(",")
						.append(DBProvider.getCurrentClientID())
						.append(",").append(DBProvider.getCurrentOrgID())
						.append(",100,100,").append(is_route_id).append(",'")
						.append(finish).append("','").append(start).append("',").append(s_resource_id).append(",")
						.append(ID)
						.append(",now(),").append(c_bpartner_id).append(",'")
						.append(start).append("','N','").append(finish).append("',0,0,0,0,0,'N','N','N',0,'N','N')").toString();

			} else {
				// Without a reserved key, the is_tranportation_id column is left out of the
				// insert, and documentno takes currval of is_tranportation_seq in the database.
				insertSql = new StringBuilder(
						"insert into adempiere.is_tranportation"
								+ "(ad_client_id,  ad_org_id,  createdby,  updatedby,  is_route_id,"
								+ "  is_time_unloading,  is_time_loading,  s_resource_id, documentno,"
								+ "  datedoc,  c_bpartner_id,  is_plane_loading, processed, is_datefree_tc, qtyentered,"
								+ " is_statuslist_tc, is_statuslist_tz, is_perc_complete, is_peregon,"
								+ " is_wash_place_unloader, is_wash_place_loader, is_wash_after_unloader,"
								+ " is_fact_track, is_tzview, _is_firsttz_clear) values (").append(DBProvider.getCurrentClientID())
						.append(",").append(DBProvider.getCurrentOrgID())
						.append(",100,100,").append(is_route_id)
						.append(",'").append(finish).append("','").append(start).append("',").append(s_resource_id).append(",")
						.append("(select currval('is_tranportation_seq'::regclass))")
						.append(",now(),").append(c_bpartner_id).append(",'")
						.append(start).append("','N','").append(finish).append("',0,0,0,0,0,'N','N','N',0,'N','N')").toString();
			}
			idStmt = DBProvider.prepareStatement(insertSql, transaction);
			idStmt.addBatch();
			if (idStmt != null) {
				idStmt.executeBatch();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Returning here means a transportation row that was not inserted gets no sequence
			// increment and no zone rows.
			return;
		} finally {
			DBProvider.close(null, idStmt);
			idStmt = null;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//  ОБНОВЛЕНИЕ ПОСЛЕДОВАТЕЛЬНОСТИ НУМЕРАТОРА ID
		//
		////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		try {
			final String transaction = "Update" + Math.random();
			// The document number's sequence is raised by one once the transportation insert has
			// succeeded; the key's sequence was raised as its value was read.
			String insertSql = "update adempiere.ad_sequence set currentnext = currentnext + 1 where name='DocumentNo_is_tranportation'";
			idStmt = DBProvider.prepareStatement(insertSql, transaction);
			idStmt.addBatch();
			if (idStmt != null) {
				idStmt.executeBatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(null, idStmt);
			idStmt = null;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//  ПОЛУЧЕНИЕ ТОЧЕК НАЗНАЧЕНИЯ ПЕРЕВОЗКИ ПО МАРШРУТУ
		//
		////////////////////////////////////////////////////////////////////////////////////////////////////////

		try {
			// Only active stops of this route are read; the route id is appended to the query as a
			// number.
			String selectSql = new StringBuilder(
					"select is_poi_pol_id,is_route_id,end_route,route_on_ask,"
							+ "start_route,is_statuslist_tz,is_timeofzone,is_statuslist_tc,"
							+ "is_stopsrouteline,is_statuslist1_tz,is_statuslist1_tc "
							+ "from adempiere.is_stops_route where "
							+ "isactive='Y' and is_route_id="
							+ is_route_id)
					.toString();
			idStmt = DBProvider.prepareStatement(selectSql, null);
			idRes = idStmt.executeQuery();
			while (idRes.next()) {
				long is_poi_pol_id = idRes.getLong("is_poi_pol_id");
				// This local shadows the field of the same name; the where clause makes the two
				// equal.
				long is_route_id = idRes.getLong("is_route_id");
				// charAt(0) throws on a null or empty flag column. The catch below then stops the
				// reading, but any stops already collected are still inserted.
				char end_route = idRes.getString("end_route").charAt(0);
				char route_on_ask = idRes.getString("route_on_ask").charAt(0);
				char start_route = idRes.getString("start_route").charAt(0);
				int is_timeofzone = idRes.getInt("is_timeofzone");
				int is_stopsrouteline = idRes.getInt("is_stopsrouteline");
				String is_statuslist_tz = idRes.getString("is_statuslist_tz");
				String is_statuslist_tc = idRes.getString("is_statuslist_tc");
				String is_statuslist1_tz = idRes.getString("is_statuslist1_tz");
				String is_statuslist1_tc = idRes.getString("is_statuslist1_tc");
				inTrZn.add(new InsertTransportationZone(is_poi_pol_id,
						is_route_id, end_route, route_on_ask, start_route,
						is_statuslist_tz, is_timeofzone, is_statuslist_tc,
						is_stopsrouteline, is_statuslist1_tz, is_statuslist1_tc));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(idRes, idStmt);
			idRes = null;
			idStmt = null;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////
		//
		//  СОЗДАНИЕ ТОЧЕК НАЗНАЧЕНИЯ
		//
		////////////////////////////////////////////////////////////////////////////////////////////////////////

		
		if (inTrZn.size() > 0) {
			for (InsertTransportationZone insList: inTrZn) {
				try {
					final String transaction = "Insert" + Math.random();
					// Each zone starts with is_statusactive 'N', distances 0.000 and 0, and
					// is_poi_pol_nextzone set to its own is_poi_pol_id. The status strings go
					// through quoteOrNull so that a missing value is written as SQL null.
					String insertSql = new StringBuilder(
							"insert into adempiere.is_transportation_zone"
									+ "(ad_client_id,"
									+ "ad_org_id,createdby,updatedby,is_poi_pol_id,is_route_id,end_route,route_on_ask,"
									+ "start_route,is_statuslist_tz,is_timeofzone,is_statusactive,is_statuslist_tc,is_stopsrouteline,"
									+ "is_statuslist1_tc,is_statuslist1_tz,is_tranportation_id,is_distance_from_begin,is_distance_to_next_zone,is_poi_pol_nextzone) values(")
							.append(DBProvider.getCurrentClientID())
							.append(",").append(DBProvider.getCurrentOrgID())
							.append(",100,100,").append(insList.getIs_poi_pol_id()).append(",")
							.append(insList.getIs_route_id()).append(",'").append(insList.getEnd_route()).append("','")
							.append(insList.getRoute_on_ask()).append("','").append(insList.getStart_route()).append("',")
							.append(quoteOrNull(insList.getIs_statuslist_tz())).append(",").append(insList.getIs_timeofzone()).append(",'N'")
							.append(",").append(quoteOrNull(insList.getIs_statuslist_tc())).append(",").append(insList.getIs_stopsrouteline()).append(",")
							.append(quoteOrNull(insList.getIs_statuslist1_tc())).append(",").append(quoteOrNull(insList.is_statuslist1_tz)).append(",")
							.append(ID).append(",0.000,0,").append(insList.getIs_poi_pol_id()).append(")")
							.toString();
					idStmt = DBProvider
							.prepareStatement(insertSql, transaction);
					idStmt.addBatch();
					if (idStmt != null) {
						idStmt.executeBatch();
					}
				} catch (Exception e) {
					// A failing zone insert is printed and the loop goes on with the next stop.
					e.printStackTrace();
				} finally {
					DBProvider.close(null, idStmt);
					idStmt = null;
				}

			}
		}
	}

	/**
	 * Wraps a value in single quotes for direct insertion into SQL text, e.g. A becomes 'A', and
	 * maps null to the bare keyword null.
	 */
	private static String quoteOrNull(String value) {
		return value == null ? "null" : "'" + value + "'";
	}

	/**
	 * Holds one is_stops_route row between the read step and the zone inserts; its fields keep the
	 * column names they were read from.
	 */
	class InsertTransportationZone {
		private long is_poi_pol_id;
		private long is_route_id;
		private char end_route;
		private char route_on_ask;
		private char start_route;
		private int is_timeofzone;
		private int is_stopsrouteline;
		private String is_statuslist_tz;
		private String is_statuslist_tc;
		private String is_statuslist1_tz;
		private String is_statuslist1_tc;

		public InsertTransportationZone(long is_poi_pol_id, long is_route_id,
				char end_route, char route_on_ask, char start_route,
				String is_statuslist_tz, int is_timeofzone,
				String is_statuslist_tc, int is_stopsrouteline,
				String is_statuslist1_tz, String is_statuslist1_tc) {
			this.is_poi_pol_id = is_poi_pol_id;
			this.is_route_id = is_route_id;
			this.end_route = end_route;
			this.route_on_ask = route_on_ask;
			this.start_route = start_route;
			this.is_timeofzone = is_timeofzone;
			this.is_stopsrouteline = is_stopsrouteline;
			this.is_statuslist_tz = is_statuslist_tz;
			this.is_statuslist_tc = is_statuslist_tc;
			this.is_statuslist1_tz = is_statuslist1_tz;
			this.is_statuslist1_tc = is_statuslist1_tc;
		}

		public long getIs_poi_pol_id() {
			return is_poi_pol_id;
		}

		public long getIs_route_id() {
			return is_route_id;
		}

		public char getEnd_route() {
			return end_route;
		}

		public char getRoute_on_ask() {
			return route_on_ask;
		}

		public char getStart_route() {
			return start_route;
		}

		public int getIs_timeofzone() {
			return is_timeofzone;
		}

		public int getIs_stopsrouteline() {
			return is_stopsrouteline;
		}

		public String getIs_statuslist_tz() {
			return is_statuslist_tz;
		}

		public String getIs_statuslist_tc() {
			return is_statuslist_tc;
		}

		public String getIs_statuslist1_tz() {
			return is_statuslist1_tz;
		}

		public String getIs_statuslist1_tc() {
			return is_statuslist1_tc;
		}
	}
}
