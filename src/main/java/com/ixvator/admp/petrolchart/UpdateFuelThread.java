/*
 * Writes one edited fuel report record to the database on its own thread and tells the ChartPan
 * when it is done. The constructor captures the start and end times, the change amount and the
 * record id. run builds a single update statement from them and executes it through DBProvider
 * under a transaction name made for this call. On any failure it prints the error, rolls that
 * transaction back and returns without notifying the panel; the statement is closed in every case.
 */
package com.ixvator.admp.petrolchart;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateFuelThread extends Thread
{
    private ChartPan panel;
    private Date startDate;
    private Date endDate;
    private int liters;
    private long fuelID;

    private static final Log log = LogFactory.getLog(UpdateFuelThread.class);

    public UpdateFuelThread(ChartPan panel, Date startDate, Date endDate, int liters, long fuelID)
    {
        super("UpdateFuelThread");
        this.panel = panel;
        this.startDate = startDate;
        this.endDate = endDate;
        this.liters = liters;
        this.fuelID = fuelID;
    }

    @Override
    public void run()
    {
        String transaction = null;
        PreparedStatement updateStmt = null;
        try
        {
            // The random suffix gives each run its own transaction name, under which DBProvider
            // tracks both the prepare and the rollback.
            transaction = "InsertRoute" + Math.random();
            // The pattern carries no zone, so the dates are written as seen in the JVM's default
            // zone before the SQL reinterprets them.
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            // The times are formatted without a zone, taken as Europe/Kiev local time and moved
            // back by that zone's UTC offset at each time before being stored.
            String updateSql = "update public.is_fuel_report set fuel_start_time = '"+ft.format(startDate) +
                    "'::timestamp at time zone 'Europe/Kiev' at time zone 'UTC', "+
                    "fuel_end_time = '"+ft.format(endDate) +
                    "'::timestamp at time zone 'Europe/Kiev' at time zone 'UTC', "+
                    "fuel_change = "+liters+" where is_fuel_id="+fuelID;
            log.info(updateSql);

            if (null == updateStmt)
            {
                updateStmt = DBProvider.prepareStatement(updateSql, transaction);
            }
            // The single statement is run as a batch of one.
            updateStmt.addBatch();
            if (updateStmt != null)
                updateStmt.executeBatch();

        } catch (Exception ex)
        {
            ex.printStackTrace();
            // The next exception in an SQLException chain is printed too, since it can carry
            // detail the first one lacks.
            if (ex instanceof SQLException && ((SQLException) ex).getNextException() != null)
                ((SQLException) ex).getNextException().printStackTrace();
            try
            {
                DBProvider.rollback(true, transaction);
            } catch (SQLException e1)
            {
                e1.printStackTrace();
            }
            return;
        } finally
        {
            // Runs after the return in the catch block as well, so the statement is closed on
            // failure as well as on success.
            DBProvider.close(null, updateStmt);
        }
        // Reached only when the update succeeded.
        panel.updateDone(fuelID);
    }
}
