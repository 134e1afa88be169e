/*
 * Performs the insert on its own thread so the caller is not blocked while the database is
 * reached. run prepares a statement under a freshly named transaction and executes it as a
 * one-entry batch. On an exception it rolls that transaction back and shows the error dialog.
 * Otherwise it shows the confirmation dialog.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.util.DBProvider;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Background thread that inserts one support request row with the given description, then shows a
 * confirmation dialog over the given window, or an error dialog if the insert failed.
 */
public class SupportThread extends Thread

{
    private Window panel;
    private String discription;

    private static final Log log = LogFactory.getLog(SaveDataRouteThread.class);


    public SupportThread(Window panel, String discription) {
        super("SupportThread");
        this.panel = panel;
        this.discription = discription;
    }

    public void run() {
        PreparedStatement ps= null;
        String trx_name = null;
        try {
            // A random double is appended so each run gets its own transaction name; the catch
            // block passes this same name to rollback.
            trx_name = "InsertRoute" + Math.random();
            // Client and organization IDs are concatenated into the SQL text, while the
            // description is bound to the single placeholder, so quotes inside it need no
            // escaping.
            String sql = "insert into adempiere.is_support(ad_client_id,ad_org_id,name,description,createdby,updatedby,isstate) values (" + DBProvider.getCurrentClientID() + "," + DBProvider.getCurrentOrgID() + ",'" + "support" + "',?,100,100,'Y')";
            if (ps == null)
                ps = DBProvider.prepareStatement(sql, trx_name);
            ps.setString(1, discription);
            ps.addBatch();
            if (ps != null)
                ps.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLException) {
                if (((SQLException) e).getNextException() != null)
                    ((SQLException) e).getNextException().printStackTrace();
            }
            try {
                // Any exception reaches this rollback, including a failure inside
                // prepareStatement, in which case ps is still null; a failing rollback is only
                // printed.
                DBProvider.rollback(true, trx_name);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            JOptionPane.showMessageDialog(panel, "Письмо в службу поддержки не отослано!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            // Returning here skips the success dialog, but the finally block still runs first.
            return;
        } finally {
            DBProvider.close(null, ps);
        }
        JOptionPane.showMessageDialog(panel, "Письмо в службу поддержки отослано!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
    }

}
