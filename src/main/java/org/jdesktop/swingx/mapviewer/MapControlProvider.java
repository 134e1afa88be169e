/*
 * Operations a map view provides to outside controls: setting the zoom, centering, moving and
 * reading the viewport bounds.
 */
package org.jdesktop.swingx.mapviewer;

import java.awt.geom.Rectangle2D;

public interface MapControlProvider {
	public void setZoom(int zoom);
    public void setCenterPosition(GeoPosition position);
    public Rectangle2D getViewportBounds();
    public void setLocation(int zoom, GeoPosition geopos);
}
