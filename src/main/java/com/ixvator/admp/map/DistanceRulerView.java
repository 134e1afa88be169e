/*
 * Binds the distance ruler to the shared model: the model's ruler-painting flag switches mouse
 * editing on or off, and a ruler emptied of points switches that flag back off. init must run
 * first, since it supplies the map and model both callbacks use.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.data.AgroField;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class DistanceRulerView extends DistanceRulerPainter implements MView, MModelListener, DistanceRulerChangeListener{

    private MModel model;
    
    // Editable field
	private AgroField editingField;

    public DistanceRulerView() {
    	super(Color.magenta, Color.magenta, new Font("Dialog", Font.BOLD, 28));
    	// Listening to itself routes each ruler change to fieldChanged below.
    	this.setListener(this);
    }
    
    @Override
    public void destroy(JXMapViewer map, MModel model) {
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
	
	@Override
	public void paramsUpdated(Map<MModel.Param, Object> params,
			MModel.Param... updatedParams) {
		boolean displayModeChanged = false;
		boolean quickEditMode = false;
		
		for (MModel.Param param : updatedParams) {
			if (param == MModel.Param.DISTANCE_RULER_PAINTING) {
				quickEditMode = true;
			}
		}
		if (displayModeChanged || quickEditMode) {
			// A null flag counts as off; both branches reset, so any update of the flag discards
			// the drawn line.
			Boolean enabled = (Boolean) model.getParam(MModel.Param.DISTANCE_RULER_PAINTING);
			if(enabled != null && enabled) {
				reset();
				setEnabled(true);
			} else {
				reset();
				setEnabled(false);
			}
		}
	}

	// Fired by the distance ruler when new data are available
	@Override
	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing) {
		// An empty list arrives when the last point is removed; clearing the flag in the model
		// keeps it in step with the disabled ruler.
		if(fieldData.size() == 0) {
			model.setParam(MModel.Param.DISTANCE_RULER_PAINTING, false);
			setEnabled(false);
		}
	}
}
