/*
 * Background loader that reads all devices into a map keyed by id, then reads vehicle rows with
 * their linked device id and builds one DrozdLink per row. Both results go to panel.setData. A
 * failing query is only printed; setData is still called with whatever was collected, so the panel
 * re-enables its controls even after an error.
 */
package com.ixvator.admp.drozdlink;

import com.ixvator.admp.util.DBGlobals;
import com.ixvator.admp.util.DBProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DrozdLinkPanelInitDataThread extends Thread {
	private DrozdLinkPanel panel;
	
	public DrozdLinkPanelInitDataThread(DrozdLinkPanel panel) {
		super("DrozdLinkPanelInitDataThread");
		this.panel = panel;
	}
	
	@Override
	public void run() {
		PreparedStatement drozdStmt = null;
		ResultSet drozdRes = null;
		// TreeMap keeps devices ordered by id, which is also the order setData starts its free
		// list from.
		Map<Long, Drozd> drozds = new TreeMap<>();
		try {
			drozdStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/drozdlink/selectDrozd.sql"), null);
			drozdRes = drozdStmt.executeQuery();
			while (drozdRes.next()) {
				long id = drozdRes.getLong("id");
				// A null serial number throws here, which ends the loop; devices read before it
				// are kept.
				String serialNumber = drozdRes.getString("serialNumber").trim();
				long vehID = drozdRes.getLong("vehID");
				drozds.put(id, new Drozd(id, serialNumber, vehID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(drozdRes, drozdStmt);
		}
		
		List<DrozdLink> links = new ArrayList<>();
		PreparedStatement vehStmt = null;
		ResultSet vehRes = null;
		try {
			vehStmt = DBProvider.prepareStatement(DBProvider.getSQLQuery("/com/ixvator/admp/drozdlink/selectVehiclesWithDrozdLinks.sql"), null);
			vehStmt.setString(1, DBGlobals.S_RESOURCE_VEHICLE_CODE);
			vehRes = vehStmt.executeQuery();
			while (vehRes.next()) {
				long vehicleID = vehRes.getLong("vehicleID");
				String regnum = vehRes.getString("regnum");
				String name = vehRes.getString("name");
				long id = vehRes.getLong("id");
				// getLong returns 0 for SQL NULL, so a vehicle without a device gets
				// drozds.get(0), which is null unless a device has id 0.
				long drozdID = vehRes.getLong("drozdID");
				
				DrozdLink link = new DrozdLink(id, vehicleID, name, regnum, drozds.get(drozdID));
				links.add(link);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBProvider.close(vehRes, vehStmt);
		}
		
		// Reached after both blocks whether or not they failed.
		panel.setData(drozds, links);
	}
}
