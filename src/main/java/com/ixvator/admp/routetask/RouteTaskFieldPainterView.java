/*
 * Runs a polygon-editing session on the map for one of three model params: the agro field, the
 * polygon POI or the speed polygon. When paramsUpdated sees a non-null object for one of them, it
 * takes the object's points into editingField, installs a FieldChangedListener that writes results
 * back to that object, shows a floating dialog and enables the painter. Edits on the map arrive
 * through fieldChanged, which replaces editingField. The dialog's save button passes editingField
 * and a scaled area to the listener, then sets the param to null in the model, and a paramsUpdated
 * call carrying a null value ends the session through cancellEditingOperation. init must run
 * before any update, since it stores the map and model that the rest dereferences.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.routetask.RouteTaskModel.Param;
import com.ixvator.admp.util.GeoLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteTaskFieldPainterView extends RouteTaskMapFieldPainter
		implements RouteTaskMView, RouteTaskModelListener, RouteTaskFieldChangeListener {

	private static final Log log = LogFactory.getLog(RouteTaskFieldPainterView.class);

	/**
	 * Set by init and cleared by destroy; paramsUpdated and the dialog callbacks dereference it,
	 * so they must only run between the two calls.
	 */
	private RouteTaskModel model;
	/**
	 * Points of the polygon being edited, replaced on each map edit and handed to the listener on
	 * save; paramsUpdated treats non-null as an open session that must be cancelled first.
	 */
	private List<GeoPosition> editingField;
	private boolean enabled;

	/**
	 * Rebuilt for each session so that it captures the edited object; null after cancellation, so
	 * a save then writes nothing back.
	 */
	private FieldChangedListener listener;
	private EditFieldDialog editingDialog;
	/**
	 * Which model param the open session edits; save and window close set this param to null, and
	 * the cancel helpers check it to decide what to clear.
	 */
	private Param editingObjectModelProperty;

	private JXMapViewer map;
	/**
	 * Set when the current update includes EDIT_POLYGON_SPEED. It selects the speed polygon
	 * branch.
	 */
	private boolean polygonPOIEditingSpeed = false;

	public RouteTaskFieldPainterView() {
		// Passes three colours, one translucent with alpha 100 of 255, and a bold 24-point font to
		// the painter superclass.
		super(Color.ORANGE.darker(), new Color(255, 200, 0, 100), new Color(255, 200, 0),
				new Font("Dialog", Font.BOLD, 24));
		// Routes the painter's own edit notifications into fieldChanged, which keeps editingField
		// current.
		setListener(this);
	}

	@Override
	public void destroy(JXMapViewer map, RouteTaskModel model) {
		super.destroy(map);
		this.map = null;
		// Uses the model passed in, not the stored one, so the caller must pass the same model
		// given to init or this view stays registered.
		model.removeModelListener(this);
		if (editingDialog != null) {
			editingDialog.dispose();
			editingDialog = null;
		}
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteTaskModel model) {
		super.init(map);
		this.map = map;
		this.model = model;
		model.addModelListener(this);
	}

	private interface FieldChangedListener {
		void fieldChanged(List<GeoPosition> fieldData, double area);
	}

	/**
	 * When one call updates several params, the agro field takes priority over the polygon params.
	 * A non-null value starts editing; a null value ends it through cancellEditingOperation, a null
	 * agro field only while an agro field is edited.
	 */
	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		boolean agroFieldEditing = false;
		boolean polygonPOIEditing = false;
		// Cleared on every call so that the field reflects only the current update.
		polygonPOIEditingSpeed = false;

		for (final Param param : updatedParams) {
			if (param == RouteTaskModel.Param.EDITING_AGRO_FIELD) {
				agroFieldEditing = true;
			} else if (param == RouteTaskModel.Param.EDIT_POLYGON_POI) {
				polygonPOIEditing = true;
			} else if (param == RouteTaskModel.Param.EDIT_POLYGON_SPEED) {
				polygonPOIEditingSpeed = true;
			}
		}

		if (agroFieldEditing) {
			final RouteTaskAgroField agroField = (RouteTaskAgroField) model
					.getParam(RouteTaskModel.Param.EDITING_AGRO_FIELD);
			if (agroField != null) {

				// An open session is cancelled first; cancelPOIEditing clears only a POI or speed
				// param and leaves an agro-field session untouched.
				if (editingField != null) {
					cancelPOIEditing();
				}

				editingField = agroField.getPoints();
				// Only the agro-field branch turns area painting on; the polygon branches leave it
				// unchanged.
				areaPainted = true;
				editingObjectModelProperty = RouteTaskModel.Param.EDITING_AGRO_FIELD;
				listener = new FieldChangedListener() {

					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double area) {
						// Marks the field dirty and stores both points and area, whereas the
						// polygon listeners store points only.
						agroField.setDirty(true);
						agroField.setPoints(fieldData);
						agroField.setArea(area);

					}
				};

				// The dialog wording depends on whether a polygon exists: two points give the draw
				// prompt, three or more the edit prompt.
				editingDialog = getDialog(agroField.getPoints() == null || agroField.getPoints().size() <= 2, true);
				editingDialog.setVisible(true);
				setEnabled(true);

				// Three points are the fewest that form a polygon, so only then is the existing
				// outline loaded and the map fitted to it; otherwise the painter is reset.
				if (agroField.getPoints() != null && agroField.getPoints().size() > 2) {
					setEditingField(agroField.getPoints());
					GeoLib.moveMapToFitPointsRouteTask(agroField.getPoints(), model, false);
				} else {
					reset();
				}
			} else if (editingObjectModelProperty == RouteTaskModel.Param.EDITING_AGRO_FIELD) {
				cancellEditingOperation();
			}
		} else if (polygonPOIEditing) {
			final RouteTaskPolygonPOI polygonPOI = (RouteTaskPolygonPOI) model
					.getParam(RouteTaskModel.Param.EDIT_POLYGON_POI);
			if (polygonPOI != null) {

				if (editingField != null) {
					cancelAgroFieldEditing();
				}

				editingField = polygonPOI.getPoints();
				editingObjectModelProperty = RouteTaskModel.Param.EDIT_POLYGON_POI;
				listener = new FieldChangedListener() {

					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double area) {
						polygonPOI.setPoints(fieldData);
					}
				};

				editingDialog = getDialog(polygonPOI.getPoints() == null || polygonPOI.getPoints().size() <= 2, false);
				editingDialog.setVisible(true);
				setEnabled(true);

				if (polygonPOI.getPoints() != null && polygonPOI.getPoints().size() > 2) {
					setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteTask(polygonPOI.getPoints(), model, false);
				} else {
					reset();
				}
			} else {
				cancellEditingOperation();
			}
		} else if (polygonPOIEditingSpeed) {
			final RouteTaskPolygonPOI polygonPOI = (RouteTaskPolygonPOI) model
					.getParam(RouteTaskModel.Param.EDIT_POLYGON_SPEED);
			if (polygonPOI != null) {

				if (editingField != null) {
					cancelAgroFieldEditing();
				}

				editingField = polygonPOI.getPoints();
				editingObjectModelProperty = RouteTaskModel.Param.EDIT_POLYGON_SPEED;
				listener = new FieldChangedListener() {

					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double area) {
						polygonPOI.setPoints(fieldData);
					}
				};

				editingDialog = getDialog(polygonPOI.getPoints() == null || polygonPOI.getPoints().size() <= 2, false);
				editingDialog.setVisible(true);
				setEnabled(true);

				if (polygonPOI.getPoints() != null && polygonPOI.getPoints().size() > 2) {
					setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteTask(polygonPOI.getPoints(), model, false);
				} else {
					reset();
				}
			} else {
				cancellEditingOperation();
			}
		}
	}

	private void cancellEditingOperation() {
		log.info("cancell editing operation");
		areaPainted = false;
		// Disposed only when showing, yet the reference is dropped either way so the next session
		// builds a fresh dialog.
		if (editingDialog != null && editingDialog.isShowing()) {
			editingDialog.dispose();
		}
		editingDialog = null;
		editingField = null;
		listener = null;
		reset();
		setEnabled(false);
	}

	private class EditFieldDialog extends JDialog {

		public EditFieldDialog(Component parent, String label) {
			super(SwingUtilities.windowForComponent(parent));
			JButton ok = new JButton("Сохранить");
			ok.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (listener != null) {
						// Hands over the latest points and the painter's area multiplied by 100;
						// the agro-field listener stores that value as the field's area.
						listener.fieldChanged(editingField, getArea() * 100);
					}
					if (editingObjectModelProperty != null) {
						// Clearing the param is what ends the session, once the matching null
						// update arrives.
						model.setParam(editingObjectModelProperty, null);
					}
				}
			});

			getContentPane().add(new JLabel(label), BorderLayout.NORTH);
			getContentPane().add(ok, BorderLayout.SOUTH);
			pack();
			setLocationRelativeTo(parent);
			// Shifts the centred dialog right by half the parent's width, for example 500 pixels
			// for a 1000-pixel map.
			setLocation((int) (getLocation().getX() + parent.getWidth() / 2), (int) getLocation().getY());
			setAlwaysOnTop(true);

			addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window clears the param without calling the listener, so it
					// discards the edit instead of saving it.
					if (editingDialog != null && editingObjectModelProperty != null) {
						model.setParam(editingObjectModelProperty, null);
					}
				}

			});
		}
	}

	private EditFieldDialog getDialog(boolean isNew, boolean isAgroField) {

		String label = new StringBuilder().append("<html>").append(isNew ? "Нарисуйте " : "Отредактируйте ")
				.append(isAgroField ? "поле " : "гео зону ").append("с помощью<br>мышки и нажмите кнопку \"Сохранить\"</html>").toString();
		// The map is the parent, so this needs init to have run.
		return new EditFieldDialog(map, label);
	}

	private void cancelPOIEditing() {
		areaPainted = false;
		if (editingObjectModelProperty == RouteTaskModel.Param.EDIT_POLYGON_SPEED
				|| editingObjectModelProperty == RouteTaskModel.Param.EDIT_POLYGON_POI) {
			model.setParam(editingObjectModelProperty, null);
		}

	}

	private void cancelAgroFieldEditing() {
		areaPainted = false;
		if (editingObjectModelProperty == RouteTaskModel.Param.EDITING_AGRO_FIELD) {
			model.setParam(RouteTaskModel.Param.EDITING_AGRO_FIELD, null);
		}
	}

	/**
	 * Ignores isDrawing and keeps every intermediate state, so a save sends whatever was drawn
	 * last.
	 */
	@Override
	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing) {
		editingField = fieldData;

	}

}
