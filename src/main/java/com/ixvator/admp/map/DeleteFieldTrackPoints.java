/*
 * Lets the user draw a polygon over vehicle tracks on the map and delete the track points inside
 * it. It turns on only while the model's display mode is TRACKS and the DELETE_FIELD_TRACK_POINTS
 * flag is true, and it caches tracks and activities as the model reports them. When the last
 * polygon point is pressed, the polygon is stored and a popup opens at the pointer. Confirming
 * starts a DeletePointsByPolygonThread with the polygon, tracks, model and activities, while No or
 * Cancel only clear the flag. init must run before drawing, since it sets the map, model and popup
 * that fieldChanged and the menu actions use.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleTrack;

import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class DeleteFieldTrackPoints extends MapFieldPainter implements MView, MModelListener, FieldChangeListener {

	private MModel                            model;
	/**
	 * One instance for the painter's lifetime; fieldChanged replaces its points, and the delete
	 * thread is given this same object.
	 */
	private AgroField                         editingField       = new AgroField();
	private JPopupMenu                        popup;
	private JXMapViewer                       map;	
	/**
	 * Stays null until the model reports tracks; confirming deletion does nothing while it is
	 * null.
	 */
	private List<VehicleTrack>                tracks             = null;
	private Map<Vehicle, List<VehicleActivity>> activities;
	/**
	 * Remembers the last thread so a second confirm while it is alive starts nothing.
	 */
	private DeletePointsByPolygonThread       deleteThread;

	public DeleteFieldTrackPoints() {
		super(Color.cyan, new Color(255, 0, 0, 100), new Color(255, 0, 0), new Font(Font.DIALOG, Font.BOLD, 28));
		// Routes this painter's drawing events to fieldChanged below.
		setListener(this);
	}

	/**
	 * Removes the listener from the model passed in, which should be the one given to init.
	 */
	public void destroy(JXMapViewer map, MModel model) {
		super.destroy(map);
		model.removeMModelListener(this);
		this.model = null;
		this.map = null;
		this.popup = null;
	}

	public void init(JXMapViewer map, MModel model) {
		super.init(map);
		this.map = map;
		this.model = model;
		this.popup = initPopup();
		model.addMModelListener(this);
	}

	/**
	 * Tracks and activities are cached whenever they appear; the enabled state is re-checked only
	 * when the mode or the flag changed. Both are read from the model, since only one may be in
	 * updatedParams. For example, TRACKS with the flag true enables drawing, and a false or null
	 * flag disables it, with reset called first either way.
	 */
	public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
		boolean displayModeChanged = false;
		boolean quickEditMode = false;

		for(MModel.Param param : updatedParams) {
			if(param == MModel.Param.DISPLAY_MODE) {
				displayModeChanged = true;
			} else if(param == MModel.Param.DELETE_FIELD_TRACK_POINTS) {
				quickEditMode = true;
			} else if(param == MModel.Param.TRACK_DATA_TRACKS) {
				this.tracks = (List<VehicleTrack>) params.get(MModel.Param.TRACK_DATA_TRACKS);
			} else if(param == MModel.Param.TRACK_DATA_ACTIVITIES) {
				this.activities = (Map<Vehicle, List<VehicleActivity>>) model.getParam(MModel.Param.TRACK_DATA_ACTIVITIES);
			}
		}
		if(displayModeChanged || quickEditMode) {
			MModel.DisplayMode mode = (MModel.DisplayMode)model.getParam(MModel.Param.DISPLAY_MODE);
			Boolean enabled = (Boolean) model.getParam(MModel.Param.DELETE_FIELD_TRACK_POINTS);
			if(mode == MModel.DisplayMode.TRACKS && enabled != null && enabled) {
				reset();
				setEnabled(true);
			} else {
				reset();
				setEnabled(false);
			}
		}
	}	

	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing, boolean lastpointPressed) {

		// Intermediate drawing updates are ignored; only the finishing press stores the polygon
		// and opens the menu.
		if (lastpointPressed) {
			editingField.setPoints(fieldData);
			// The pointer is read in screen coordinates and converted to map coordinates, so it
			// is known even when it is outside the map.
			Point p = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(p, map);
			popup.show(map, p.x, p.y);
			popup.setVisible(true);
		}
	}

	private JPopupMenu initPopup() {
		final JPopupMenu popup = new JPopupMenu();

		JMenuItem deletePoints = new JMenuItem("Удаление точек");
		deletePoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popup.setVisible(false);
				int result = JOptionPane.showConfirmDialog(map, "Удалить точки?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// OK_OPTION and YES_OPTION share the value 0. Closing the dialog returns neither
				// it nor NO_OPTION, so the flag stays set and drawing stays on.
				if (result == JOptionPane.OK_OPTION && tracks != null) {
					// The flag is cleared before the thread starts, whether or not a new thread is
					// started.
					model.setParam(MModel.Param.DELETE_FIELD_TRACK_POINTS, false);
					if(deleteThread == null || !deleteThread.isAlive()) {
						deleteThread = new DeletePointsByPolygonThread(DeleteFieldTrackPoints.this, editingField, tracks, model, activities);
						deleteThread.start();
					}
				} else if(result == JOptionPane.NO_OPTION){
					model.setParam(MModel.Param.DELETE_FIELD_TRACK_POINTS, false);
				}
			}
		});
		popup.add(deletePoints);

		// Cancel ends the mode without deleting anything.
		JMenuItem cancel = new JMenuItem("Отмена");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popup.setVisible(false);
				model.setParam(MModel.Param.DELETE_FIELD_TRACK_POINTS, false);
			}
		});
		popup.add(cancel);

		return popup;
	}
}
