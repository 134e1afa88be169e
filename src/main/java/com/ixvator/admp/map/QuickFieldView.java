/*
 * A map painter for drawing a field outline by hand. It is active only while the model's display
 * mode is TRACKS and its QUICK_FIELD_PAINTING flag is true. Every change to the drawn shape
 * publishes the painter's area, scaled by 100, to the model as QUICK_FIELD_AREA_VALUE. init must
 * run before any events arrive, because both listener methods use the stored model.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class QuickFieldView extends MapFieldPainter implements MView, MModelListener, FieldChangeListener {
    
    private MModel model;
    
    private AgroField editingField;
    
    public QuickFieldView() {
        super(Color.cyan, new Color(160, 20, 20, 200), new Color(110, 0, 0), new Font("Dialog", Font.BOLD, 28));
        // Registers itself as the painter's change listener, so edits to the shape come back to
        // fieldChanged.
        setListener(this);
    }
    
    
    
    
    @Override
    public void destroy(JXMapViewer map, MModel model) {
        // Unregisters from the model passed in, not the stored one, and then clears the stored
        // reference.
        super.destroy(map);
        model.removeMModelListener(this);
        this.model = null;
    }
    
    @Override
    public void init(JXMapViewer map, MModel model) {
        super.init(map);
        this.model = model;
        model.addMModelListener(this);
    }
    
    
    
    /**
     * Ignores updates unless DISPLAY_MODE or QUICK_FIELD_PAINTING is among the changed params.
     */
    public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
        boolean displayModeChanged = false;
        boolean quickEditMode = false;
        
        for(MModel.Param param : updatedParams) {
            if(param == MModel.Param.DISPLAY_MODE) {
                displayModeChanged = true;
                
            } else if(param == MModel.Param.QUICK_FIELD_PAINTING) {
                quickEditMode = true;
            }
        }
        
        if(displayModeChanged || quickEditMode) {
            // Reads both values from the model rather than from params, so both are current even
            // when only one of them changed.
            MModel.DisplayMode mode = (MModel.DisplayMode)model.getParam(MModel.Param.DISPLAY_MODE);
            Boolean enabled = (Boolean)model.getParam(MModel.Param.QUICK_FIELD_PAINTING);
            
            // A null flag counts as off. reset runs in both branches, so any shape that is half
            // drawn is discarded on every switch.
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
        // This runs on every shape change, whatever isDrawing and lastpointPressed say.
        model.setParam(MModel.Param.QUICK_FIELD_AREA_VALUE, getArea() * 100.0);
        
        // The points and area are copied only while editingField is non-null.
        if(editingField != null) {
            editingField.setDirty(true);
            editingField.setPoints(fieldData);
            editingField.setArea(getArea() * 100.0);
        }
    }
}
