/*
 * Callback that receives a field's outline points together with whether that field is being
 * edited.
 */
package com.ixvator.admp.routetask;

import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;

public interface RouteTaskFieldChangeListener 
{
	public void fieldChanged(List<GeoPosition> fieldPoints, boolean isEditing);
}
