/*
 * Draws points of interest on a JXMapViewer, as filled circles for single points and as filled,
 * outlined polygons for zones, and lets the user create, select, drag, rename and delete them.
 * Model parameter updates arrive through paramsUpdated and switch painting, labels, the POI set
 * and the create or edit modes. Each paint pass rebuilds poiRect, a sorted map of screen hit
 * areas, and the mouse adapter searches it to find what was clicked. editingPOI and
 * poiPositionEditing hold the selection and edit mode shared by the painter, the mouse adapter and
 * the popup menu. Saves run on background threads, and init must run before any event handling
 * because it sets map, model and the popup.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.VehicleLabelPainter;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Acts as the map painter, a model listener and a listener for the map's "zoom" property, all
 * wired up in init and removed in destroy.
 */
public class RouteTaskPOIPainter extends AbstractPainter<JXMapViewer> implements RouteTaskMView, RouteTaskModelListener,
                                                                           PropertyChangeListener {

    private static final Log log = LogFactory.getLog(RouteTaskPOIPainter.class);
    /**
     * Radius in pixels of a point marker. It also sets the 10x10 hit box, the +10 key offset in
     * poiRect and the 20-pixel margin of drag repaints.
     */
    private static final int poiRadius = 5;
    /**
     * Replaced as a whole by the model's set in init and on every POIS update, so it may be null;
     * doPaint checks for that.
     */
    private Set<RouteTaskAbstractPOI> pois = new HashSet<RouteTaskAbstractPOI>();
    /**
     * Hit areas from the last paint pass, keyed by the lower-right corner as x * 10000 + y, so a
     * tail view starting at a click's key skips areas that end left of it. Two areas with the same
     * key overwrite each other, and the one painted later wins.
     */
    private SortedMap<Long, SppRect> poiRect = new TreeMap<Long, SppRect>();
    private RouteTaskModel model;
    private boolean enabled;
    private boolean paintLabels;
    /**
     * Selected POI that the popup actions work on; poiPositionEditing says whether its position
     * may be changed by dragging or polygon editing.
     */
    private RouteTaskAbstractPOI editingPOI;
    private boolean poiPositionEditing;
    private JXMapViewer map;
    private SPPMouseAdapter mouseListener = new SPPMouseAdapter();
    private JPopupMenu popupMenu;
    private Color poiColor = Color.blue;
    private Color polSpeed = Color.gray;
    /**
     * Speed zones, those whose getNumSpeed is not -1, use the gray outline and this dark
     * translucent fill; other zones use poiColor and poiFillColor.
     */
    private Color polFillSpeed = new Color(0, 0, 50, 50);
    private Color poiFillColor = new Color(0, 0, 255, 100);
    private boolean flagSpeed = false;

    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
        // When painting is off, poiRect keeps its previous entries, but both mouse handlers that
        // look up hits also return early while disabled.
        if (!enabled)
            return;

        Rectangle viewportBounds = map.getViewportBounds();
        int zoom = map.getZoom();
        Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
        int tileSize = map.getTileFactory().getTileSize(zoom);
        Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize, sizeInTiles.height * tileSize);
        // Brings the horizontal viewport offset into the world's pixel width. For example, with a
        // world 1024 pixels wide, -100 becomes 924.
        double viewX = viewportBounds.getX();
        while (viewX < 0) {
            viewX += sizeInPixels.getWidth();
        }
        while (viewX > sizeInPixels.getWidth()) {
            viewX -= sizeInPixels.getWidth();
        }
        Rectangle2D viewportRect = new Rectangle2D.Double(viewX, viewportBounds.getY(), viewportBounds.getWidth(),
                                                          viewportBounds.getHeight());
        // The same viewport moved one world width to the left, so points past the horizontal seam
        // are still found. With viewX 924 and world width 1024 this rect starts at -100, and a
        // point at world x 50 is drawn at screen x 150.
        Rectangle2D wrappedRect = new Rectangle2D.Double(viewX - sizeInPixels.getWidth(), viewportBounds.getY(),
                                                         viewportBounds.getWidth(), viewportBounds.getHeight());

        if (pois != null) {
            // Cleared on every pass, so only POIs drawn in this pass can be clicked.
            poiRect.clear();
            for (RouteTaskAbstractPOI p : pois) {
                if (p instanceof RouteTaskSinglePointPOI && !p.isDeleted()) {
                    paintSinglePointPOI(g, map, viewportRect, wrappedRect, (RouteTaskSinglePointPOI) p);
                } else if (p instanceof RouteTaskPolygonPOI && !p.isDeleted()) {
                    // A polygon whose position is being edited is left out of this pass and gets
                    // no hit entry.
                    if (poiPositionEditing && editingPOI == p) {
                        continue;
                    }
                    // Polygons are tested against the unwrapped viewport only.
                    paintPolygonPOI(g, map, viewportRect, (RouteTaskPolygonPOI) p);
                }
            }
        }
    }

    /**
     * Прорисовка точки
     */
    private void paintSinglePointPOI(Graphics2D g, JXMapViewer map, Rectangle2D viewportRect, Rectangle2D wrappedRect,
                                     RouteTaskSinglePointPOI poi) {
        // World pixel coordinates of the point at the current zoom.
        Point2D point = map.getTileFactory().geoToPixel(poi.getPoint(), map.getZoom());

        if (viewportRect.contains(point)) {
            // Screen offset inside the component; the graphics origin is moved there so the marker
            // can be drawn around (0, 0).
            int x = (int) (point.getX() - viewportRect.getX());
            int y = (int) (point.getY() - viewportRect.getY());
            g.translate(x, y);
            renderSingplePointPOI(g, map, poi);
            // Hit box is the 10x10 square centered on the marker; the key adds 2 * poiRadius to
            // both coordinates so it lies at or past the box's lower-right corner.
            poiRect.put((x + poiRadius * 2) * 10000L + (y + poiRadius * 2),
                        new SppRect(new Rectangle(x - poiRadius, y - poiRadius, poiRadius * 2, poiRadius * 2), poi));
            g.translate(-x, -y); // be kind add same value reverse
        }
        // This check does not depend on the first one, so a point inside both rects is drawn and
        // registered twice.
        if (wrappedRect.contains(point)) {
            int x = (int) (point.getX() - wrappedRect.getX());
            int y = (int) (point.getY() - wrappedRect.getY());
            g.translate(x, y);
            renderSingplePointPOI(g, map, poi);
            poiRect.put((x + poiRadius * 2) * 10000L + (y + poiRadius * 2),
                        new SppRect(new Rectangle(x - poiRadius, y - poiRadius, poiRadius * 2, poiRadius * 2), poi));
            g.translate(-x, -y); // be kind add same value reverse
        }
    }

    /**
     * Прорисовка полигональной зоны
     */
    private void paintPolygonPOI(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, RouteTaskPolygonPOI poi) {
        // Outline width 2 for zones; reset to 1 at the end so other painting is not thickened.
        g.setStroke(new BasicStroke(2));

        // When GeoLib.toPolygon returns null, the zone is neither drawn nor registered for clicks.
        Polygon polygon = GeoLib.toPolygon(poi.getPoints(), map, mapBounds);

        if (polygon != null) {
            if (poi.getNumSpeed() != -1) {
                g.setColor(polFillSpeed);
            } else {
                g.setColor(poiFillColor);
            }
            g.fill(polygon);
            if (poi.getNumSpeed() != -1) {

                g.setColor(polSpeed);

            } else {
                g.setColor(poiColor);
            }
            g.draw(polygon);

            Rectangle2D shapeBounds = polygon.getBounds2D();
            // Key comes from the right and bottom edges of the bounding box, truncated to long.
            // For example, x 200, width 50, y 100, height 40 gives 250 * 10000 + 140 = 2500140.
            poiRect.put((long) (
                (shapeBounds.getX() + shapeBounds.getWidth()) * 10000.0 + shapeBounds.getY() +
                shapeBounds
                    .getHeight()),
                        new SppRect(polygon, poi));


            // Label with name and description is centered on the bounding box, not on the
            // polygon's own center.
            if (paintLabels) {
                double x = shapeBounds.getCenterX();
                double y = shapeBounds.getCenterY();
                g.translate(x, y);
                VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName(), poi.getDescription()
                );
                g.translate(-x, -y);
            }
        }
        g.setStroke(new BasicStroke(1));
    }

    /**
     * Прорисовка точки без изменения центра координат и проверки видимости!
     */
    private boolean renderSingplePointPOI(Graphics2D g, JXMapViewer map, RouteTaskSinglePointPOI poi) {
        // Marker is drawn around the current origin; the caller has already translated to the
        // point's screen position.
        g.setColor(poiColor);
        g.fillOval(-poiRadius, -poiRadius, poiRadius * 2, poiRadius * 2);

        // Label begins poiRadius pixels to the right of center and is left out for the selected
        // POI.
        if (paintLabels && poi != editingPOI) {
            g.translate(poiRadius, 0);
            VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName());
            g.translate(-poiRadius, 0);
        }

        // рисуем контролы
        if (poi == editingPOI && poiPositionEditing) {
            g.setColor(poiColor);
            // top
            g.fillPolygon(new int[] {-4, 4, 0}, new int[] {-12, -12, -6}, 3);
            // bottom
            g.fillPolygon(new int[] {-4, 4, 0}, new int[] {12, 12, 6}, 3);
            // left
            g.fillPolygon(new int[] {-12, -12, -6}, new int[] {4, -4, 0}, 3);
            // right
            g.fillPolygon(new int[] {12, 12, 6}, new int[] {4, -4, 0}, 3);
        }
        // Always true; callers ignore the result.
        return true;
    }

    /**
     * Handles each changed parameter in the order given, reading current values from params or
     * from the model.
     */
    public void paramsUpdated(Map<RouteTaskModel.Param, Object> params, RouteTaskModel.Param... updatedParams) {
        for (RouteTaskModel.Param param : updatedParams) {
            if (param == RouteTaskModel.Param.POI_PAINTING) {
                Boolean enabled = (Boolean) params.get(RouteTaskModel.Param.POI_PAINTING);
                if (enabled == null) {
                    enabled = new Boolean(false);
                }
                // Boolean is unboxed here, so the map repaints only when the flag really changes.
                if (this.enabled != enabled) {
                    this.enabled = enabled;
                    map.repaint();
                }
            } else if (param == RouteTaskModel.Param.POI_LABEL_PAINTING) {
                Boolean paintLabels = (Boolean) params.get(RouteTaskModel.Param.POI_LABEL_PAINTING);
                if (paintLabels == null) {
                    paintLabels = new Boolean(false);
                }
                if (this.paintLabels != paintLabels) {
                    this.paintLabels = paintLabels;
                    map.repaint();
                }
            } else if (param == RouteTaskModel.Param.POIS) {
                // Unchecked cast of the model's value, which may be null.
                pois = (Set<RouteTaskAbstractPOI>) params.get(RouteTaskModel.Param.POIS);
                log.info("pois=" + pois);
                if (pois == null) {
                    // With no set in the model, POIS is filled with the DBProvider result for 0;
                    // the repaint below still runs while pois is null, and doPaint allows for
                    // that.
                    model.setParam(RouteTaskModel.Param.POIS, DBProvider.RouteTaskgetPOIsTest(0), true);
                }

                map.repaint();
            } else if (param == RouteTaskModel.Param.NEW_SINGLE_POINT_POI && enabled) {
                Point clickedPoint = (Point) params.get(RouteTaskModel.Param.NEW_SINGLE_POINT_POI);
                log.info("clickedPoint=" + clickedPoint);
                newSinglePointPOI(clickedPoint);
            } else if (param == RouteTaskModel.Param.NEW_POLYGON_POI) {
                // Parameter's string form is parsed as an int route ID; 0 lets the dialog choose
                // the route.
                long routeID = Integer.valueOf(model.getParam(RouteTaskModel.Param.NEW_POLYGON_POI).toString());
                newPolygonPOI(routeID, false);
            } else if (param == RouteTaskModel.Param.EDIT_POLYGON_POI) {
                // A null value ends polygon editing, but only with more than two vertices: the
                // zone is saved and deselected. With two or fewer, editingPOI stays set and
                // position editing stays on.
                RouteTaskPolygonPOI polygonPOI = (RouteTaskPolygonPOI) model.getParam(RouteTaskModel.Param.EDIT_POLYGON_POI);
                if (polygonPOI == null && editingPOI != null && editingPOI instanceof RouteTaskPolygonPOI &&
                    ((RouteTaskPolygonPOI) editingPOI).getPoints().size() > 2) {
                    // завершение редактирования
                    savePOI(editingPOI, false);
                    editingPOI = null;
                }

                // Position editing follows whether any POI is still selected after this update.
                poiPositionEditing = editingPOI != null;
                map.repaint();
            } else if (param == RouteTaskModel.Param.NEW_POLYGON_SPEED) {
                long routeID = Integer.valueOf(model.getParam(RouteTaskModel.Param.NEW_POLYGON_SPEED).toString());
                newPolygonPOI(routeID, true);
            } else if (param == RouteTaskModel.Param.EDIT_POLYGON_SPEED) {
                // Same rule as EDIT_POLYGON_POI, for speed zones saved with the speed flag.
                RouteTaskPolygonPOI polygonPOI = (RouteTaskPolygonPOI) model.getParam(RouteTaskModel.Param.EDIT_POLYGON_SPEED);
                if (polygonPOI == null && editingPOI != null && editingPOI instanceof RouteTaskPolygonPOI &&
                    ((RouteTaskPolygonPOI) editingPOI).getPoints().size() > 2) {
                    // завершение редактирования
                    savePOI(editingPOI, true);
                    editingPOI = null;
                }

                poiPositionEditing = editingPOI != null;
                log.info("Polygon Speed");
                map.repaint();
            }
        }
    }

    /**
     * Reverses init. The map and model parameters are used because both fields are nulled first;
     * after this, paramsUpdated and the popup actions can no longer run.
     */
    public void destroy(JXMapViewer map, RouteTaskModel model) {
        this.map = null;
        model.removeModelListener(this);
        this.model = null;
        map.removeMouseListener(mouseListener);
        map.removeMouseMotionListener(mouseListener);
        map.removePropertyChangeListener("zoom", this);
        popupMenu = null;
    }

    /**
     * Listeners are registered before the initial values are read; null flags default to false,
     * and the POI set may stay null.
     */
    public void init(JXMapViewer map, RouteTaskModel model) {
        this.map = map;
        map.addMouseListener(mouseListener);
        map.addMouseMotionListener(mouseListener);
        map.addPropertyChangeListener("zoom", this);
        model.addModelListener(this);
        this.model = model;
        Boolean enabled = (Boolean) model.getParam(RouteTaskModel.Param.POI_PAINTING);
        this.enabled = enabled != null ? enabled : false;
        Boolean paintLabels = (Boolean) model.getParam(RouteTaskModel.Param.POI_LABEL_PAINTING);
        pois = (Set<RouteTaskAbstractPOI>) model.getParam(RouteTaskModel.Param.POIS);
        this.paintLabels = paintLabels != null ? paintLabels : false;
        popupMenu = initPopup();
    }

    /**
     * Создание контрольной точки
     */
    private void newSinglePointPOI(Point point) {
        // Click is converted to a geo position before the dialog opens, using the map state at
        // that moment.
        GeoPosition pointPosition = pixelToGeo(point);
        RouteTaskPOIParamDialog dialog = new RouteTaskPOIParamDialog(map, false);
        dialog.setVisible(true);
        // Values are read right after setVisible returns.
        String name = dialog.getName();
        String description = dialog.getDescription();
        String statusZID = dialog.getStatusZID();
        String statusTCID = dialog.getStatusTCID();
        String statusExitZID = dialog.getStatusExitZID();
        String statusExitTCID = dialog.getStatusExitTCID();
        String numDoc = dialog.getNumDoc();
        String timeBin = dialog.getTimeOfBin();

        boolean start = dialog.getStart();
        // Start and end flags are kept as "Y" or "N" strings.
        String sta = start ? "Y" : "N";
        boolean end = dialog.getEnd();
        String en = end ? "Y" : "N";

        long routeID = dialog.getRouteID();
        long tranportationID = dialog.getTranportationID();
        // Nothing is created unless both name and description are non-null.
        if (name != null && description != null) {
            // New POIs get ID 0.
            RouteTaskSinglePointPOI newPOI =
                new RouteTaskSinglePointPOI(0, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID,
                                            numDoc, timeBin, sta, en, routeID, tranportationID, pointPosition);
            log.info("name point = " + newPOI.getName() + ", ID = " + newPOI.getId());
            // Added to the shown set at once; savePOI returns before the save finishes.
            pois.add(newPOI);
            savePOI(newPOI, false);
            map.repaint();
        }
    }

    /**
     * Создание полигональной зоны
     */

    private void newPolygonPOI(long routeID, boolean flagSpeed) {
        // Parameter flagSpeed hides the field of the same name and picks the speed-zone dialog.
        if (!flagSpeed) {
            RouteTaskPOIParamDialog dialog = new RouteTaskPOIParamDialog(map, true);
            dialog.setVisible(true);
            String name = dialog.getName();
            String description = dialog.getDescription();
            String statusZID = dialog.getStatusZID();
            String statusTCID = dialog.getStatusTCID();
            String statusExitZID = dialog.getStatusExitZID();
            String statusExitTCID = dialog.getStatusExitTCID();
            String numDoc = dialog.getNumDoc();
            String timeBin = dialog.getTimeOfBin();


            boolean start = dialog.getStart();
            String sta = start ? "Y" : "N";
            boolean end = dialog.getEnd();
            String en = end ? "Y" : "N";

            // Route ID 0 means no route was passed, so the dialog's value is used.
            if (routeID == 0) {
                routeID = dialog.getRouteID();
            }
            long tranportationID = dialog.getTranportationID();
            log.info("statusZID = " + statusZID + "statusTCID = " + statusTCID + "statusExitZID = " +
                     statusExitZID + "statusExitTCID = " + statusExitTCID);

            if (name != null && description != null) {
                // Zone starts with an empty vertex list and is not saved here; it is saved when
                // EDIT_POLYGON_POI goes back to null with more than two vertices.
                RouteTaskPolygonPOI newPOI =
                    new RouteTaskPolygonPOI(0, name, description, statusZID, statusExitZID, statusTCID,
                                            statusExitTCID, numDoc, timeBin, sta, en, routeID, tranportationID, new LinkedList());
                pois.add(newPOI);
                // editingPOI is set before the model parameter, so if this listener is called
                // back, poiPositionEditing is computed from the new zone.
                editingPOI = newPOI;
                model.setParam(RouteTaskModel.Param.EDIT_POLYGON_POI, newPOI);
            }

        } else {
            // Speed zones hold only name, description, speed number and route.
            RouteTaskPOIParamSpeedDialog dialog = new RouteTaskPOIParamSpeedDialog(map, true);
            dialog.setVisible(true);
            String name = dialog.getName();
            String description = dialog.getDescription();
            long numberSpeed = dialog.getNumSpeed();


            if (routeID == 0) {
                routeID = dialog.getRouteID();

            }

            if (name != null && description != null) {
                // Built with the speed number, so getNumSpeed is not -1 for these zones unless the
                // dialog returned -1.
                RouteTaskPolygonPOI newPOI = new RouteTaskPolygonPOI(0, name, description, numberSpeed, routeID,
                                                                     new LinkedList());
                pois.add(newPOI);
                editingPOI = newPOI;
                model.setParam(RouteTaskModel.Param.EDIT_POLYGON_SPEED, newPOI);
            }

        }
    }

    private GeoPosition pixelToGeo(Point point) {
        // Screen point plus the center's world position minus half the component size gives world
        // pixels. Example: center at world (5000, 3000), component 800x600, click (500, 200) gives
        // (5100, 2900).
        Point2D centerLocation = map.getTileFactory().geoToPixel(map.getCenterPosition(), map.getZoom());
        Point pointMapBitmapLocationPoint =
            new Point((int) (centerLocation.getX() + (point.getX() - map.getBounds().width / 2)),
                      (int) (centerLocation.getY() + (point.getY() - map.getBounds().height / 2)));
        return map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, map.getZoom());
    }

    /**
     * Hit area record. bounds is always set; shape is set only for polygons, and getClickedPOI
     * uses a non-null shape to tell polygons apart.
     */
    private static class SppRect {
        Rectangle bounds;
        RouteTaskAbstractPOI poi;
        Polygon shape;

        public SppRect(Rectangle bounds, RouteTaskSinglePointPOI poi) {
            this.bounds = bounds;
            this.poi = poi;
        }

        public SppRect(Polygon polygon, RouteTaskPolygonPOI poi) {
            // Polygon hits are tested against this bounding rectangle, so a click inside the box
            // but outside the polygon still counts.
            this.bounds = polygon.getBounds();
            this.poi = poi;
            this.shape = polygon;
        }
    }

    /**
     * Класс слушателей событий для перемещения меток на карте
     */
    private class SPPMouseAdapter extends MouseAdapter {
        /**
         * POI grabbed on press; kept only when it is already the selected POI.
         */
        RouteTaskAbstractPOI clickedPOI = null;
        /**
         * Pan setting before a drag, restored on release.
         */
        boolean mapPanParam;
        /**
         * Last drag position, used to build the repaint region; reset on release.
         */
        private Point prevDragPoint;

        public void mousePressed(MouseEvent e) {
            if (!enabled)
                return;

            // Only the selected POI can be grabbed, so a point must be clicked before it can be
            // dragged.
            clickedPOI = getClickedPOI(e);
            if (clickedPOI != editingPOI) {
                clickedPOI = null;
            }
            if (clickedPOI != null && clickedPOI instanceof RouteTaskSinglePointPOI && poiPositionEditing) {
                // Pan is turned off so dragging moves the point and not the map.
                mapPanParam = map.isPanEnabled();
                map.setPanEnabled(false);
            }
        }

        public void mouseClicked(MouseEvent e) {
            if (!enabled)
                return;

            RouteTaskAbstractPOI clickedPOI = getClickedPOI(e);
            if (clickedPOI != null) {
                // Right-click opens the popup at the cursor. Any click on a POI selects it, so the
                // popup acts on that POI.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    popupMenu.show(map, e.getPoint().x, e.getPoint().y);
                }
                setPOIForEditing(clickedPOI);
                map.repaint();
                e.consume();
            } else {
                // Clicking empty map deselects only a selected single point; see setPOIForEditing.
                setPOIForEditing(null);
            }
        }

        public void mouseReleased(MouseEvent e) {
            // Ends a point drag: pan is restored and the moved point is saved, with the speed flag
            // taken from getNumSpeed.
            if (clickedPOI != null && clickedPOI instanceof RouteTaskSinglePointPOI && poiPositionEditing) {
                map.setPanEnabled(mapPanParam);
                if (clickedPOI.getNumSpeed() == -1) {
                    savePOI(clickedPOI, false);
                } else {
                    savePOI(clickedPOI, true);
                }
                clickedPOI = null;
            }
            // Cleared on every release so the next drag's repaint starts from its own first point.
            prevDragPoint = null;
        }

        public void mouseDragged(MouseEvent e) {
            if (clickedPOI != null && clickedPOI instanceof RouteTaskSinglePointPOI && poiPositionEditing) {
                ((RouteTaskSinglePointPOI) clickedPOI).setPoint(pixelToGeo(e.getPoint()));
                map.repaint(getUpdateRectangle(e.getPoint()));
            }
        }

        private Rectangle getUpdateRectangle(Point point) {
            // On the first drag event the rectangle covers just the current point.
            if (prevDragPoint == null) {
                prevDragPoint = point;
            }
            // Rectangle spans the previous and current positions with a 20-pixel margin. Example:
            // previous (100, 100), current (110, 95) gives x 80, y 75, width 50, height 45.
            int delta = poiRadius * 4;
            Rectangle r =
                new Rectangle(
                    Math.min(point.x, prevDragPoint.x) - delta,
                    Math.min(point.y, prevDragPoint.y) - delta,
                    Math.abs(point.x - prevDragPoint.x) + delta * 2,
                    Math.abs(point.y - prevDragPoint.y) + delta * 2
                );
            prevDragPoint = point;
            return r;
        }

        private RouteTaskAbstractPOI getClickedPOI(MouseEvent e) {
            // Click keys use the same encoding as poiRect, x * 10000 + y. The scan starts at the
            // click's own key; after the first entry whose key passes maxIndex only polygons are
            // tested, but that entry is still tested first. With a radius of 5, a point drawn at
            // (100, 50) is stored under 1100060, and a click at (97, 48) scans from 970048 with a
            // limit of 1070058. The first key past the limit is 1100060, which is tested and hit
            // before later points are skipped.
            long startIndex = e.getPoint().x * 10000 + e.getPoint().y;
            long maxIndex = (e.getPoint().x + poiRadius * 2) * 10000 + e.getPoint().y + poiRadius * 2;

            SortedMap<Long, SppRect> tail = poiRect.tailMap(startIndex);
            boolean pastMax = false;
            for (Map.Entry<Long, SppRect> entry : tail.entrySet()) {
                // Entries are tried in key order and the first hit wins, so among overlapping
                // areas the one with the smaller key is returned.
                if ((!pastMax || entry.getValue().shape != null) && entry.getValue().bounds.contains(e.getPoint())) {
                    return entry.getValue().poi;
                }
                if (entry.getKey() > maxIndex) {
                    pastMax = true;
                }
            }
            return null;
        }
    }

    /**
     * Builds the three popup actions, each working on editingPOI and doing nothing when it is
     * null.
     */
    private JPopupMenu initPopup() {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem editName = new JMenuItem("Изменить название");
        editName.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    log.info("editingPOI=" + editingPOI);
                    if (editingPOI == null) {
                        return;
                    }
                    // Plain POIs, with getNumSpeed -1, use the full parameter dialog filled with
                    // the current values; speed zones use the speed dialog.
                    if (editingPOI.getNumSpeed() == -1) {
                        RouteTaskPOIParamDialog dialog = new RouteTaskPOIParamDialog(map, editingPOI.getName(),
                                                                                     editingPOI.getDescription(),
                                                                                     editingPOI.getStatusZID(),
                                                                                     editingPOI.getStatusTCID(),
                                                                                     editingPOI.getStatusExitZID(),
                                                                                     editingPOI.getStatusExitTCID(),
                                                                                     editingPOI.
                                                                                         getNumDoc(),
                                                                                     editingPOI.getTimeBin(),
                                                                                     editingPOI.getStart(),
                                                                                     editingPOI.getEnd(),
                                                                                     editingPOI.getRouteID(),
                                                                                     editingPOI.
                                                                                         getIsTranportationID(),
                                                                                     editingPOI instanceof
                                                                                     RouteTaskPolygonPOI);

                        dialog.setVisible(true);
                        String name = dialog.getName();
                        String description = dialog.getDescription();
                        String statusZID = dialog.getStatusZID();
                        String statusTCID = dialog.getStatusTCID();
                        String statusExitZID = dialog.getStatusExitZID();
                        String statusExitTCID = dialog.getStatusExitTCID();
                        String numDoc = dialog.getNumDoc();
                        String timeBin = dialog.getTimeOfBin();


                        boolean start = dialog.getStart();
                        String sta = start ? "Y" : "N";
                        boolean end = dialog.getEnd();
                        String en = end ? "Y" : "N";

                        log.info("NO SPEED END = " + en + " flag end = " + end + " START = " + sta + " flag start = " + start);

                        // Changes apply only when name and description are both non-null. Only
                        // labels show these fields, so a repaint is needed only while labels are
                        // drawn.
                        if (name != null && description != null) {
                            editingPOI.setName(name);
                            editingPOI.setDescription(description);
                            editingPOI.setStatusZID(statusZID);
                            editingPOI.setStatusTCID(statusTCID);
                            editingPOI.setStatusExitZID(statusExitZID);
                            editingPOI.setStatusExitTCID(statusExitTCID);
                            editingPOI.setNumDoc(numDoc);
                            editingPOI.setTimeBin(timeBin);
                            editingPOI.setStart(sta);
                            editingPOI.setEnd(en);
                            savePOI(editingPOI, false);
                            if (paintLabels) {
                                map.repaint();
                            }
                        }
                    } else {
                        RouteTaskPOIParamSpeedDialog dialog =
                            new RouteTaskPOIParamSpeedDialog(map, editingPOI.getName(),
                                                             editingPOI.getDescription(),
                                                             editingPOI.getNumSpeed(),
                                                             editingPOI.getRouteID(),
                                                             editingPOI instanceof
                                                             RouteTaskPolygonPOI);
                        dialog.setVisible(true);
                        String name = dialog.getName();
                        String description = dialog.getDescription();
                        long numSpeed = dialog.getNumSpeed();


                        if (name != null && description != null) {
                            editingPOI.setName(name);
                            editingPOI.setDescription(description);
                            editingPOI.setNumSpeed(numSpeed);


                            savePOI(editingPOI, true);
                            if (paintLabels) {
                                map.repaint();
                            }
                        }
                    }
                }
            }
        );

        JMenuItem edit = new JMenuItem("Изменить позицию");
        edit.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    log.info("editingPOI=" + editingPOI);
                    if (editingPOI == null) {
                        return;
                    }

                    // For polygons the model is told to enter polygon editing; for points, setting
                    // poiPositionEditing is enough to allow dragging.
                    if (editingPOI instanceof RouteTaskPolygonPOI) {
                        model.setParam(RouteTaskModel.Param.EDIT_POLYGON_POI, editingPOI);
                    }

                    poiPositionEditing = true;
                    map.repaint();
                }
            }
        );

        JMenuItem delete = new JMenuItem("Удалить");
        delete.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (editingPOI == null) {
                        return;
                    }
                    int result =
                        JOptionPane.showConfirmDialog(map, "Удалить " +
                                                           (editingPOI instanceof RouteTaskSinglePointPOI ? "точку?"
                                : "гео зону?"), "Подтверждение", JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE);
                    if (result == JOptionPane.YES_OPTION) {
                        // POI is marked deleted and then saved, so the record is updated and paint
                        // skips it from now on; it stays in pois.
                        editingPOI.delete();
                        if (editingPOI.getNumSpeed() == -1) {
                            savePOI(editingPOI, false);
                        } else {
                            savePOI(editingPOI, true);
                        }

                        editingPOI = null;
                        map.repaint();
                    }
                }
            }
        );
        popup.add(editName);
        popup.add(edit);
        popup.add(delete);
        return popup;
    }

    /**
     * Registered only for the "zoom" property. A zoom change cancels single-point position
     * editing, while polygon editing goes on; no repaint is asked for here.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (editingPOI != null && editingPOI instanceof RouteTaskSinglePointPOI) {
            editingPOI = null;
            poiPositionEditing = false;
            log.info("cancel editing point if zoom! poiPositionEditing = " + poiPositionEditing);
        }
    }

    /**
     * Each save starts its own thread and returns at once. The POI object stays shared with the UI
     * thread while it is saved, and saves of one POI may overlap.
     */
    private void savePOI(final RouteTaskAbstractPOI poi, final boolean flagSpeed) {
        if (poi instanceof RouteTaskSinglePointPOI) {
            Thread t = new Thread() {


                @Override
                public void run() {
                    RouteTaskSinglePointPOIHelper.savePOI((RouteTaskSinglePointPOI) poi);
                }
            };
            t.start();
        } else if (poi instanceof RouteTaskPolygonPOI) {
            Thread t = new Thread() {
                @Override
                public void run() {

                    // Polygon helper is told whether the zone is a speed zone from getNumSpeed, -1
                    // meaning plain.
                    if (poi.getNumSpeed() == -1) {
                        RouteTaskPolygonPOIHelper.savePOI((RouteTaskPolygonPOI) poi, false);
                    } else {
                        RouteTaskPolygonPOIHelper.savePOI((RouteTaskPolygonPOI) poi, true);
                    }
                }
            };
            t.start();
        }
    }

    private void setPOIForEditing(RouteTaskAbstractPOI poi) {
        // Selecting only sets editingPOI and leaves poiPositionEditing as it was.
        if (poi != null) {
            editingPOI = poi;
            log.info("point editing = " + editingPOI);

        }
        // сбрасываем редактирование
        else if (editingPOI != null && editingPOI instanceof RouteTaskSinglePointPOI) {
            poiPositionEditing = false;
            log.info("cancel editing point! poiPositionEditing = " + poiPositionEditing);
            map.setPanEnabled(true);
            editingPOI = null;
            map.repaint();
        }
    }

}
