/*
 * Builds a panel holding an OpenStreetMap map kit centred at latitude 50, longitude 30, with a
 * waypoint painter as the overlay.
 */
package com.ixvator.admp.map;

import java.awt.BorderLayout;

import org.compiere.swing.CPanel;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.WaypointPainter;

public class MapComponent extends CPanel {
	
	private JXMapKit map = new JXMapKit();
	private WaypointPainter<JXMapViewer> vehiclePositionPainter;
	
	public MapComponent() {
		// Map
		map.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		map.setCenterPosition(new GeoPosition(50, 30));
		
		// Add to panel
		setLayout(new BorderLayout());
		add(map, BorderLayout.CENTER);
		vehiclePositionPainter = new WaypointPainter<JXMapViewer>();
		// The overlay goes on the main viewer, not the kit's mini-map, and draws nothing until
		// waypoints are set.
		map.getMainMap().setOverlayPainter(vehiclePositionPainter);
	}
	

}
