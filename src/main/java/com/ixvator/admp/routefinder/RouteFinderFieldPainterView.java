/*
 * Lets the user draw or edit a polygon on the map for one of three model params: an agro field, a
 * polygon POI or a speed polygon. As a model listener, paramsUpdated loads the new object's
 * points, builds a per-edit FieldChangedListener that writes back into that object, opens a
 * floating dialog with a save button and enables the painter. The painter reports each drawing
 * change through fieldChanged, which keeps editingField current. Saving hands that list to the
 * per-edit listener and then clears the model param, and a null param seen by paramsUpdated
 * cancels the edit. init must run before any edit, because paramsUpdated reads the model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.routefinder.RouteFinderModel.Param;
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

public class RouteFinderFieldPainterView extends RouteFinderMapFieldPainter implements
		RouteFinderMView, RouteFinderModelListener,
		RouteFinderFieldChangeListener {

	private static final Log log = LogFactory
			.getLog(RouteFinderFieldPainterView.class);

	/**
	 * Set by init and cleared by destroy; paramsUpdated reads the edited objects from it and the
	 * dialog clears params through it.
	 */
	private RouteFinderModel model;

	/**
	 * Points of the polygon being edited; it starts as the object's points and is replaced on each
	 * painter change, and Save passes it to listener.
	 */
	private java.util.List<GeoPosition> editingField;

	private boolean enabled;

	/**
	 * Built for each edit in paramsUpdated, capturing the edited object; it is null after
	 * cancellEditingOperation.
	 */
	private FieldChangedListener listener;
	private EditFieldDialog editingDialog;
	/**
	 * The param of the running edit; Save and closing the dialog set this param to null in the
	 * model.
	 */
	private RouteFinderModel.Param editingObjectModelProperty;
	private JXMapViewer map;

	/**
	 * setListener(this) routes the painter's drawing changes to fieldChanged at the end of this
	 * class.
	 */
	public RouteFinderFieldPainterView() {
		super(Color.ORANGE.darker(), new Color(255, 200, 0, 100), new Color(
				255, 200, 0), new Font("Dialog", Font.BOLD, 24));
		this.setListener(this);
	}

	public void destroy(JXMapViewer map, RouteFinderModel model) {
		// Cancelling first disposes the dialog and sets mouseFree back to true before the painter
		// is detached and the model listener removed.
		this.cancellEditingOperation();
		super.destroy(map);
		this.map = null;
		model.removeModelListener(this);
		this.model = null;
	}

	public void init(JXMapViewer map, RouteFinderModel model) {
		super.init(map);
		this.map = map;
		this.model = model;
		model.addModelListener(this);
	}

	/**
	 * Only one kind of edit is handled per call, in the order agro field, polygon POI, speed
	 * polygon. A null value for the chosen param ends editing, a null agro field only while an
	 * agro field is edited.
	 */
	@Override
	public void paramsUpdated(Map<Param, Object> params,
			final Param... updatedParams) {
		// These flags only record which params arrived; the else-if chain below then handles just
		// one of them.
		boolean agroFieldEditing = false;
		boolean polygonPOIEditing = false;
		boolean polygonSpeedEditing = false;

		for (Param param : updatedParams) {
			if (param == Param.EDITING_AGRO_FIELD) {
				agroFieldEditing = true;
			} else if (param == Param.EDIT_POLYGON_POI) {
				polygonPOIEditing = true;
			} else if (param == Param.EDIT_POLYGON_SPEED) {
				polygonSpeedEditing = true;
			}
		}

		if (agroFieldEditing) {
			final RouteFinderAgroField agroField = (RouteFinderAgroField) this.model
					.getParam(RouteFinderModel.Param.EDITING_AGRO_FIELD);
			if (agroField != null) {
				// A non-null editingField means another edit is running, and cancelPOIEditing
				// clears the POI or speed param in the model.
				if (this.editingField != null) {
					this.cancelPOIEditing();
				}
				this.editingField = agroField.getPoints();
				// Only agro field edits switch area painting on; the polygon edits leave it as it
				// is.
				this.areaPainted = true;
				this.editingObjectModelProperty = Param.EDITING_AGRO_FIELD;
				// Save marks the field dirty and stores both its points and its area.
				this.listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(java.util.List<GeoPosition> fieldData,
							double area) {
						agroField.setDirty(true);
						agroField.setPoints(fieldData);
						agroField.setArea(area);
					}
				};

				// The dialog prompts for a new drawing when there are fewer than three points,
				// e.g. null or two points, and for editing when there are three or more.
				this.editingDialog = getDialog(agroField.getPoints() == null
						|| agroField.getPoints().size() <= 2, true);
				this.editingDialog.setVisible(true);

				this.setEnabled(true);
				// With three or more points the painter gets the existing polygon and the map
				// moves to fit it; otherwise the painter is reset.
				if (agroField.getPoints() != null
						&& agroField.getPoints().size() > 2) {
					this.setEditingField(agroField.getPoints());
					GeoLib.moveMapToFitPointsRouteFinder(agroField.getPoints(),
							this.model, false);
				} else {
					this.reset();
				}
			} else if (this.editingObjectModelProperty == Param.EDITING_AGRO_FIELD) {
				this.cancellEditingOperation();
			}
		} else if (polygonPOIEditing) {
			final RouteFinderPolygonPOI polygonPOI = (RouteFinderPolygonPOI) this.model
					.getParam(RouteFinderModel.Param.EDIT_POLYGON_POI);
			if (polygonPOI != null) {
				if (this.editingField != null) {
					this.cancelAgroFieldEditing();
				}
				this.editingField = polygonPOI.getPoints();
				this.editingObjectModelProperty = Param.EDIT_POLYGON_POI;
				this.polygonPOIEditingSpeed = false;
				this.listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(java.util.List<GeoPosition> fieldData,
							double area) {
						polygonPOI.setPoints(fieldData);

					}
				};
				this.editingDialog = getDialog(polygonPOI.getPoints() == null
						|| polygonPOI.getPoints().size() <= 2, false);
				this.editingDialog.setVisible(true);
				this.setEnabled(true);
				if (polygonPOI.getPoints() != null
						&& polygonPOI.getPoints().size() > 2) {
					this.setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteFinder(
							polygonPOI.getPoints(), this.model, false);
				} else {
					this.reset();
				}
			} else {
				// Unlike the agro case, a null POI cancels whatever edit is running.
				this.cancellEditingOperation();
			}
		} else if (polygonSpeedEditing) {
			final RouteFinderPolygonPOI polygonPOI = (RouteFinderPolygonPOI) this.model
					.getParam(RouteFinderModel.Param.EDIT_POLYGON_SPEED);
			if (polygonPOI != null) {
				if (this.editingField != null) {
					this.cancelAgroFieldEditing();
				}
				this.editingField = polygonPOI.getPoints();
				this.editingObjectModelProperty = Param.EDIT_POLYGON_SPEED;
				// Makes cancelPOIEditing clear EDIT_POLYGON_SPEED instead of EDIT_POLYGON_POI.
				this.polygonPOIEditingSpeed = true;
				this.listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(java.util.List<GeoPosition> fieldData,
							double area) {
						polygonPOI.setPoints(fieldData);

					}
				};
				this.editingDialog = getDialog(polygonPOI.getPoints() == null
						|| polygonPOI.getPoints().size() <= 2, false);
				this.editingDialog.setVisible(true);
				this.setEnabled(true);
				if (polygonPOI.getPoints() != null
						&& polygonPOI.getPoints().size() > 2) {
					this.setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteFinder(
							polygonPOI.getPoints(), this.model, false);
				} else {
					this.reset();
				}
			} else {
				this.cancellEditingOperation();
			}
		}
	}

	/**
	 * Tears down only local state and the dialog; no model param is changed here, and mouse
	 * handling in the panel is released.
	 */
	private void cancellEditingOperation() {
		log.info("cancell editing operation");
		this.areaPainted = false;
		if (this.editingDialog != null && this.editingDialog.isShowing()) {
			this.editingDialog.dispose();
		}
		this.editingDialog = null;
		this.editingField = null;
		this.listener = null;
		this.reset();
		this.setEnabled(false);
		RouteFinderPanel.mouseFree = true;
	}

	private EditFieldDialog getDialog(boolean isNew, boolean isAgroField) {
		// The label is HTML so that the br tag breaks it across two lines; its wording depends on
		// isNew and isAgroField.
		final String label = new StringBuilder().append("<html>")
				.append(isNew ? "Нарисуйте " : "Отредактируйте ")
				.append(isAgroField ? "поле " : "гео зону ").append("с помощью")
				.append("<br>")
				.append("мышки и нажмите кнопку \"Сохранить\"</html>")
				.toString();
		return new EditFieldDialog(map, label);
	}

	/**
	 * Clears the model param of the running polygon edit, chosen by polygonPOIEditingSpeed.
	 */
	private void cancelPOIEditing() {
		this.areaPainted = false;
		if (this.polygonPOIEditingSpeed) {
			this.model.setParam(Param.EDIT_POLYGON_SPEED, null);
		} else {
			this.model.setParam(Param.EDIT_POLYGON_POI, null);
		}
	}

	private void cancelAgroFieldEditing() {
		this.areaPainted = false;
		this.model.setParam(Param.EDITING_AGRO_FIELD, null);
	}

	/**
	 * Set when a speed polygon edit starts and cleared when a polygon POI edit starts. It decides
	 * which model param cancelPOIEditing clears.
	 */
	private boolean polygonPOIEditingSpeed = false;

	private class EditFieldDialog extends JDialog {
		public EditFieldDialog(Component parent, String label) {
			super(SwingUtilities.windowForComponent(parent));
			final JButton ok = new JButton("Сохранить");
			// Mouse handling in the panel stays blocked while the dialog is open. Save or the end
			// of editing sets it back.
			RouteFinderPanel.mouseFree = false;
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (listener != null) {
						// The area sent is the painter's area times 100, e.g. 0.25 becomes 25.
						listener.fieldChanged(
								RouteFinderFieldPainterView.this.editingField,
								getArea() * 100);
					}
					if (RouteFinderFieldPainterView.this.editingObjectModelProperty != null) {
						model.setParam(
								RouteFinderFieldPainterView.this.editingObjectModelProperty,
								null);
					}
					RouteFinderPanel.mouseFree = true;
				}
			});
			this.getContentPane().add(new JLabel(label), BorderLayout.NORTH);
			this.getContentPane().add(ok, BorderLayout.SOUTH);
			this.pack();
			this.setLocationRelativeTo(parent);
			// Moves the centred dialog right by half the parent's width and keeps its height
			// position.
			this.setLocation((int) (this.getLocation().getX() + parent
					.getWidth() / 2), (int) this.getLocation().getY());
			this.setAlwaysOnTop(true);
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window clears the param without calling listener, so no points
					// or area are saved.
					if (editingDialog != null && editingObjectModelProperty != null) {
						model.setParam(
								RouteFinderFieldPainterView.this.editingObjectModelProperty, null);
					}
				};
			});
		}
	}

	private interface FieldChangedListener {
		public void fieldChanged(java.util.List<GeoPosition> fieldData, double area);
	}

	@Override
	public void fieldChanged(java.util.List<GeoPosition> fieldData, boolean drawingDone) {
		this.editingField = fieldData;
	}
}
