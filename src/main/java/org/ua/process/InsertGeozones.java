package org.ua.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

/**
 * Server process that copies each active stop of a transportation's route into a transportation
 * zone row.
 */
public class InsertGeozones extends SvrProcess {



	/**
	 *  Prepare - the process takes no parameters.
	 */
	@Override
	protected void prepare() {

	}   //  prepare

	/**
	 *  Perform process: copies the active stops of the route of the
	 *  transportation just created into transportation zones.
	 *  @return Message (clear text)
	 *  @throws Exception if not successful
	 */
	@Override
	protected String doIt() throws Exception {
		
		// currval only returns a value once nextval has run on the same database session, so this
		// picks the transportation last created in that session; otherwise the query fails and the
		// process fails with the error.
		String sql = "select tr.is_tranportation_id,"
				+ "sr.is_route_id,"
				+ "sr.ad_client_id,"
				+ "sr.ad_org_id,"
				+ "sr.start_route,"
				+ "sr.end_route,"
				+ "sr.is_statuslist_tz,"
				+ "sr.is_timeofzone,"
				+ "sr.is_statuslist_tc,"
				+ "sr.is_poi_pol_id,"
				+ "sr.is_stopsrouteline,"
				+ "sr.is_statuslist1_tz,"
				+ "sr.is_statuslist1_tc from adempiere.is_stops_route as sr,"
				+ "adempiere.is_tranportation as tr "
				+ "where sr.is_route_id=tr.is_route_id "
				+ "and tr.is_tranportation_id = (select currval('is_tranportation_seq'::regclass)) and sr.isactive='Y'";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		 try 
		 {
			 pstmt = DB.prepareStatement(sql, null);
			 rs = pstmt.executeQuery();
			 while (rs.next()) 
			 {
				 long is_tranportation_id = rs.getLong("is_tranportation_id");
				 long is_route_id = rs.getLong("is_route_id");
				 long ad_client_id = rs.getLong("ad_client_id");
				 long ad_org_id = rs.getLong("ad_org_id");
				 String start_route = rs.getString("start_route");
				 String end_route = rs.getString("end_route");
				 // JDBC getInt, getLong and getDouble return 0 for SQL NULL, so empty columns are
				 // written as 0.
				 int is_statuslist_tz = rs.getInt("is_statuslist_tz");
				 double is_timeofzone = rs.getDouble("is_timeofzone");
				 int is_statuslist_tc = rs.getInt("is_statuslist_tc");
				 long is_poi_pol_id = rs.getLong("is_poi_pol_id");
				 int is_stopsrouteline = rs.getInt("is_stopsrouteline");
				 int is_statuslist1_tz = rs.getInt("is_statuslist1_tz");
				 int is_statuslist1_tc = rs.getInt("is_statuslist1_tc");
				 _insert_is_request(is_tranportation_id, is_route_id, ad_client_id,
						 			ad_org_id, start_route, end_route,
						 			is_statuslist_tz, is_timeofzone, is_statuslist_tc,
						 			is_poi_pol_id, is_stopsrouteline, is_statuslist1_tz, is_statuslist1_tc);			 			
			 }
		 }
		 catch (SQLException  e) {
			 log.log(Level.SEVERE, sql, e);
			 throw e;
		 }
		 finally
		 {
			 DB.close(rs, pstmt);
			 rs = null; pstmt = null;
		 }
		 
		
		// The message is empty even when no row was found.
		return "";
	}   //  doIt
	
	
	/**
	 * Inserts one zone row in the process transaction; only the two route names are bound, the
	 * numbers are written into the SQL text.
	 */
	private void _insert_is_request(long is_tranportation_id,long  is_route_id,
			long ad_client_id, long ad_org_id,String start_route,
			String end_route, int is_statuslist_tz, double is_timeofzone,int is_statuslist_tc,
			long is_poi_pol_id, int is_stopsrouteline, int is_statuslist1_tz, int is_statuslist1_tc)
	{
		String sql2 = new StringBuilder()
			.append("insert into adempiere.is_transportation_zone(ad_client_id,ad_org_id,createdby,updatedby,")
			.append("is_poi_pol_id,is_route_id,end_route,start_route,is_statuslist_tz,is_timeofzone,is_statuslist_tc,")
			.append("is_stopsrouteline,is_statuslist1_tc,is_statuslist1_tz,is_tranportation_id) values (")
			
            .append(ad_client_id).append(",")
            .append(ad_org_id).append(",")
            .append("100,100,")
           
            .append(is_poi_pol_id).append(",")
            .append(is_route_id).append(",")
            // end_route, start_route are bound as parameters
            .append("?,?,")
            .append(is_statuslist_tz).append(",")
           
            .append(is_timeofzone).append(",")
            .append(is_statuslist_tc).append(",")
            .append(is_stopsrouteline).append(",")
            .append(is_statuslist1_tc).append(",")
            .append(is_statuslist1_tz).append(",")
            .append(is_tranportation_id).append(");")
            .toString();
		// Parameter order must match the placeholders: end_route first, then start_route. A null
		// name is stored as the text "null".
		DB.executeUpdateEx(sql2, new Object[] {String.valueOf(end_route), String.valueOf(start_route)},
				this.get_TrxName());
	}
	
}
