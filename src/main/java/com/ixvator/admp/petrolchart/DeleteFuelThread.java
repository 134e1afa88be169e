package com.ixvator.admp.petrolchart;

import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs one database update on its own thread, then notifies the panel. With an ID it resets a fuel
 * report's object, device and stop ids. With a time string it moves matching fuel rows to a
 * derived object id.
 */
public class DeleteFuelThread extends Thread {

	/** Panel */
	private ChartPan panel;
	/** id */
	private long ID ;
	/** time */
	private String time=null ;
	/** id Object */
			private long is_obj_id;
	/** log */
	private static final Log log = LogFactory.getLog(DeleteFuelThread.class);

	/**
	 * 	Delete Fuel Thread
		 * 	@param pan
		 * 	@param ID
		 * 	@param m_is_obj_id
	 */
	public DeleteFuelThread(ChartPan pan,long ID,long m_is_obj_id) {
		super("DeleteFuelThread");
		panel = pan;
		this.ID = ID;
		this.is_obj_id=m_is_obj_id;
	}

	/**
	 * 
	 * @param pan Panel
	 * @param DateTime in db 
	 * @param m_is_obj_id is obj id
	 */
		public DeleteFuelThread(ChartPan pan,String DateTime,long m_is_obj_id) {
			super("DeleteFuelThread");
			panel = pan;
			this.time=DateTime;
			this.is_obj_id=m_is_obj_id;
		}





		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			String sql = null;
			String trxName = null;
			PreparedStatement pstmt = null;
			// time is null only when the ID constructor was used.
			if (time==null)
			{
				try {
					// The same name is passed to rollback if the update fails.
					trxName = "InsertRoute" + Math.random();

					sql = "update public.is_fuel_report set is_obj_id="+is_obj_id+",is_dev_id=0,is_stop_id=0 where is_fuel_id="+ID;

					if (pstmt == null)
						pstmt = DBProvider.prepareStatement(sql, trxName);
					pstmt.addBatch();

					if (pstmt != null)
						pstmt.executeBatch();

				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof SQLException && ((SQLException)e).getNextException() != null)
					{
						((SQLException)e).getNextException().printStackTrace();
					}

					try {
						DBProvider.rollback(true, trxName);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					return;
				} finally {
					DBProvider.close(null, pstmt);
				}
			}
			else{
				try {
					trxName = "InsertRoute" + Math.random();
					// Example: object 12 becomes 120000.
					long long_id=10000*is_obj_id;

					sql = "update public.is_d2fuel set is_obj_id="+long_id+" where is_obj_id="+is_obj_id+" and fuel_ftime=?::timestamp at time zone 'Europe/Kiev' at time zone 'UTC'";
						if (pstmt == null)
							pstmt = DBProvider.prepareStatement(sql, trxName);
						// The string is cast to a timestamp and shifted back by the Europe/Kiev
						// UTC offset at that time before it is compared with fuel_ftime.
						pstmt.setString(1, time);
						pstmt.addBatch();

						if (pstmt != null)
							pstmt.executeBatch();

					} catch (Exception e) {
						e.printStackTrace();
						if (e instanceof SQLException && ((SQLException)e).getNextException() != null)
						{
							((SQLException)e).getNextException().printStackTrace();
						}

						try {
							DBProvider.rollback(true, trxName);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						return;
					} finally {
						DBProvider.close(null, pstmt);
					}


			}
			// Reached only when the update succeeded. In the time branch, ID is still 0.
			panel.deleteDone(ID);
		}


}
