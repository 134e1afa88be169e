/*
 * Queries a PostgreSQL function for a device's meter readings between two times and turns them
 * into a running total measured from the first reading, rounded to two decimals. getFlow opens its
 * own connection, runs the query, folds each row into local running state and closes the result
 * set, statement and connection in finally. getTest only returns a constant.
 */
package com;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Flow {
	
	public String getTest(){
		return "AAAAAAAA";
	}

	/**
	 * Returns the figure for the last row, or null when there are no rows or the connection or
	 * query fails.
	 */
	public String getFlow(int is_dev_id, String start, String end){
		String rezalt = null;
		Connection TESTConnection = null;
        try {
        	Class.forName("org.postgresql.Driver");
			// The URL and password come from system properties, with defaults. On failure the
			// error is only printed and TESTConnection stays null, so prepareStatement below
			// throws and that error is caught and printed too.
			TESTConnection = 
				DriverManager.getConnection(System.getProperty("admp.flow.db.url", "jdbc:postgresql://203.0.113.10:5786/adem2agro"),"adempiere",System.getProperty("admp.flow.db.password", "<DB_PASSWORD>"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
        PreparedStatement groupStmt = null;
    	ResultSet groupResultSet = null;
    	
    	try {
    		String flowmeter = "select public.flowmeter(?,?,?)";

			groupStmt = TESTConnection.prepareStatement(flowmeter);
			groupStmt.setInt(1, is_dev_id);
			// start and end are bound with Types.OTHER instead of a fixed SQL type.
			groupStmt.setObject(2, start, Types.OTHER);
			groupStmt.setObject(3, end, Types.OTHER);
			groupResultSet = groupStmt.executeQuery();
			// The previous reading starts at -1, so the first row never counts as a drop. The -2
			// in flowmeterDataFirst marks that no first total has been taken yet.
			double flowmeterDataPrivius = -1.0;
			double flowmeterDataPlus = 0.0;
			double flowmeterDataFirst = -2.0;
			
		     while (groupResultSet.next()) {
		    	 
		    	String str = groupResultSet.getString(1);
		    	
		    	// The reading is the text before the first '#'. A row without '#' makes substring
		    	// throw, which ends the loop through the catch.
		    	double flowmeterData = Double.valueOf(str.substring(0, str.indexOf("#")));
		    	
		    	// counter dropped below the previous reading: carry the previous value forward
		    	if(flowmeterDataPrivius>flowmeterData){
		    		flowmeterDataPlus +=flowmeterDataPrivius;
		    	}
		    	flowmeterDataPrivius = flowmeterData;
		    	// Example: readings 90, 100, 5 give totals 90, 100, 105, because the drop to 5
		    	// adds 100 to the offset. The results are then 0, 10 and 15.
		    	flowmeterData  += flowmeterDataPlus;
		    	if(flowmeterDataFirst==-2.0){
		    		flowmeterDataFirst = flowmeterData;
		    	}
		    	
		    	double r = flowmeterData - flowmeterDataFirst;
		    	int decimalPlaces = 2;
		        BigDecimal bd = new BigDecimal(r);
		        // Rounds half up to two places. Each row overwrites rezalt, so only the last row's
		        // value is returned.
		        bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		        r = bd.doubleValue();
		    	rezalt = r+"";
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (groupResultSet != null)
					groupResultSet.close();
				if (groupStmt != null)
					groupStmt.close();
				if (TESTConnection != null)
					TESTConnection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rezalt;
	}
}
