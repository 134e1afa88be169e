package com.ixvator.admp.map;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

/**
 * Implemented by listeners of an editable field. Each call carries the field's points as
 * geographic positions.
 */
public interface FieldChangeListener {
	
	/**
	 * Is fired by editable field when the field is updated
	 * @param isDrawing true - drawing ongoing, false - drawing is over
	 * @param isFixed true - the field shape is fixed, false - undefined
	 */
	public void fieldChanged(List<GeoPosition> fieldData, boolean isDrawing, boolean isFixed);
}
