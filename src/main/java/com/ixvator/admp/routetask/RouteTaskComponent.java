/*
 * Declares the init and destroy pair through which a part receives and releases the map viewer and
 * the route task model.
 */
package com.ixvator.admp.routetask;

import org.jdesktop.swingx.JXMapViewer;

public interface RouteTaskComponent 
{
	public void init(JXMapViewer map, RouteTaskModel model);
	public void destroy(JXMapViewer map, RouteTaskModel model);
}
