/*
 * Lets the user draw or edit a polygon on the map for one of three model params: an agro field, a
 * POI polygon or a speed polygon. init registers it as a model listener and destroy removes it.
 * paramsUpdated loads the chosen object's points into the inherited painter, opens an
 * always-on-top EditFieldDialog and installs a FieldChangedListener that writes points back to
 * that object. Drawing reaches fieldChanged, which keeps editingField current. Сохранить passes
 * those points to the listener and clears the param in the model, and a null param in
 * paramsUpdated ends the edit through cancellEditingOperation.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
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

public class RouteForecastFieldPainterView extends RouteForecastMapFieldPainter 
		implements RouteForecastMView, RouteForecastModelListener, RouteForecastFieldChangeListener{
	private static final Log log = LogFactory.getLog(RouteForecastFieldPainterView.class);
	
	private RouteForecastModel model;
	private List<GeoPosition> editingField;
	private boolean enabled;
	private FieldChangedListener listener;
	private EditFieldDialog editingDialog;
	private Param editingObjectModelProperty;
	private JXMapViewer map;
	/**
	 * Once an update contains EDIT_POLYGON_SPEED, this stays true. From then on, cancelPOIEditing
	 * clears EDIT_POLYGON_SPEED instead of EDIT_POLYGON_POI.
	 */
	private boolean polygonPOIEditingSpeed = false;

	/**
	 * Per-edit callback that writes saved points, and an area for agro fields, back to the object
	 * being edited; each branch of paramsUpdated replaces it and cancellEditingOperation clears
	 * it.
	 */
	private interface FieldChangedListener {
		void fieldChanged(List<GeoPosition> fieldData, double square);
	}

	public RouteForecastFieldPainterView() {
		super(Color.ORANGE.darker(), new Color(255, 200, 0, 100), new Color(255, 200, 0), new Font("Dialog", Font.BOLD, 24));
		// Registers this view as the painter's own change listener, so fieldChanged follows the
		// drawing.
		setListener(this);
	}

	@Override
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		// Ends any edit while map and model are still set, then unhooks from the model.
		cancellEditingOperation();
		super.destroy(map);
		this.map = null;
		model.removeModelListener(this);
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteForecastModel model) {
		super.init(map);
		this.map = map;
		this.model = model;
		model.addModelListener(this);
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		boolean agroFieldEditing = false;
		boolean polygonPOIEditing = false;
		boolean polygonSpeedEditing = false;
		// When one update carries several of these params, the agro field wins over the POI
		// polygon, which wins over the speed polygon.
		for(Param p : updatedParams) {
			if(p == Param.EDITING_AGRO_FIELD) {
				agroFieldEditing = true;
			} else if(p == Param.EDIT_POLYGON_POI){
				polygonPOIEditing = true;
			} else if(p == Param.EDIT_POLYGON_SPEED){
				polygonPOIEditingSpeed = polygonSpeedEditing = true;
			}
		}
		if(agroFieldEditing) {
			final RouteForecastAgroField agroField = (RouteForecastAgroField) model.getParam(Param.EDITING_AGRO_FIELD);
			if(agroField != null) {
				// Switching objects in the middle of an edit first clears the POI or speed param
				// in the model.
				if(editingField != null) {
					cancelPOIEditing();
				}
				editingField = agroField.getPoints();
				// Only the agro field branch sets the inherited areaPainted flag; the other
				// branches leave it as it is.
				areaPainted = true;
				editingObjectModelProperty = Param.EDITING_AGRO_FIELD;
				listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double square) {
						agroField.setDirty(true);
						agroField.setPoints(fieldData);
						agroField.setArea(square);
					}
				};
				// No points, or fewer than three, count as a new shape and get the "draw" wording
				// instead of "edit".
				editingDialog = getDialog(agroField.getPoints() == null || agroField.getPoints().size() <= 2, true);
				editingDialog.setVisible(true);
				setEnabled(true);
				// With three or more points the shape is loaded into the painter and the map is
				// fitted to it; otherwise the painter is reset.
				if(agroField.getPoints() != null && agroField.getPoints().size() > 2) {
					setEditingField(agroField.getPoints());
					GeoLib.moveMapToFitPointsRouteForecast(agroField.getPoints(), model, false);
				} else {
					reset();
				}
			} else if(editingObjectModelProperty == Param.EDITING_AGRO_FIELD) {
				cancellEditingOperation();
			}
		} else if(polygonPOIEditing) {
			final RouteForecastPolygonPOI polygonPOI = (RouteForecastPolygonPOI) model.getParam(Param.EDIT_POLYGON_POI);
			if(polygonPOI != null) {
				if(editingField != null) {
					cancelAgroFieldEditing();
				}
				editingField = polygonPOI.getPoints();
				editingObjectModelProperty = Param.EDIT_POLYGON_POI;
				listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double square) {
						polygonPOI.setPoints(fieldData);
					}
				};
				editingDialog = getDialog(polygonPOI.getPoints() == null || polygonPOI.getPoints().size() <= 2, false);
				editingDialog.setVisible(true);
				setEnabled(true);
				if(polygonPOI.getPoints() != null && polygonPOI.getPoints().size() > 2) {
					setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteForecast(polygonPOI.getPoints(), model, false);
				} else {
					reset();
				}
			} else {
				cancellEditingOperation();
			}
		} else if(polygonSpeedEditing) {
			final RouteForecastPolygonPOI polygonPOI = (RouteForecastPolygonPOI) model.getParam(Param.EDIT_POLYGON_SPEED);
			if(polygonPOI != null) {
				if(editingField != null) {
					cancelAgroFieldEditing();
				}
				editingField = polygonPOI.getPoints();
				editingObjectModelProperty = Param.EDIT_POLYGON_SPEED;
				listener = new FieldChangedListener() {
					@Override
					public void fieldChanged(List<GeoPosition> fieldData, double square) {
						polygonPOI.setPoints(fieldData);
					}
				};
				editingDialog = getDialog(polygonPOI.getPoints() == null || polygonPOI.getPoints().size() <= 2, false);
				editingDialog.setVisible(true);
				setEnabled(true);
				if(polygonPOI.getPoints() != null && polygonPOI.getPoints().size() > 2) {
					setEditingField(polygonPOI.getPoints());
					GeoLib.moveMapToFitPointsRouteForecast(polygonPOI.getPoints(), model, false);
				} else {
					reset();
				}
			} else {
				cancellEditingOperation();
			}
		}
	}

	/**
	 * Closes the dialog if it is showing, drops the points and callback, then resets and disables
	 * the painter.
	 */
	private void cancellEditingOperation() {
		log.info("cancell editing operation");
		areaPainted = false;
		if(editingDialog != null && editingDialog.isShowing()) {
			editingDialog.dispose();
		}
		editingDialog = null;
		editingField = null;
		listener = null;
		reset();
		setEnabled(false);
	}

	private EditFieldDialog getDialog(boolean isNew, boolean isAgroField) {
		// isNew picks "draw" or "edit" wording, and isAgroField picks "field" or "geo zone".
		final String label = "<html>" + (isNew ? "Нарисуйте " : "Отредактируйте ") + (isAgroField ? "поле " : "гео зону ") + "с помощью<br>мышки и нажмите кнопку \"Сохранить\"</html>";
		return new EditFieldDialog(map, label);
	}
	
	private class EditFieldDialog extends JDialog {
		public EditFieldDialog(Component parent, final String label) {
			super(SwingUtilities.windowForComponent(parent));
			JButton ok = new JButton("Сохранить");
			ok.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(listener != null) {
						// The painter's area times 100 is passed as square; only the agro field
						// callback stores it.
						listener.fieldChanged(editingField, getArea()*100);
					}
					if(editingObjectModelProperty != null) {
						// Clearing the param marks the edit finished in the model; when
						// paramsUpdated sees it null, it runs cancellEditingOperation.
						model.setParam(editingObjectModelProperty, null);
					}
				}
			});
			getContentPane().add(new JLabel(label), BorderLayout.NORTH);
			getContentPane().add(ok, BorderLayout.SOUTH);
			pack();
			setLocationRelativeTo(parent);
			// Moves the dialog right by half the map width from its centred position.
			setLocation((int)(getLocation().getX() + parent.getWidth()/2), (int)getLocation().getY());
			setAlwaysOnTop(true);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window clears the param as Сохранить does, but without writing
					// the points back.
					if(editingDialog != null) {
						if(editingObjectModelProperty != null) {
							model.setParam(editingObjectModelProperty, null);
						}
					}
				}
			});
		}
	}

	private void cancelPOIEditing(){
		areaPainted = false;
		if (polygonPOIEditingSpeed) {
			model.setParam(Param.EDIT_POLYGON_SPEED, null);
		}else{
			model.setParam(Param.EDIT_POLYGON_POI, null);
		}
	}

	private void cancelAgroFieldEditing(){
		areaPainted = false;
		model.setParam(Param.EDITING_AGRO_FIELD, null);
	}

	@Override
	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing) {
		// The boolean flag is ignored; only the latest points are kept for Сохранить to send.
		editingField = fieldData;
	}
}
