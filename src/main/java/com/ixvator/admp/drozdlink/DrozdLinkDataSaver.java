/*
 * Background thread that writes changed module-to-vehicle links to is_obj in one transaction. run
 * batches an insert for each dirty link with id 0 that has a module, and an update for each dirty
 * link with a stored id. It runs the update batch before the insert batch and then commits. On any
 * exception it rolls back and shows an error dialog. Statements and the transaction are closed in
 * finally, and panel.saveDone is called in both cases.
 */
package com.ixvator.admp.drozdlink;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.util.Trx;

public class DrozdLinkDataSaver extends Thread {
    private static final Log log = LogFactory.getLog(DrozdLinkDataSaver.class);
    
    private List<Drozd> freeDrozds;
    private List<DrozdLink> links;
    private DrozdLinkPanel panel;
    
    public DrozdLinkDataSaver(DrozdLinkPanel panel, List<Drozd> freeDrozds, List<DrozdLink> links) {
        super("DrozdLinkDataSaver");
        this.freeDrozds = freeDrozds;
        this.links = links;
        this.panel = panel;
    }
    
    @Override
    public void run() {
        // Stays null if the transaction cannot be created, so finally skips closing it.
        String transaction = null;
        PreparedStatement insertStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement updateTrackStmt = null;
        PreparedStatement updateEvtStmt = null;
        PreparedStatement updateStopStmt = null;
        try {
            // Each save runs in a transaction of its own, committed and closed at the end.
            transaction = Trx.get(new StringBuilder("UpdateDrozd").append(Math.random()).toString(), true).getTrxName();
            String insertSql = "insert into is_obj (is_obj_id, is_dev_id, is_state_id, s_resource_id) values (nextval('public.is_obj_seq'),?,0,?)";
            String updateSql = "update is_obj set is_dev_id=?, s_resource_id=? where is_obj_id=?";
            for(DrozdLink dl: links) {
                if(dl.isDirty()) {
                    // Id 0 means the link has no row yet; the row id comes from the is_obj_seq
                    // sequence and is_state_id is always written as 0.
                    if(dl.getId()==0) {
                        if(insertStmt == null)
                            insertStmt = DBProvider.prepareStatement(insertSql, transaction);
                        // A new link with no module is not inserted, yet it is still marked clean
                        // below.
                        if(dl.getDrozd() != null) {
                            log.info(new StringBuilder("INSERT dl.getDrozd()=").append(dl.getDrozd()).append(" ").append(dl.getVehicleName()).append(" ").append(dl.getVehicleRegNumber()).toString());
                            insertStmt.setLong(1, dl.getDrozd().getId());
                            insertStmt.setLong(2, dl.getVehicleID());
                            insertStmt.addBatch();
                        }
                    } else {
                        if(updateStmt == null)
                            updateStmt = DBProvider.prepareStatement(updateSql, transaction);
                        log.info(new StringBuilder("UPDATE ID: ").append(dl.getId()).append(" dl.getDrozd()=").append(dl.getDrozd()).append(" ").append(dl.getVehicleName()).append(" ").append(dl.getVehicleRegNumber()).toString());
                        if(dl.getDrozd() != null) {
                            updateStmt.setLong(1, dl.getDrozd().getId());
                            updateStmt.setLong(2, dl.getVehicleID());
                            updateStmt.setLong(3, dl.getId());
                        }
                        else {
                            // A link whose module was removed keeps its row, with is_dev_id set to
                            // 0.
                            updateStmt.setLong(1, 0);
                            updateStmt.setLong(2, dl.getVehicleID());
                            updateStmt.setLong(3, dl.getId());
                        }
                        updateStmt.addBatch();
                    }
                    // The flag is cleared while batching, before the batches run, so a later
                    // rollback leaves these links marked clean.
                    dl.setDirty(false);
                }
            }
            
            if(updateStmt != null)
                updateStmt.executeBatch();
            if(insertStmt != null)
                insertStmt.executeBatch();
            DBProvider.commit(true, transaction);
            
            
        } catch (Exception e) {
            e.printStackTrace();
            // A failed batch can carry its underlying cause as the next exception, so that cause
            // is printed as well.
            if(e instanceof SQLException && ((SQLException)e).getNextException() != null) {
                ((SQLException)e).getNextException().printStackTrace();
            }
            try {
                DBProvider.rollback(true, transaction);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            JOptionPane.showMessageDialog(panel, "Изменения не сохранены", "Ошибка", JOptionPane.ERROR_MESSAGE);
        } finally {
            DBProvider.close(null, insertStmt);
            DBProvider.close(null, updateStmt);
            DBProvider.close(null, updateTrackStmt);
            DBProvider.close(null, updateEvtStmt);
            DBProvider.close(null, updateStopStmt);
            if (transaction != null)
                Trx.get(transaction, false).close();
        }
        // Runs after either commit or rollback (the user told of the latter), on this worker thread.
        panel.saveDone();
    }
}
