/*
 * Builds, once at construction, the list of reports that the current role may run, using the query
 * in selectReports.sql. Consecutive result rows with the same ad_process_id are folded into one
 * Report that holds up to eight parameter names. Report also maps known process IDs to a category
 * of 1, 2 or 3. Any failure prints the stack trace and rolls back, leaving whatever reports were
 * collected before it.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Reports {
  private ArrayList<Report> report = new ArrayList<Report>();
  public Reports () {
    // The database query runs synchronously inside the constructor.
    init();
  }

  private void init () {
    report = DBRequest();
  }

  public ArrayList<Report> getReports () {
    return report;
  }

  class Report {
    String name;

    String jasperreportsName;
    
    long reportId;

    String[] fields;
    
    public Report (long reportId, String name, String jasperreportsName,
                   String[] fields) {
      this.name = name;
      // Keeps only the text after the first ':'; for example "repo:Sales.jasper" becomes
      // "Sales.jasper". If there is no colon, indexOf returns -1 and the whole string is kept.
      this.jasperreportsName = jasperreportsName.substring(jasperreportsName.
          indexOf(':') + 1);
      
      // Any ID not in one of the three lists leaves reportId at its default of 0.
      if (reportId == 1000002||reportId == 1000066||reportId ==1000069||
          reportId == 1000004||reportId == 1000148||reportId ==1000075||
          reportId == 1000043||reportId == 1000048||reportId ==1000059||
          reportId == 1000012 )
        this.reportId = 1;
      else if (reportId == 1000045||reportId == 1000025||reportId ==1000050||
          reportId == 1000068||reportId == 1000006||reportId ==1000065||
          reportId == 1000003||reportId == 1000035||reportId ==1000023|| 
          reportId == 1000058||reportId == 1000074||reportId ==1000073|| 
          reportId == 1000063||reportId == 1000054||reportId ==1000027||
          reportId == 1000025||reportId ==1000025)
        this.reportId = 2;
      else if (reportId == 1000026||reportId == 1000053||reportId ==1000070||
          reportId == 1000071||reportId == 1000072||reportId ==1000028)
        this.reportId=3;
      
      // The array is stored as given; the slots beyond the group's row count stay null.
      this.fields = fields;
    }
    public long getId(){
      return this.reportId;
    }
    public String getName () {
      return name;
    }

    public String getJasperreportsName () {
      return jasperreportsName;
    }

    public String[] getFields () {
      return fields;
    }
  }

  private ArrayList<Report> DBRequest () {
    PreparedStatement selectStmt = null;
    String selectSql = null;
    ResultSet selectResultSet = null;
    long priveId = -1;
    String reportname = null;
    String jasperreport = null;
    // Eight slots per group; a ninth row for the same process throws
    // ArrayIndexOutOfBoundsException, which the catch below handles by ending the load.
    String[] reportparam = new String[8];
    int i = 0;
    ArrayList<Report> report = new ArrayList<Report>();
    try {
      selectSql = DBProvider.getSQLQuery("/com/ixvator/admp/map/selectReports.sql");

      if (selectStmt == null) {
        selectStmt = DBProvider.prepareStatement(selectSql, null);
      }
      selectStmt.setLong(1, DBProvider.getCurrentRoleID());
      selectResultSet = selectStmt.executeQuery();
      while (selectResultSet.next()) {
        long id = selectResultSet.getLong("ad_process_id");
        // A change of id, except on the first row, closes the previous group. Rows for one process
        // must arrive consecutively, because an id that reappears later starts a separate Report.
        if (priveId != id && priveId != -1) {
          if (jasperreport != null && reportname != null) {
              // A group is added only when both its name and its jasper name are non-null.
              report.add(new Report(priveId,
                  reportname, jasperreport, reportparam));
            }
          // A fresh array is created so the Report just added keeps its own parameters.
          reportparam = new String[8];
          i = 0;
          priveId = id;
          reportname = selectResultSet.getString("reportname");
          jasperreport = selectResultSet.getString("jasperreport");
          reportparam[i] = selectResultSet.getString("reportparam");
          i++;
        }
        else {
          // Runs on the first row and on later rows of the same id; name and jasperreport are
          // overwritten each time, so the values from the last row win.
          priveId = id;
          reportname = selectResultSet.getString("reportname");
          jasperreport = selectResultSet.getString("jasperreport");
          reportparam[i] = selectResultSet.getString("reportparam");
          i++;
        }
      }
      // the last group of rows is still pending after the loop
      if (reportname != null &&
          jasperreport != null)
        report.add(new Report(priveId,
                              reportname, jasperreport, reportparam));

    }

    catch (Exception e) {
      e.printStackTrace();
      // Also prints the chained exception, which can carry the database's underlying error.
      if ( (e instanceof SQLException) &&
          ( (SQLException) e).getNextException() != null)
        ( (SQLException) e).getNextException().printStackTrace();
      try {
        DBProvider.rollback(true, null);
      }
      catch (SQLException e1) {
        e1.printStackTrace();
      }
    }
    finally {
      DBProvider.close(null, null);
    }
    // Returns the list even after a failure, possibly empty.
    return report;
  }
}
