/*
 * Map view that opens a speed-limit window for a vehicle when the model asks for one and keeps
 * open windows up to date with new track data. When SHOW_SPEED_LIMIT_TABLE_FOR changes,
 * paramsUpdated finds that vehicle's limits in TRACK_DATA_TRACKS and opens a new SpeedLimitFrame.
 * When TRACK_DATA_TRACKS changes, it pushes each listed vehicle's limits into that vehicle's open
 * frame. Saving in a frame asks for confirmation, runs verifyData and posts the vehicle and its
 * rows back to the model as SPEEED_LIMIT_DATA_CHANGED. init must run first, because both branches
 * and the save handler use the stored model.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.data.VehicleTrack;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;

public class SpeedLimitView implements MView, MModelListener {
	private static final Log log = LogFactory.getLog(SpeedLimitView.class);

	public static class SpeedLimitUpdateResult {
		private Vehicle vehicle;
		private List<VehicleSpeedLimit> data;

		/**
		 * The constructor is private, so only this view creates results.
		 */
		private SpeedLimitUpdateResult(Vehicle vehicle, List<VehicleSpeedLimit> data) {
			this.vehicle = vehicle;
			this.data = data;
		}

		public Vehicle getVehicle() {
			return vehicle;
		}
		
		public List<VehicleSpeedLimit> getData() {
			return data;
		}
	}

	private class SpeedLimitFrame extends JFrame {
		private SpeedLimitTable table;
		private JLabel period = new JLabel("Период:");
		
		public SpeedLimitFrame(final Vehicle vehicle) {
			setTitle("Ограничения скорости - " + vehicle.getName() + " " + vehicle.getRegNumber());
			// Hiding instead of disposing keeps the frame in frameMap, where track updates still
			// reach it until it is replaced or destroyed.
			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			
			table = new SpeedLimitTable();
			table.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int result = JOptionPane.showConfirmDialog(SpeedLimitFrame.this, "Сохранить изменения?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// The list passed on still holds rows flagged deleted and rows whose dirty
					// flag was set by edits; handling them is left to whoever reads the parameter.
					if (result == 0 && table.verifyData()) {
						List<VehicleSpeedLimit> data = table.getData();
						log.info("data=" + data);
						model.setParam(MModel.Param.SPEEED_LIMIT_DATA_CHANGED, new SpeedLimitUpdateResult(vehicle, data));
					}
				}
			});
			
			getContentPane().setLayout(new GridBagLayout());
			
			getContentPane().add(period, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 5, 3, 5), 0, 0));
			getContentPane().add(table, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(3, 5, 5, 5), 0, 0));
			
			setSize(600, 600);
		}
		
		public void setData(List<VehicleSpeedLimit> data, Date start, Date finish) {
			table.setData(data);
			period.setText("Период: " + SpeedLimitTable.dateFormat.format(start) + " - " + SpeedLimitTable.dateFormat.format(finish));
		}
		
		public void showFrame() {
			centerFrame(this);
			setVisible(true);
		}

		void centerFrame(Window frame) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Example: a 1920-pixel-wide screen and the 600-pixel frame give x = (1920 − 600) / 2
			// = 660.
			frame.setLocation((int) (screen.getWidth() - frame.getWidth()) / 2, (int) (screen.getHeight() - frame.getHeight()) / 2);
		}
	}
	
	private MModel model;
	/**
	 * Open frames keyed by vehicle ID; at most one frame per vehicle.
	 */
	private Map<Long, SpeedLimitFrame> frameMap = new TreeMap<>();
	
	public void destroy(JXMapViewer map, MModel model) {
		// The field is cleared, but the listener is removed from the model passed as the argument,
		// which shadows it.
		this.model = null;
		model.removeMModelListener(this);
		for (Map.Entry<Long, SpeedLimitFrame> entry : frameMap.entrySet()) {
			entry.getValue().dispose();
		}
		frameMap.clear();
	}
	
	public void init(JXMapViewer map, MModel model) {
		this.model = model;
		model.addMModelListener(this);
	}
	
	public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
		for (MModel.Param param : updatedParams) {
			if (param == MModel.Param.SHOW_SPEED_LIMIT_TABLE_FOR) {
				Vehicle vehicle = (Vehicle) model.getParam(MModel.Param.SHOW_SPEED_LIMIT_TABLE_FOR);
				// Stays null when no track matches the vehicle, and SpeedLimitTable.setData then
				// shows an empty table.
				List<VehicleSpeedLimit> data = null;
				List<VehicleTrack> tracks = (List<VehicleTrack>) params.get(MModel.Param.TRACK_DATA_TRACKS);
				for (VehicleTrack track : tracks) {
					if (track.getVehicle().equals(vehicle)) {
						data = track.getSpeedLimits();
						break;
					}
				}
				SpeedLimitFrame frame = frameMap.get(vehicle.getID());
				// Each request builds a new frame and replaces and disposes any earlier entry for
				// this vehicle ID.
				if (frame != null) {
					frame.dispose();
				}
				frame = new SpeedLimitFrame(vehicle);
				frameMap.put(vehicle.getID(), frame);
				frame.setData(data, (Date) model.getParam(MModel.Param.PERIOD_START), (Date) model.getParam(MModel.Param.PERIOD_END));
				frame.showFrame();
			} else if (param == MModel.Param.TRACK_DATA_TRACKS) {
				List<VehicleTrack> tracks = (List<VehicleTrack>) params.get(MModel.Param.TRACK_DATA_TRACKS);
				// Only frames whose vehicle appears in the new tracks are refreshed; any other
				// frame keeps its current rows.
				for (Map.Entry<Long, SpeedLimitFrame> entry : frameMap.entrySet()) {
					for (VehicleTrack track : tracks) {
						if (track.getVehicle().getID() == entry.getKey()) {
							List<VehicleSpeedLimit> data = track.getSpeedLimits(); 
							log.info("UDPATE VIEW data=" + data + " veh=" + track.getVehicle());
							entry.getValue().setData(data, (Date) model.getParam(MModel.Param.PERIOD_START), (Date) model.getParam(MModel.Param.PERIOD_END));
						}
					}
				}
			}
		}
	}
}
