/*
 * Map painter that lets the user draw a quick field on the map and reports the field's area to the
 * RouteForecastModel. init() binds it to the map and registers it as a model listener, and
 * destroy() undoes both. The painter reports edits back to this object through fieldChanged().
 * Painting is switched on only while the display mode is TRACKS and QUICK_FIELD_PAINTING is true.
 */
package com.ixvator.admp.routeforecast;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

import com.ixvator.admp.routeforecast.RouteForecastModel.DisplayMode;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;

public class RouteForecastQuickFieldView 
extends RouteForecastMapFieldPainter 
implements RouteForecastMView, RouteForecastModelListener, RouteForecastFieldChangeListener {

	private RouteForecastModel model;
	private RouteForecastAgroField editingField;
	
	public  RouteForecastQuickFieldView() {
		super(Color.cyan, new Color(160, 20, 20, 200), new Color(110, 0, 0), new Font("Dialog", Font.BOLD, 28));
		// Registers this view as the painter's own field-change listener, so edits reach
		// fieldChanged().
		setListener(this);
	}

	@Override
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		super.destroy(map);
		model.removeModelListener(this);
		this.model = null;
	}	

	@Override
	public void init(JXMapViewer map, RouteForecastModel model) {
		super.init(map);
		this.model = model;
		model.addModelListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		// Only changes to the display mode or the quick-painting flag trigger a check, and both
		// values are then read back from the model.
		boolean displayModeChanged = false;
		boolean quickEditMode = false;
		for(Param param : updatedParams) {
			if (param == Param.DISPLAY_MODE) {
				displayModeChanged = true;
			} else
			if (param == Param.QUICK_FIELD_PAINTING) {
				quickEditMode = true;
			} 
		}
		
		if (displayModeChanged || quickEditMode) { 
			DisplayMode mode = (DisplayMode) model.getParam(Param.DISPLAY_MODE);
			Boolean enabled = (Boolean) model.getParam(Param.QUICK_FIELD_PAINTING);
			// A null flag counts as disabled; reset() runs in both branches before the painter is
			// enabled or disabled.
			if (mode == DisplayMode.TRACKS && enabled != null && enabled) { 
				reset();
				setEnabled(true);
			} else {
				reset();
				setEnabled(false);
			}
		}
	}	
	
	@Override
	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing) {
		// The area is multiplied by 100 for both the model and the field, so 0.35 becomes 35.0;
		// model must have been set by init() before this is called.
		model.setParam(Param.QUICK_FIELD_AREA_VALUE, getArea()*100.0);
		if (editingField != null) {
			editingField.setDirty(true);
			editingField.setPoints(fieldData);
			editingField.setArea(getArea()*100);	
		}
	}
}
