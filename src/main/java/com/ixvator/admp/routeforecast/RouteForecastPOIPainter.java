/*
 * Draws route-forecast points of interest (POIs) onto a JXMapViewer and lets the user create,
 * select, move, rename and delete them. Each POI is either a single point or a polygon zone, and a
 * zone with a speed number other than -1 is a speed zone. Model notifications in paramsUpdated set
 * the visibility flags and the POI set, and they start creating or finishing zone edits. Each
 * paint rebuilds the poiRect index of screen hit boxes, which the mouse adapter searches to find
 * the clicked POI. Clicks store the chosen POI in editingPOI for the popup menu actions, and every
 * change is saved on a new background thread.
 */
package com.ixvator.admp.routeforecast;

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
 * Класс отрисовки POI
 */
public class RouteForecastPOIPainter extends AbstractPainter<JXMapViewer> implements RouteForecastMView, RouteForecastModelListener, PropertyChangeListener {
    private final static Log log = LogFactory.getLog(RouteForecastPOIPainter.class);
    /**
     * Radius of the drawn dot and half the side of its square hit box, so each point is clickable
     * over a 10x10 px area.
     */
    private final static int poiRadius = 5/*px*/;
    /**
     * Usually the same Set object the model holds under Param.POIS, so adding to it here also adds
     * to the model's collection; it may be null until the model supplies one.
     */
    private Set<RouteForecastAbstractPOI> pois = new HashSet<RouteForecastAbstractPOI>();
    /**
     * Screen hit boxes from the most recent paint, keyed by x*10000+y of a corner, so a TreeMap
     * tail scan starting at the click position finds nearby shapes first; two shapes with the same
     * key keep only the one painted last.
     */
    private SortedMap<Long, SppRect> poiRect = new TreeMap<Long, SppRect>();
    private boolean enabled;/*отрисовывать или нет*/
    private boolean paintLabels;/*отрисовывать названия*/
    /**
     * POI chosen by the last click or just created; the popup menu actions and position editing
     * act on it.
     */
    private RouteForecastAbstractPOI editingPOI;/*редактируемая точка*/
    /**
     * True while editingPOI is being moved: single points then show arrows and can be dragged, and
     * a polygon being edited is left out of painting and hit testing.
     */
    private boolean poiPositionEditing; /*редактировать положение точки*/
    private JXMapViewer map;
    /**
     * One adapter instance is registered for both mouse and motion events, so press, drag and
     * release share its clickedPOI and prevDragPoint state.
     */
    private SPPMouseAdapter mouseListener = new SPPMouseAdapter();
    private JPopupMenu popupMenu;
    private Color poiColor = Color.blue;
    private Color polSpeed = Color.gray;
    private Color polFillSpeed = new Color(0,0,50,50);
    private Color poiFillColor = new Color(0, 0, 255, 100);
    private RouteForecastModel model;

    private boolean flagSpeed = false;/*true - скоростная зона, false - POI*/
    public RouteForecastPOIPainter() {
    }

    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
        // When disabled nothing is painted and poiRect keeps its previous contents.
        if (!enabled) return;
        Rectangle viewportBounds = map.getViewportBounds();
        int zoom = map.getZoom();
        Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
        int tileSize = map.getTileFactory().getTileSize(zoom);
        // World width in pixels at this zoom, for example 4 tiles of 256 px gives 1024 px; it is
        // used to wrap the viewport horizontally.
        Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize, sizeInTiles.height * tileSize); // Развернутая по всему миру в пикселах карта
        double vpx;
        // These two loops bring the viewport x into 0..world width. For example, with a 1024 px
        // world, x = -300 becomes 724 and x = 2100 becomes 1052 and then 28.
        for (vpx = viewportBounds.getX(); vpx < 0; vpx += sizeInPixels.getWidth()) ;
        for (; vpx > sizeInPixels.getWidth(); vpx -= sizeInPixels.getWidth()) ;
        Rectangle2D vp2 = new Rectangle2D.Double(vpx, viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
        // vp3 is the same viewport moved one world width to the left, so a point near the wrap
        // seam is drawn at both of its screen positions; polygons are only projected against vp2.
        Rectangle2D vp3 = new Rectangle2D.Double(vpx - sizeInPixels.getWidth(), viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
        if (pois != null) {
            // The index is rebuilt on every paint so hit boxes follow the current zoom and pan;
            // deleted POIs get no entry and cannot be clicked.
            poiRect.clear();
            for (RouteForecastAbstractPOI p : pois) {
                if (p instanceof RouteForecastSinglePointPOI&&!p.isDeleted()) {
                    paintSinglePointPOI(g, map, vp2, vp3, (RouteForecastSinglePointPOI) p);
                } else if (p instanceof RouteForecastPolygonPOI&&!p.isDeleted()) {
                    // The polygon whose position is being edited is skipped, so it gets no poiRect
                    // entry while poiPositionEditing is true.
                    if (poiPositionEditing && editingPOI == p) continue;
                    paintPolygonPOI(g, map, vp2, (RouteForecastPolygonPOI) p);
                }
            }
        }
    }

    /**
     * Отрисовка точки-пои в основной и смещённой на ширину мира области
     */
    private void paintSinglePointPOI(Graphics2D g, JXMapViewer map, Rectangle2D vp2, Rectangle2D vp3, RouteForecastSinglePointPOI poi) {
        Point2D point = map.getTileFactory().geoToPixel(poi.getPoint(), map.getZoom());
        // The world pixel is turned into component coordinates by subtracting the viewport origin;
        // the graphics are translated there so the renderer draws around (0,0).
        if (vp2.contains(point)) {
            int x = (int)(point.getX() - vp2.getX());
            int y = (int)(point.getY() - vp2.getY());
            g.translate(x, y);
            renderSingplePointPOI(g, map, poi);
            // Key is (x+10)*10000 + (y+10), taken from the box's lower-right corner. For a point
            // at (100,50) that is 1100060 with the box 95..105 by 45..55, and a click at (103,52)
            // starts its scan at 1030052, which is below that key.
            poiRect.put(((long)(x + 10)) * 10000 + (y + 10), new SppRect(new Rectangle(x - poiRadius, y - poiRadius, 2 * poiRadius, 2 * poiRadius), poi));
            g.translate(-x, -y);
        }
        if (vp3.contains(point)) {
            int x = (int)(point.getX() - vp3.getX());
            int y = (int)(point.getY() - vp3.getY());
            g.translate(x, y);
            renderSingplePointPOI(g, map, poi);
            poiRect.put(((long)(x + 10)) * 10000 + (y + 10), new SppRect(new Rectangle(x - poiRadius, y - poiRadius, 2 * poiRadius, 2 * poiRadius), poi));
            g.translate(-x, -y);
        }
    }

    /**
     * Projects the zone with GeoLib against the wrapped viewport, then fills it, outlines it and
     * records its hit box; when projection gives null nothing is drawn or indexed.
     */
    private void paintPolygonPOI(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, RouteForecastPolygonPOI poi) {
        g.setStroke(new BasicStroke(2f));
        Polygon polygon = GeoLib.toPolygon(poi.getPoints(), map, mapBounds);
        if (polygon != null) {
            // Speed zones (numSpeed other than -1) use the gray outline and the dark translucent
            // fill, and ordinary zones use blue.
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
            java.awt.geom.Rectangle2D shapeBounds = polygon.getBounds2D();
            // Key is built from the bounds' lower-right corner, (maxX)*10000 + maxY, so the tail
            // scan from a click to its left or above reaches it.
            poiRect.put((long)((shapeBounds.getX() + shapeBounds.getWidth()) * 10000d + shapeBounds.getY() + shapeBounds.getHeight()), new SppRect(polygon, poi));
            if (paintLabels) {
                double x = shapeBounds.getCenterX();
                double y = shapeBounds.getCenterY();
                g.translate(x, y);
                // The label is centred on the bounding box, which can lie outside a concave zone.
                VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName(), poi.getDescription());
                g.translate(-x, -y);
            }
        }
        // Puts the 1 px stroke back so later painters do not inherit the 2 px stroke set above.
        g.setStroke(new BasicStroke(1));
    }

    /**
     * Отрисовка точки-пои; при редактировании положения рисуются четыре стрелки
     */
    private boolean renderSingplePointPOI(Graphics2D g, JXMapViewer map, RouteForecastSinglePointPOI poi) {
        // Draws at the origin because the caller has already translated the graphics to the
        // point's screen position; the return value is always true.
        g.setColor(poiColor);
        g.fillOval(-poiRadius, -poiRadius, 2 * poiRadius, 2 * poiRadius);
        // The selected point gets no label, which leaves room for the arrows below.
        if (paintLabels && poi != editingPOI) {
            g.translate(poiRadius, 0);
            VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName());
            g.translate(-poiRadius, 0);
        }
        if (poi == editingPOI && poiPositionEditing) {
            g.setColor(poiColor);
            // Four triangles 6 to 12 px from the centre, one on each side, mark a point that can
            // be dragged.
            g.fillPolygon(new int[]{-4, 4, 0}, new int[]{-12, -12, -6}, 3);
            g.fillPolygon(new int[]{-4, 4, 0}, new int[]{12, 12, 6}, 3);
            g.fillPolygon(new int[]{-12, -12, -6}, new int[]{4, -4, 0}, 3);
            g.fillPolygon(new int[]{12, 12, 6}, new int[]{4, -4, 0}, 3);
        }
        return true;
    }

    @Override
    public void paramsUpdated(Map<RouteForecastModel.Param, Object> params, RouteForecastModel.Param... updatedParams) {
        // Only the parameters listed in updatedParams are handled; entries for other parameters in
        // params are ignored.
        for (RouteForecastModel.Param param : updatedParams) {
            if (param == RouteForecastModel.Param.POI_PAINTING) {
                Boolean enabled = (Boolean) params.get(RouteForecastModel.Param.POI_PAINTING);
                // A missing flag counts as false; the map is repainted only when the value
                // actually changes.
                if (enabled == null) enabled = new Boolean(false);
                if (this.enabled != enabled) {
                    this.enabled = enabled;
                    map.repaint();
                }
            } else if (param == RouteForecastModel.Param.POI_LABEL_PAINTING) {
                Boolean paintLabels = (Boolean) params.get(RouteForecastModel.Param.POI_LABEL_PAINTING);
                if (paintLabels == null) paintLabels = new Boolean(false);
                if (this.paintLabels != paintLabels) {
                    this.paintLabels = paintLabels;
                    map.repaint();
                }
            } else if (param == RouteForecastModel.Param.POIS) {
                pois = (Set<RouteForecastAbstractPOI>) params.get(RouteForecastModel.Param.POIS);
                log.info("pois="+pois);

                // When the model has no POI set, it loads one with DBProvider for id 0 and sets it
                // as POIS in the model; this field is replaced only when that set is reported back
                // through this method.
                if(pois==null)
                {model.setParam(RouteForecastModel.Param.POIS,DBProvider.RouteFindergetPOIsTest(0L),true);}
                map.repaint();
            } else if (param == RouteForecastModel.Param.NEW_SINGLE_POINT_POI && enabled) {
                Point clickedPoint = (Point) params.get(RouteForecastModel.Param.NEW_SINGLE_POINT_POI);
                log.info("clickedPoint="+clickedPoint);
                newSinglePointPOI(clickedPoint);
            } else if (param == RouteForecastModel.Param.NEW_POLYGON_POI) {
                // The parameter is parsed as an Integer from its string form and widened to long;
                // a value of 0 makes newPolygonPOI take the route id from the dialog, and
                // non-numeric text throws NumberFormatException.
                long routId = Integer.valueOf(model.getParam(RouteForecastModel.Param.NEW_POLYGON_POI).toString());
                newPolygonPOI(routId, false);
            } else if (param == RouteForecastModel.Param.EDIT_POLYGON_POI) {
                RouteForecastPolygonPOI polygonPOI = (RouteForecastPolygonPOI)model.getParam(RouteForecastModel.Param.EDIT_POLYGON_POI);
                // A null value ends zone editing; the zone is saved and released only when it has
                // at least three points, otherwise editingPOI stays set and position editing
                // remains on.
                if(polygonPOI==null&&editingPOI!=null)
                if(editingPOI instanceof RouteForecastPolygonPOI){
                    if(((RouteForecastPolygonPOI)editingPOI).getPoints().size()>2){//сохранить зону, только если в ней больше двух точек
                    savePOI(editingPOI,false);
                    editingPOI=null;
                }}
                // Any other value keeps editing on, because editingPOI is still set.
                poiPositionEditing = editingPOI != null;
                map.repaint();
            }
            //SPEED
            else if (param == RouteForecastModel.Param.NEW_POLYGON_SPEED) {
                // Same flow as NEW_POLYGON_POI, but the speed-zone dialog is used and the zone
                // gets a speed number.
                long routId = Integer.valueOf(model.getParam(RouteForecastModel.Param.NEW_POLYGON_SPEED).toString());
                newPolygonPOI(routId, true);
            } else if (param == RouteForecastModel.Param.EDIT_POLYGON_SPEED) {
                RouteForecastPolygonPOI polygonPOI = (RouteForecastPolygonPOI)model.getParam(RouteForecastModel.Param.EDIT_POLYGON_SPEED);
                // Same finishing rule as for ordinary zones: a null value saves a zone of three or
                // more points as a speed zone and clears the selection.
                if(polygonPOI==null&&editingPOI!=null)
                if(editingPOI instanceof RouteForecastPolygonPOI){
                    if(((RouteForecastPolygonPOI)editingPOI).getPoints().size()>2){//сохранить зону, только если в ней больше двух точек
                    savePOI(editingPOI,true);
                    editingPOI=null;
                }}
                poiPositionEditing = editingPOI != null;
                log.info("Polygon Speed");
                map.repaint();
            }
        }
    }

    @Override
    public void destroy(JXMapViewer map, RouteForecastModel model) {
        // Listeners are removed from the map passed in, not from the field, so clearing the field
        // first does no harm.
        this.map = null;
        model.removeModelListener(this);
        this.model = null;
        map.removeMouseListener(mouseListener);
        map.removeMouseMotionListener(mouseListener);
        map.removePropertyChangeListener("zoom", this);
        popupMenu = null;
    }

    @Override
    public void init(JXMapViewer map, RouteForecastModel model) {
        // Must run before any model notification or mouse event, because those handlers use map,
        // model and popupMenu without null checks.
        this.map = map;
        map.addMouseListener(mouseListener);
        map.addMouseMotionListener(mouseListener);
        map.addPropertyChangeListener("zoom", this);
        model.addModelListener(this);
        this.model = model;
        // Reads the current flags and POI set straight from the model so the painter starts in
        // step with it; missing flags count as false, and a null POI set is tolerated by doPaint.
        Boolean enabled = (Boolean) model.getParam(RouteForecastModel.Param.POI_PAINTING);
        this.enabled = enabled != null ? enabled : false;
        Boolean paintLabels = (Boolean) model.getParam(RouteForecastModel.Param.POI_LABEL_PAINTING);
        pois = (Set<RouteForecastAbstractPOI>) model.getParam(RouteForecastModel.Param.POIS);
        this.paintLabels = paintLabels != null ? paintLabels : false;
        popupMenu = initPopup();
    }

    /**
     * Создание новой точки-пои
     */
    private void newSinglePointPOI(Point point) {
        // The click is converted to geo coordinates first, so the map position is fixed before the
        // dialog opens.
        GeoPosition geo = pixelToGeo(point);
        RouteForecastPOIParamDialog dialog = new RouteForecastPOIParamDialog(map, false);
        dialog.setVisible(true);
        String name = dialog.getName();
        String description = dialog.getDescription();
        String statusZID=dialog.getStatusZID();
        String statusTCID=dialog.getStatusTCID();
        String statusExitZID=dialog.getStatusExitZID();
        String statusExitTCID=dialog.getStatusExitTCID();
        String numDoc=dialog.getNumDoc();
        String timeBin=dialog.getTimeOfBin();
        boolean start=dialog.getStart();
        // The dialog's start and end booleans are stored as "Y" or "N" strings.
        String sta=start?"Y":"N";
        boolean end=dialog.getEnd();
        String en=end?"Y":"N";
        long routeID = dialog.getRouteID();
        if (name == null || description == null) return;///нет отрисовки, если нажали отмену в диалоге
        // Id 0 is passed for a point that has not been saved yet.
        RouteForecastSinglePointPOI poi = new RouteForecastSinglePointPOI(0, name, description,statusZID,statusExitZID,statusTCID,statusExitTCID,numDoc,timeBin,sta,en, routeID, geo);
        log.info("name point = " + poi.getName()+", ID = "+poi.getId());
        // Added to the shared set before saving, so it appears on the next repaint while the save
        // runs in the background.
        pois.add(poi);
        savePOI(poi,false);
        map.repaint();
    }

    /**
     * Создание новой зоны-пои
     */
    private void newPolygonPOI(long routeID, boolean flagSpeed) {
        if (!flagSpeed) {
            RouteForecastPOIParamDialog dialog = new RouteForecastPOIParamDialog(map, true);
            dialog.setVisible(true);
            String name = dialog.getName();
            String description = dialog.getDescription();
            String statusZID=dialog.getStatusZID();
            String statusTCID=dialog.getStatusTCID();
            String statusExitZID=dialog.getStatusExitZID();
            String statusExitTCID=dialog.getStatusExitTCID();
            String numDoc=dialog.getNumDoc();
            String timeBin=dialog.getTimeOfBin();
            boolean start=dialog.getStart();
            String sta=start?"Y":"N";
            boolean end=dialog.getEnd();
            String en=end?"Y":"N";
            // A route id of 0 from the caller means the route chosen in the dialog is used.
            if (routeID == 0) routeID = dialog.getRouteID();
            log.info("statusZID = "+statusZID+"statusTCID = "+statusTCID+"statusExitZID = "+statusExitZID+"statusExitTCID = "+statusExitTCID);
            if (name == null || description == null) return;///нет отрисовки, если нажали отмену в диалоге
            // The zone starts with an empty point list and is not saved here; it is saved when
            // EDIT_POLYGON_POI is cleared and it has three or more points.
            RouteForecastPolygonPOI poi = new RouteForecastPolygonPOI(0, name, description,statusZID,statusExitZID,statusTCID,statusExitTCID,numDoc,timeBin,sta,en,  routeID, new LinkedList<>());
            pois.add(poi);
            editingPOI = poi;
            // Puts the new zone into the model as the zone being edited; this painter's own
            // notification handler then turns position editing on for it.
            model.setParam(RouteForecastModel.Param.EDIT_POLYGON_POI, poi);
        } else {
            RouteForecastPOIParamSpeedDialog dialog = new RouteForecastPOIParamSpeedDialog(map, true);
            dialog.setVisible(true);
            String name = dialog.getName();
            String description = dialog.getDescription();
            long numberSpeed = dialog.getNumSpeed();
            if (routeID == 0) routeID = dialog.getRouteID();
            if (name == null || description == null) return;///нет отрисовки, если нажали отмену в диалоге
            // This constructor takes the speed number, which marks the zone as a speed zone for
            // painting, menus and saving.
            RouteForecastPolygonPOI poi = new RouteForecastPolygonPOI(0, name, description, numberSpeed, routeID, new LinkedList<>());
            pois.add(poi);
            editingPOI = poi;
            model.setParam(RouteForecastModel.Param.EDIT_POLYGON_SPEED, poi);
        }
    }

    /**
     * Конвертация из пикселей экрана в гео координаты
     */
    private GeoPosition pixelToGeo(Point point) {
        // Finds the map centre in world pixels, then adds the click's offset from the component
        // centre. For example, centre (5000,3000), an 800x600 component and a click at (500,100)
        // give (5100,2800); the result is truncated to whole pixels.
        java.awt.geom.Point2D centerLocation = map.getTileFactory().geoToPixel(map.getCenterPosition(), map.getZoom());
        java.awt.geom.Point2D pointMapBitmapLocationPoint = new java.awt.geom.Point2D.Double(
                (int) (centerLocation.getX() + (point.getX() - map.getBounds().width / 2)),
                (int) (centerLocation.getY() + (point.getY() - map.getBounds().height / 2)));
        return map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, map.getZoom());
    }

    /**
     * Hit-test record for one painted shape; only bounds is used in the search, so a click
     * anywhere inside a zone's bounding rectangle selects the zone.
     */
    private static class SppRect {
        Rectangle bounds;
        Polygon shape;

        RouteForecastAbstractPOI poi;

        public SppRect(Rectangle bounds, RouteForecastSinglePointPOI poi) {
            this.bounds = bounds;
            this.poi = poi;
        }

        public SppRect(Polygon polygon, RouteForecastPolygonPOI poi) {
            this.bounds = polygon.getBounds();
            this.poi = poi;
            shape = polygon;
        }
    }

    private class SPPMouseAdapter extends MouseAdapter {
        RouteForecastAbstractPOI clickedPOI = null;
        /**
         * Pan state saved when a drag starts, so it can be restored on release.
         */
        boolean mapPanParam;
        private Point prevDragPoint;

        @Override
        public void mousePressed(MouseEvent e) {
            if (!enabled) return;
            clickedPOI = getClickedPOI(e);
            // Pressing a single point while position editing is on turns panning off, so the drag
            // moves the point instead of the map.
            if (clickedPOI != null && clickedPOI instanceof RouteForecastSinglePointPOI && poiPositionEditing) {
                mapPanParam = map.isPanEnabled();
                map.setPanEnabled(false);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (!enabled) return;
            RouteForecastAbstractPOI clickedPOI = getClickedPOI(e);
            if (clickedPOI != null) {
                // The popup is shown before setPOIForEditing runs, but its actions read editingPOI
                // only when an item is chosen, by which time this click has set it.
                if (e.getButton() == MouseEvent.BUTTON3)
                    popupMenu.show(map, e.getPoint().x, e.getPoint().y);

                setPOIForEditing(clickedPOI);
                map.repaint();
                // Consuming the click keeps it from reaching listeners registered after this one.
                e.consume();
            } else {
                // A click on empty map releases only a selected single point; a selected zone
                // stays selected.
                setPOIForEditing(null);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Only a drag started on a single point in position-edit mode restores panning and
            // saves the new position; the save type follows the speed number.
            if (clickedPOI != null && clickedPOI instanceof RouteForecastSinglePointPOI && poiPositionEditing) {
                map.setPanEnabled(mapPanParam);
                if (clickedPOI.getNumSpeed() == -1) {savePOI(clickedPOI,false);} else {savePOI(clickedPOI,true);}
                clickedPOI = null;
            }
            // Resets the drag trail so the next drag starts its repaint rectangle from scratch.
            prevDragPoint = null;

        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (clickedPOI != null && clickedPOI instanceof RouteForecastSinglePointPOI && poiPositionEditing) {
                ((RouteForecastSinglePointPOI) clickedPOI).setPoint(pixelToGeo(e.getPoint()));
                map.repaint(getUpdateRectangle(e.getPoint()));
            }
        }

        /**
         * Returns the area that covers both the previous and the current drag position plus a 20
         * px margin. For example, prev (100,100) and current (130,90) give Rectangle(80,70,70,50);
         * on the first drag step both positions are the same.
         */
        private Rectangle getUpdateRectangle(Point point) {
            if (prevDragPoint == null) {
                prevDragPoint = point;
            }
            int delta = 20;
            Rectangle r = new Rectangle(Math.min(point.x, prevDragPoint.x) - delta, Math.min(point.y, prevDragPoint.y) - delta, Math.abs(point.x - prevDragPoint.x) + 2 * delta, Math.abs(point.y - prevDragPoint.y) + 2 * delta);
            prevDragPoint = point;
            return r;
        }

        private RouteForecastAbstractPOI getClickedPOI(MouseEvent e) {
            // Hit-testing relies on the key layout from painting: x*10000 + y. Entries are scanned
            // in key order from the click's own key. Each entry's bounds are tested before its key
            // is compared with maxIndex, and the scan goes on past maxIndex, because a zone is
            // keyed by its right edge. The layout only orders by x while y stays within 0..9999.
            long startIndex = (long) e.getPoint().x * 10000 + e.getPoint().y;
            // Upper bound of a point's key for this click, 10 px right and down.
            long maxIndex = (long) (e.getPoint().x + 10) * 10000 + e.getPoint().y + 10;
            SortedMap<Long, SppRect> tail = poiRect.tailMap(startIndex);
            for (Map.Entry<Long, SppRect> entry : tail.entrySet()) {
                if (entry.getValue().bounds.contains(e.getPoint()))
                    return entry.getValue().poi;
                if (entry.getKey() > maxIndex) continue;
            }
            return null;
        }
    }

    /**
     * Builds the three-item context menu; every action works on editingPOI as it is when the item
     * is chosen and does nothing when it is null.
     */
    private JPopupMenu initPopup() {
        JPopupMenu popup = new JPopupMenu();

        JMenuItem editName = new JMenuItem("Изменить название");
        editName.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                log.info("editingPOI=" + editingPOI);
                if (editingPOI == null) return;
                // numSpeed -1 picks the full POI dialog, and any other value picks the speed
                // dialog.
                if (editingPOI.getNumSpeed() == -1) {
                    RouteForecastPOIParamDialog dialog = new RouteForecastPOIParamDialog(map, editingPOI.getName(), editingPOI.getDescription(),editingPOI.getStatusZID(),editingPOI.getStatusTCID(),editingPOI.getStatusExitZID(),editingPOI.getStatusExitTCID(),editingPOI.getNumDoc(),editingPOI.getTimeBin(), editingPOI.getStart(),editingPOI.getEnd(), editingPOI.getRouteID(), editingPOI instanceof RouteForecastPolygonPOI);
                    dialog.setVisible(true);
                    String name = dialog.getName();
                    String description = dialog.getDescription();
                    String statusZID=dialog.getStatusZID();
                    String statusTCID=dialog.getStatusTCID();
                    String statusExitZID=dialog.getStatusExitZID();
                    String statusExitTCID=dialog.getStatusExitTCID();
                    String numDoc=dialog.getNumDoc();
                    String timeBin=dialog.getTimeOfBin();
                    boolean start=dialog.getStart();
                    String sta=start?"Y":"N";
                    boolean end=dialog.getEnd();
                    String en=end?"Y":"N";
                    // Null name or description means the dialog was cancelled, and the POI is left
                    // unchanged.
                    if (name == null || description == null) return;///ничего не делаем, если нажали отмену в диалоге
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
                    savePOI(editingPOI,false);
                    // Only labels show the name and description, so a repaint is needed only when
                    // labels are visible.
                    if (paintLabels) map.repaint();
                } else {/*SPEED*/
                    RouteForecastPOIParamSpeedDialog dialog = new RouteForecastPOIParamSpeedDialog(map, editingPOI.getName(), editingPOI.getDescription(), editingPOI.getNumSpeed(), editingPOI.getRouteID(), editingPOI instanceof RouteForecastPolygonPOI);
                    dialog.setVisible(true);
                    String name = dialog.getName();
                    String description = dialog.getDescription();
                    long numSpeed = dialog.getNumSpeed();
                    if (name == null || description == null) return;///ничего не делаем, если нажали отмену в диалоге
                    editingPOI.setName(name);
                    editingPOI.setDescription(description);
                    editingPOI.setNumSpeed(numSpeed);
                    savePOI(editingPOI, true);
                    if (paintLabels) map.repaint();
                }
            }
        });

        JMenuItem edit = new JMenuItem("Изменить позицию");
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                log.info("editingPOI=" + editingPOI);
                if (editingPOI == null) return;
                // For a zone, the model's edit parameter is set as well; for a point, this flag
                // alone enables the arrows and dragging.
                if (editingPOI instanceof RouteForecastPolygonPOI)
                    model.setParam(RouteForecastModel.Param.EDIT_POLYGON_POI, editingPOI);
                poiPositionEditing = true;
                map.repaint();
            }
        });
        JMenuItem delete = new JMenuItem("Удалить");
        delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (editingPOI == null) return;
                int result = JOptionPane.showConfirmDialog(map, "Удалить " + (editingPOI instanceof RouteForecastSinglePointPOI ? "точку?" : "гео зону?"), "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    // The POI stays in the set but is marked deleted, which doPaint skips; the
                    // save then stores the deleted state.
                    editingPOI.delete();
                    if (editingPOI.getNumSpeed() == -1) {savePOI(editingPOI,false);} else{savePOI(editingPOI,true);}
                    editingPOI = null;
                    map.repaint();
                }
            }
        });

        popup.add(editName);
        popup.add(edit);
        popup.add(delete);
        return popup;

    }

    /**
     * Registered only for "zoom" changes; a zoom change cancels single-point editing because the
     * point's screen position changes. Panning is not restored and no repaint is requested.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (editingPOI != null && editingPOI instanceof RouteForecastSinglePointPOI) {
            editingPOI = null;
            poiPositionEditing = false;
            log.info("cancel editing point if zoom! poiPositionEditing = " + poiPositionEditing);
        }
    }

    /**
     * Сохранение точки в БД
     */
    private void savePOI(final RouteForecastAbstractPOI poi,final boolean flagSpeed) {
        // Each save runs on a new thread, so the Swing event thread does not wait on storage, and
        // saves started close together may run at the same time.
        if (poi instanceof RouteForecastSinglePointPOI) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    RouteForecastSinglePointPOIHelper.savePOI((RouteForecastSinglePointPOI) poi);
                }
            };
            t.start();
        } else if (poi instanceof RouteForecastPolygonPOI) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The helper's speed flag comes from the POI's speed number, -1 meaning an
                    // ordinary zone.
                    if (poi.getNumSpeed() == -1) {
                RouteForecastPolygonPOIHelper.savePOI((RouteForecastPolygonPOI) poi,false);} else {
                        RouteForecastPolygonPOIHelper.savePOI((RouteForecastPolygonPOI) poi,true);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * A non-null POI only becomes the selection; null clears the selection only when it is a
     * single point, and then it also ends position editing and turns panning back on.
     */
    private void setPOIForEditing(RouteForecastAbstractPOI poi) {
        if (poi != null) {
            editingPOI = poi;
            log.info("point editing = " + editingPOI);
        } else
        if (editingPOI != null && editingPOI instanceof RouteForecastSinglePointPOI) {
            poiPositionEditing = false;
            log.info("cancel editing point! poiPositionEditing = " + poiPositionEditing);
            map.setPanEnabled(true);
            editingPOI = null;
            map.repaint();
        }
    }
}
