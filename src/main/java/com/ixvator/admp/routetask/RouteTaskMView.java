/*
 * Lifecycle contract: init attaches a view to a map and model, and destroy detaches it.
 */
package com.ixvator.admp.routetask;

import org.jdesktop.swingx.JXMapViewer;

public interface RouteTaskMView {

	public void init(JXMapViewer map, RouteTaskModel model);
	

	public void destroy(JXMapViewer map, RouteTaskModel model);

}
