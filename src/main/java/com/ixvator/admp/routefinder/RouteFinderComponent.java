/*
 * Lifecycle contract: init attaches a component to a map and model, and destroy detaches it.
 */
package com.ixvator.admp.routefinder;

import org.jdesktop.swingx.JXMapViewer;

public interface RouteFinderComponent {
	public void init(JXMapViewer map, RouteFinderModel model);
	public void destroy(JXMapViewer map, RouteFinderModel model);
}
