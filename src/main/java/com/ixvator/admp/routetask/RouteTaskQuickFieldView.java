/*
 * Map painter that lets the user draw a field outline, active only while the model's display mode
 * is TRACKS and quick field painting is on. init and destroy register and unregister it as a model
 * listener. paramsUpdated turns painting on or off when either parameter changes. fieldChanged
 * publishes the drawn area to the model and copies the outline into the field being edited, if one
 * is set.
 */
package com.ixvator.admp.routetask;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

import com.ixvator.admp.routetask.RouteTaskModel.DisplayMode;
import com.ixvator.admp.routetask.RouteTaskModel.Param;

/**
 * View that lets the user quickly paint a field on the map in tracks display mode.
 */
public class RouteTaskQuickFieldView extends RouteTaskMapFieldPainter
        implements RouteTaskMView, RouteTaskModelListener, RouteTaskFieldChangeListener {

    private RouteTaskModel model;

    private RouteTaskAgroField editingField;


    public RouteTaskQuickFieldView() {
        super(Color.cyan,
                new Color(160, 20, 20, 200),
                new Color(110, 0, 0),
                new Font(Font.DIALOG, Font.BOLD, 28));
        // Registers itself as the painter's change listener, so drawing reaches fieldChanged.
        setListener(this);
    }

    @Override
    public void destroy(JXMapViewer map, RouteTaskModel model) {
        super.destroy(map);
        model.removeModelListener(this);
        this.model = null;
    }

    @Override
    public void init(JXMapViewer map, RouteTaskModel model) {
        super.init(map);
        this.model = model;
        model.addModelListener(this);
    }

    @Override
    public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
        boolean displayModeChanged = false;
        boolean quickEditMode = false;
        for (Param p : updatedParams) {
            if (p == Param.DISPLAY_MODE) {
                displayModeChanged = true;
            }
            else if (p == Param.QUICK_FIELD_PAINTING) {
                quickEditMode = true;
            }
        }

        // Both values are re-read from the model rather than from params, so a change to either
        // one re-evaluates both. reset runs in both branches, so any switch drops a half-drawn
        // outline.
        if (displayModeChanged || quickEditMode) {
            DisplayMode mode = (DisplayMode) model.getParam(Param.DISPLAY_MODE);
            Boolean enabled = (Boolean) model.getParam(Param.QUICK_FIELD_PAINTING);
            // A null QUICK_FIELD_PAINTING value counts as off.
            if (mode == DisplayMode.TRACKS && (enabled != null && enabled)) {
                reset();
                setEnabled(true);
            }
            else {
                reset();
                setEnabled(false);
            }
        }
    }


    @Override
    public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing) {
        // The painter's area is scaled by 100 before publishing; an area of 0.25 reaches the model
        // as 25.0. The same value goes into editingField, which is also marked dirty so it is
        // saved.
        model.setParam(Param.QUICK_FIELD_AREA_VALUE, getArea() * 100.0);
        if (editingField != null) {
            editingField.setDirty(true);
            editingField.setPoints(fieldData);
            editingField.setArea(getArea() * 100.0);
        }
    }

}
