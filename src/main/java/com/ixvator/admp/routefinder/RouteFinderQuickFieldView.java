/*
 * A map painter that lets the user draw a field outline while the model shows tracks and quick
 * field painting is on. It listens to the model to enable or disable drawing when either parameter
 * changes. It also listens to its own edits: each edit publishes the area to the model and, when a
 * field is being edited, copies the points and area into it. init must come before use; destroy
 * detaches it and clears the model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.routefinder.RouteFinderModel.DisplayMode;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class RouteFinderQuickFieldView extends RouteFinderMapFieldPainter implements RouteFinderMView, RouteFinderModelListener,
        RouteFinderFieldChangeListener {

    private RouteFinderModel model;

    /**
     * Target of drawn points; while null, edits update only the model's area value.
     */
    private RouteFinderAgroField editingField;

    public RouteFinderQuickFieldView() {
        super(Color.cyan, new Color(160, 20, 20, 200), new Color(110, 0, 0), new Font("Dialog", Font.BOLD, 28));
        setListener(this);
    }

    @Override
    public void destroy(JXMapViewer map, RouteFinderModel model) {
        super.destroy(map);
        model.removeModelListener(this);
        this.model = null;
    }

    @Override
    public void init(JXMapViewer map, RouteFinderModel model) {
        super.init(map);
        this.model = model;
        model.addModelListener(this);
    }

    /**
     * Acts only when DISPLAY_MODE or QUICK_FIELD_PAINTING is among the updated params. It then
     * reads both current values, so switching painting on while in another mode still leaves
     * drawing disabled. The drawing is reset in both branches.
     */
    @Override
    public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
        boolean displayModeChanged = false;
        boolean quickEditMode = false;
        for (Param p : updatedParams) {
            if (p == Param.DISPLAY_MODE) {
                displayModeChanged = true;
            } else if (p == Param.QUICK_FIELD_PAINTING) {
                quickEditMode = true;
            }
        }
        if (displayModeChanged || quickEditMode) {
            RouteFinderModel.DisplayMode mode = (RouteFinderModel.DisplayMode) model.getParam(Param.DISPLAY_MODE);
            // A null value counts as off.
            Boolean enabled = (Boolean) model.getParam(Param.QUICK_FIELD_PAINTING);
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
    public void fieldChanged(List<GeoPosition> fieldData, boolean drawingDone) {
        // The painter's area is multiplied by 100 before it is stored, and the same scaled value
        // goes to the model and to the field.
        model.setParam(Param.QUICK_FIELD_AREA_VALUE, getArea() * 100.0);
        if (editingField != null) {
            editingField.setDirty(true);
            editingField.setPoints(fieldData);
            editingField.setArea(getArea() * 100.0);
        }
    }

}
