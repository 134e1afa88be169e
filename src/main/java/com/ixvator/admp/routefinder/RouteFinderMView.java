/*
 * Hooks that set up and tear down a route finder on a map.
 */
package com.ixvator.admp.routefinder;

import org.jdesktop.swingx.JXMapViewer;

public  interface RouteFinderMView {

	public void init(JXMapViewer map, RouteFinderModel model);
	
	public void destroy(JXMapViewer map, RouteFinderModel model);
	
	}
