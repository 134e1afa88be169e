/*
 * Lets a view attach to, then detach from, a map and model.
 */
package com.ixvator.admp.map;

import org.jdesktop.swingx.JXMapViewer;

public interface MView {

	public void init(JXMapViewer map, MModel model);

	public void destroy(JXMapViewer map, MModel model);

}
