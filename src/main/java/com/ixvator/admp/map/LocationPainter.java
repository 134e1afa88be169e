/*
 * Draws a marker icon at the GeoPosition held in the model's LOCATION_MARKER param. Once init
 * registers it, each update of that param stores the position, recentres the map on it at the
 * current zoom and repaints. Painting maps the position to world pixels and draws it against two
 * copies of the viewport, one world width apart, so the marker shows across the map's horizontal
 * wrap.
 */
package com.ixvator.admp.map;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

public class LocationPainter extends AbstractPainter<JXMapViewer> implements MView, MModelListener{
    private static final Log log = LogFactory.getLog(LocationPainter.class);
    private GeoPosition location;
    private JXMapViewer map;
    private BufferedImage icon;
    private MModel model;

    public LocationPainter(MModel model) {
        this.model = model;
        try {
            // On IOException the trace is printed and icon stays null.
            icon = ImageIO.read(LocationPainter.class.getResourceAsStream("/com/ixvator/admp/map/icons/location.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
        if(location == null) return;
        Rectangle viewportBounds = map.getViewportBounds();
        int zoom = map.getZoom();
        Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
        int tileSize = map.getTileFactory().getTileSize(zoom);
        // World size in pixels is the tile count times the tile size at the current zoom.
        Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize,  sizeInTiles.height * tileSize);
        double vpx = viewportBounds.getX();
        // Brings the viewport x into the range 0 to world width; e.g. world 1024 and x = -100 give
        // 924.
        while(vpx < 0) {
            vpx += sizeInPixels.getWidth();
        }
        while(vpx > sizeInPixels.getWidth()) {
            vpx -= sizeInPixels.getWidth();
        }
        Rectangle2D vp2 = new Rectangle2D.Double(vpx, viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
        // The same viewport one world width to the left, catching a marker on the other side of
        // the wrap seam.
        Rectangle2D vp3 = new Rectangle2D.Double(vpx - sizeInPixels.getWidth(), viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());

        Point2D point = map.getTileFactory().geoToPixel(location, map.getZoom());
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        if(vp2.contains(point)){
            // Screen position is the world pixel minus the viewport origin.
            int x = (int) (point.getX() - vp2.getX());
            int y = (int) (point.getY() - vp2.getY());
            g.translate(x, y);
            // The destination x runs from +w/2 to -w/2, so the icon is drawn mirrored left to
            // right, centred on the point with its bottom edge at it.
            g.drawImage(icon,
                    iconWidth / 2 , -iconHeight, -iconWidth / 2,0,
                    0,0,iconWidth,iconHeight, null);
            g.translate(-x, -y);
        }
        if(vp3.contains(point)){
            int x = (int) (point.getX() - vp3.getX());
            int y = (int) (point.getY() - vp3.getY());
            g.translate(x, y);
            g.drawImage(icon,
                    iconWidth / 2 , -iconHeight, -iconWidth / 2,0,
                    0,0,iconWidth,iconHeight, null);
            g.translate(-x, -y);
        }
    }

    @Override
    public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams) {
        // Read once; before init or after destroy the map is null and updates are ignored.
        JXMapViewer map = this.map;
        if(map == null) return;
        for(MModel.Param p : updatedParams){
            if(p == MModel.Param.LOCATION_MARKER) {
                // Taken from the params map passed in; a null value makes doPaint draw nothing.
                location = (GeoPosition) params.get(MModel.Param.LOCATION_MARKER);
                model.setMapLocation(map.getZoom(), location);
                map.repaint();
            }
        }
    }

    @Override
    public void destroy(JXMapViewer map, MModel model) {
        this.map = null;
        model.removeMModelListener(this);
    }

    @Override
    public void init(JXMapViewer map, MModel model) {
        this.map = map;
        model.addMModelListener(this);
    }
    /**
     * Converts a point in the component to a geo position through its offset from the centre; e.g.
     * bounds 800x600, point (500,300) and centre pixel (10000,8000) give world pixel (10100,8000).
     */
    private GeoPosition pixelToGeo(Point point) {
        Point2D centerLocation = map.getTileFactory().geoToPixel(map.getCenterPosition(), map.getZoom());
        Point pointMapBitmapLocationPoint =
                new Point((int)(centerLocation.getX() + (point.getX() - map.getBounds().width / 2)),
                        (int)(centerLocation.getY() + (point.getY() - map.getBounds().height / 2)));
        return map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, map.getZoom());
    }
}
