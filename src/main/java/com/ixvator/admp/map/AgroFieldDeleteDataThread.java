/*
 * Deletes one field's stored records on a background thread, all keyed by the field's id: the cost
 * rows of the product tied to its resource, then that product, the resource itself and the public
 * field row. The four statements share one transaction and run in turn. An exception only sets a
 * flag, so the later statements still run. When all four have run, the transaction is rolled back
 * if any step failed, committed otherwise, and then closed.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.util.Trx;

public class AgroFieldDeleteDataThread extends Thread {
	private AgroFieldEditor panel;
	private AgroField field;

	private static final Log log = LogFactory
			.getLog(AgroFieldDeleteDataThread.class);

	public AgroFieldDeleteDataThread(AgroFieldEditor panel, AgroField field) {
		super("AgroFieldDeleteDataThread");
		this.panel = panel;
		this.field = field;
	}

	@Override
	public void run() {
		PreparedStatement paramStmt = null;
		ResultSet paramRes = null;
		// This delete must run before the product delete, because the subquery finds the product
		// through s_resource_id and matches nothing once that row is gone; if several products
		// share the resource id, the scalar subquery raises an error and the flag is set.
		String query = "delete from adempiere.m_cost where m_product_id = (select m_product_id from adempiere.m_product where s_resource_id = ?)";
		// The deletes run in one transaction: a failure is printed, nothing is committed and the
		// editor is told.
		String transaction = Trx.get("DeleteField" + Math.random(), true).getTrxName();
		boolean failed = false;
		try {
			paramStmt = DBProvider.prepareStatement(query, transaction);
			paramStmt.setLong(1, this.field.getId());
			paramStmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			DBProvider.close(paramRes, paramStmt);
		}
		query = "delete from adempiere.m_product where s_resource_id = ?";
		try {
			paramStmt = DBProvider.prepareStatement(query, transaction);
			paramStmt.setLong(1, this.field.getId());
			paramStmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			DBProvider.close(paramRes, paramStmt);
		}
		query = "delete from adempiere.s_resource where s_resource_id = ?";
		try {
			paramStmt = DBProvider.prepareStatement(query, transaction);
			paramStmt.setLong(1, this.field.getId());
			paramStmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			DBProvider.close(paramRes, paramStmt);
		}
		query = "delete from public.is_field where s_resource_id = ?";
		try {
			paramStmt = DBProvider.prepareStatement(query, transaction);
			paramStmt.setLong(1, this.field.getId());
			paramStmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			DBProvider.close(paramRes, paramStmt);
		}
		try {
			if (failed)
				DBProvider.rollback(true, transaction);
			else
				DBProvider.commit(true, transaction);
		} catch (SQLException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			// Closing in finally releases the transaction even when commit or rollback throws.
			Trx.get(transaction, false).close();
		}
		// The dialog is shown from this worker thread, not from the Swing event thread.
		if (failed)
			JOptionPane.showMessageDialog(panel, "Поле не удалено", "Ошибка", JOptionPane.ERROR_MESSAGE);
	}
}
