/*
 * Lets the user draw and edit a single field outline as a polygon over a JXMapViewer, and paints
 * it with an optional area label. While the painter is enabled, FieldMouseAdapter turns clicks,
 * presses and drags into operations on the current Field. Field keeps each vertex both as a screen
 * point and as a GeoPosition. doPaint recomputes the screen points from the geo positions whenever
 * zoom, center or size change. Each committed change goes through Field.notifyListener to
 * fieldDataChagned, which recalculates the area and forwards the outline to the listener. init
 * must be called before setEnabled, setEditingField or reset, since all of them use map.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.util.GeoLib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Класс обеспечивает отрисовку контуров полей для заданий на маршрут на
 * слое компонента JXMapViewer.
 * 
 * Рисование и редактирование полей включаются и выключаются настройкой
 * свойства Enabled
 * 
 * Рисование осуществляется добавление точек по клику левой кнопки мыши,
 * завершение - двойным кликом.
 * 
 * Редактирование осуществляется перетаскиванием точек левой кнопкой мыши,
 * добавление новых точек - перетаскиванием линии контура
 * 
 */
public class RouteTaskMapFieldPainter extends AbstractPainter<JXMapViewer> {

    private static final Log log = LogFactory.getLog(RouteTaskMapFieldPainter.class);

    /**
     * Shared formatter for the area label: at most one fraction digit, with grouping, in the
     * default locale.
     */
    private final static NumberFormat nf = NumberFormat.getInstance();

    static {
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(true);
    }

    /**
     * шрифт для надписи площади
     */
    private final Font areaFont;

    /**
     * цвет надписи
     */
    private final Color textColor;

    /**
     * цвет закраски полигона поля
     */
    private final Color fillColor;
    /**
     * цвет контура поля
     */
    private final Color borderColor;

    /**
     * редактируемое поле
     */
    private Field editingField;
    /**
     * mouse adapter associated with the MapViewer
     */
    private FieldMouseAdapter mouseAdapter = new FieldMouseAdapter();

    /**
     * ссылка на связанный компонент отрисовки карты
     */
    private JXMapViewer map;

    /**
     * 2D прямоугольник, соответствующий границам отображаемой карты
     */
    private Rectangle2D mapBounds;

    /**
     * состояние режима работы отрисовщика полигонов полей
     */
    private boolean enabled = false;

    /**
     * площадь контролируемого поля
     */
    private double area;
    /**
     * уровень масштабирования карты
     */
    private int oldZoom;
    /**
     * центр текущей отображаемой области
     */
    private Point2D oldCenter = new Point(0, 0);
    /**
     * размеры компонента при последней отрисовке
     */
    private int oldWidth;
    /**
     * oldZoom, oldCenter, oldWidth and oldHeight describe the view as it was last laid out.
     * doPaint compares them with the current map to decide whether screen coordinates must be
     * recomputed.
     */
    private int oldHeight;

    /**
     * Receives each committed outline through fieldDataChagned. It may be null, in which case only
     * the area is updated.
     */
    private RouteTaskFieldChangeListener listener;

    /**
     * отрисовывать ли значение площади
     */
    protected boolean areaPainted;

    /**
     * Представляет точку контура
     */
    public static class FieldPoint extends Point {
        /**
         * Side in pixels of the square handle around a vertex, used both for hit testing and for
         * the drawn dot.
         */
        public final static int VISIBLE_SIZE = 10;
        /**
         * Square hit area centered on the point. For a point at (100,50) it spans x 95..104 and y
         * 45..54. Both setLocation overrides keep it in step with the point.
         */
        private Rectangle bounds;
        private GeoPosition position;

        public FieldPoint(Point p, GeoPosition position) {
            super(p);
            this.position = position;
            bounds = new Rectangle(x - VISIBLE_SIZE / 2, y - VISIBLE_SIZE / 2,
                    VISIBLE_SIZE, VISIBLE_SIZE);
        }

        /**
         * Hit test used by dragging, removal and the duplicate-click check. It tests the handle
         * square, not the exact pixel.
         */
        public boolean contains(Point p) {
            return bounds.contains(p);
        }

        @Override
        public void setLocation(Point p) {
            super.setLocation(p);
            bounds.setLocation((int) (p.getX() - VISIBLE_SIZE / 2), (int) (p
                    .getY() - VISIBLE_SIZE / 2));
        }

        @Override
        public void setLocation(int x, int y) {
            super.setLocation(x, y);
            bounds.setLocation(x - VISIBLE_SIZE / 2, y - VISIBLE_SIZE / 2);
        }

        public GeoPosition getPosition() {
            return position;
        }

        public void setPosition(GeoPosition position) {
            this.position = position;
        }
    }

    /**
     * Класс, представляющий контур поля
     * 
     */
    private static class Field {

        /**
         * Название поля
         */
        private String name;

        /**
         * Список точек контура поля, исчисляемых в экранных координатах
         */
        private List<FieldPoint> points = new ArrayList<FieldPoint>();

        /**
         * Точка контура, которая сейчас редактируется
         */
        private FieldPoint editingPoint;

        // index of the editingPoint in the points list
        private int editingPointIndex = -1;

        // полигон контура поля
        private Polygon polygon = new Polygon();

        /**
         * Back reference used to reach the painter's map and mapBounds, and to report changes
         * through fieldDataChagned.
         */
        private RouteTaskMapFieldPainter painter;

        public Field(RouteTaskMapFieldPainter painter) {
            this.painter = painter;
        }

        /**
         * Builds a closed outline from stored geo positions. With null or fewer than three
         * positions the field stays empty. It needs painter.map and painter.mapBounds to be set
         * already, because screen coordinates are computed immediately.
         */
        public Field(RouteTaskMapFieldPainter painter, List<GeoPosition> data) {
            this.painter = painter;
            if (data == null || data.size() <= 2) {
                return;
            }
            for (GeoPosition position : data) {
                // Screen location is a placeholder here; update2DPositions overwrites it from the
                // geo position.
                points.add(new FieldPoint(new Point(0, 0), position));
            }
            update2DPositions(painter.map, painter.mapBounds);
        }

        /**
         * append new point to the end of point list and start editing of (x+1)
         * point
         */
        void newPoint(Point p, GeoPosition position) {
            // In drawing mode the current rubber-band point is committed to the list before a new
            // one is started. On the very first call nothing is committed and the new point
            // becomes the rubber band at index 0.
            boolean drawing = isInitialDrawMode();
            if (drawing) {
                points.add(editingPoint);
            }
            editingPoint = new FieldPoint(p, position);
            polygon.addPoint((int) editingPoint.getX(), (int) editingPoint
                    .getY());
            // An index equal to points.size() marks the rubber-band point as trailing after the
            // list, which is what isInitialDrawMode tests.
            editingPointIndex = points.size();
            if (drawing) {
                // Only commits are reported. The first call of a new field creates the rubber band
                // without notifying.
                notifyListener();
            }
        }

        /**
         * Moves whichever point is being edited, either the trailing rubber-band point or a
         * dragged vertex. The polygon arrays are patched in place at the same index, so the
         * polygon must already contain that slot.
         */
        void moveEditingPointTo(Point p, GeoPosition position) {
            if (editingPoint != null) {
                editingPoint.setLocation((int) p.getX(), (int) p.getY());
                editingPoint.setPosition(position);
                polygon.xpoints[editingPointIndex] = (int) p.getX();
                polygon.ypoints[editingPointIndex] = (int) p.getY();
                // The polygon caches its bounds, so they must be dropped after editing the arrays
                // directly.
                polygon.invalidate();
            }
        }

        /**
         * Ends drawing on a double click, but only once at least three points are committed. With
         * fewer, drawing simply continues.
         */
        void fixLastPoint() {
            if (isInitialDrawMode() && points.size() > 2) {
                // The first click of a double click has normally already committed a point at this
                // spot, so a coinciding rubber-band point is dropped instead of being appended
                // twice.
                if (!editingPoint.getLocation().equals(
                        points.get(points.size() - 1).getLocation())) {
                    points.add(editingPoint);
                    notifyListener();
                }
                editingPoint = null;
                editingPointIndex = -1;
                // The rebuilt polygon no longer has the trailing slot, so the outline is now just
                // the committed points.
                updatePolygon();
            }
        }

        boolean isOverExistingPoint(Point mouseLocation) {
            for (FieldPoint fp : points) {
                if (fp.contains(mouseLocation)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts dragging the first vertex whose handle contains the mouse. It refuses while any
         * point is being edited, which includes the whole drawing phase.
         */
        boolean setPointForDragging(Point mouseLocation) {
            if (editingPoint == null) {
                for (int i = 0; i < points.size(); i++) {
                    FieldPoint fp = points.get(i);
                    if (fp.contains(mouseLocation)) {
                        editingPoint = fp;
                        editingPointIndex = i;
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * Reports the outline only once the drag ends, not on every mouse move.
         */
        void fixDraggedPoint() {
            if (isPointDraggingMode()) {
                editingPoint = null;
                editingPointIndex = -1;
                notifyListener();
            }
        }

        /**
         * Dragging mode means the edited point is one of the committed vertices, as opposed to the
         * trailing rubber-band point.
         */
        boolean isPointDraggingMode() {
            if (editingPoint != null && editingPointIndex >= 0
                    && editingPointIndex < points.size()) {
                return true;
            }
            return false;
        }

        boolean isInitialDrawMode() {
            if (editingPoint != null && editingPointIndex == points.size()) {
                return true;
            }
            return false;
        }

        /**
         * нужно вставить новую точку, если курсор находится на расстоянии не
         * больше 3 точек до линии
         * 
         * @param p -
         *            экранные координаты вставки
         * @param position -
         *            географические координаты вставки
         */
        boolean insertPoint(Point p, GeoPosition position) {
            // Insertion is only allowed on a finished outline that is not being dragged.
            if (isInitialDrawMode() || isPointDraggingMode()) {
                return false;
            }
            for (int i = 0; i < points.size(); i++) {
                // Edge i runs from the previous vertex to vertex i. For i equal to 0 the previous
                // vertex is the last one, so the closing edge is tested too.
                FieldPoint A = i == 0 ? points.get(points.size() - 1) : points
                        .get(i - 1);
                FieldPoint B = points.get(i);
                double minX = Math.min(A.getX(), B.getX());
                double minY = Math.min(A.getY(), B.getY());
                double maxX = Math.max(A.getX(), B.getX());
                double maxY = Math.max(A.getY(), B.getY());

                // p must lie inside or on the bounding box of the edge. This keeps the line test
                // from matching points beyond the segment's ends.
                if (minX <= p.getX() && p.getX() <= maxX && minY <= p.getY()
                        && p.getY() <= maxY) {
                    // проверяем расстояние от точки до прямой
                    double a = B.getY() - A.getY();
                    // a, b and c are the coefficients of the line ax + by + c = 0 through A and B.
                    // For example, c works out to Ay·Bx − Ax·By.
                    double b = A.getX() - B.getX();
                    double c = A.getX() * (A.getY() - B.getY()) + A.getY()
                            * (B.getX() - A.getX());

                    // Signed perpendicular distance from p to that line. For A(0,0), B(10,10) and
                    // p(6,4): a=10, b=−10, c=0, so d = 20/√200 ≈ 1.41.
                    double d = (a * p.getX() + b * p.getY() + c)
                            / Math.sqrt(a * a + b * b);

                    // The threshold is integer arithmetic: 10/2 − 1 = 4 pixels, so the example
                    // above is inserted.
                    if (Math.abs(d) < FieldPoint.VISIBLE_SIZE / 2 - 1) {
                        FieldPoint newPoint = new FieldPoint(p, position);
                        // Inserting at i places the new vertex between A and B. For i equal to 0
                        // it goes at the head of the list, between the last and first vertex.
                        points.add(i, newPoint);
                        updatePolygon();
                        // The new vertex immediately becomes the dragged point, so the same
                        // press-and-drag gesture positions it. The listener is told on release.
                        editingPoint = newPoint;
                        editingPointIndex = i;
                        return true;
                    }
                }
            }
            return false;
        }

        private void updatePolygon() {
            // The array gets one extra slot while drawing, so the rubber-band point closes the
            // preview polygon back to the first vertex.
            int arraySize = points.size()
                    + ((editingPoint != null && editingPointIndex == points
                            .size()) ? 1 : 0);
            int[] xpoints = new int[arraySize];
            int[] ypoints = new int[arraySize];
            for (int j = 0; j < points.size(); j++) {
                xpoints[j] = points.get(j).x;
                ypoints[j] = points.get(j).y;
            }
            // если находимся в режиме дорисовки контура - добавляем
            // редактируемую точку вслед за последней точкой
            if (editingPoint != null && editingPointIndex == points.size()) {
                xpoints[arraySize - 1] = editingPoint.x;
                ypoints[arraySize - 1] = editingPoint.y;
            }
            polygon = new Polygon(xpoints, ypoints, arraySize);
        }

        /**
         * Right-click removal of the first vertex whose handle contains the mouse. It reports and
         * rebuilds the polygon only when something was removed.
         */
        boolean removePoint(Point mouseLocation) {
            // Removal refuses at three points or fewer, so at least three always remain.
            if (points.size() < 4) {
                return false;
            }
            for (Iterator<FieldPoint> it = points.iterator(); it.hasNext();) {
                FieldPoint point = it.next();
                if (point.contains(mouseLocation)) {
                    it.remove();
                    updatePolygon();
                    notifyListener();
                    return true;
                }
            }
            return false;
        }

        public Polygon getPolygon() {
            return polygon;
        }

        public List<FieldPoint> getPoints() {
            return points;
        }

        /**
         * пересчитываем 2-мерные координаты полей на экране в соответствии с
         * географическими координатами полей и текущими границами отрисовываемой
         * области карты
         * 
         * @param map -
         *            ссылка на связанный компонент JXMapViewer
         * @param mapBounds -
         *            собственно границы отрисовываемой области карты
         */
        void update2DPositions(JXMapViewer map, Rectangle2D mapBounds) {
            // Converts each geo position to world pixels at the current zoom, then subtracts the
            // origin of the visible area to get component coordinates.
            for (FieldPoint p : points) {
                Point2D point = map.getTileFactory().geoToPixel(
                        p.getPosition(), map.getZoom());
                int x = (int) (point.getX() - mapBounds.getX());
                int y = (int) (point.getY() - mapBounds.getY());
                p.setLocation(x, y);
            }
            // The rubber-band point is not in the list, so only committed vertices are
            // repositioned here. The polygon is then rebuilt from them.
            updatePolygon();
        }

        private void notifyListener() {
            // toGeoList yields null while fewer than three points are committed. fieldDataChagned
            // then keeps the previous area.
            painter.fieldDataChagned(RouteTaskMapFieldPainter.toGeoList(this));
        }

    }

    /**
     * The colors and font are fixed for the painter's lifetime. A null font disables the area
     * label.
     */
    public RouteTaskMapFieldPainter(Color textColor, Color fillColor,
            Color borderColor, Font textFont) {
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.areaFont = textFont;
    }

    /**
     * Получаем ссылку на компонент отображения карты, чтобы правильно
     * интерпретировать точки
     */
    public void init(JXMapViewer map) {
        this.map = map;
    }

    public void destroy(JXMapViewer map) {
        this.map = null;
    }

    /**
     * A zoom change recomputes the visible bounds from scratch. A pan only shifts the cached
     * bounds by the center movement, both measured in world pixels.
     */
    private void updateMapBounds() {
        if (oldZoom != map.getZoom()) {
            mapBounds = GeoLib.getMapBounds(map);
            oldZoom = map.getZoom();
            oldCenter = map.getCenter();
        } else {
            // если текущий центр не равен старому - сдвигаем границы отрисовки
            if (!oldCenter.equals(map.getCenter())) {
                Point2D newCenter = map.getCenter();
                // рассчитываем сдвиг
                ((Rectangle2D.Double) mapBounds).x = ((Rectangle2D.Double) mapBounds).x
                        + (newCenter.getX() - oldCenter.getX());
                ((Rectangle2D.Double) mapBounds).y = ((Rectangle2D.Double) mapBounds).y
                        + (newCenter.getY() - oldCenter.getY());
                // Remembering the new center makes the next pan shift relative to this one.
                oldCenter = newCenter;
            }
        }
    }

    /**
     * рисует контур поля или редактируемой его части
     */
    @Override
    protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
        // Screen positions are recomputed only when the zoom, the center or the size changed
        // since the last paint.
        boolean resized = oldWidth != width || oldHeight != height;
        if (resized || oldZoom != map.getZoom() || !oldCenter.equals(map.getCenter())) {
            // A resize changes the visible extent, not just its origin, so the bounds are rebuilt
            // and every cached value recorded. The following updateMapBounds then finds nothing
            // changed.
            if (resized) {
                mapBounds = GeoLib.getMapBounds(map);
                oldZoom = map.getZoom();
                oldCenter = map.getCenter();
                oldWidth = width;
                oldHeight = height;
            }
            updateMapBounds();
            if (editingField != null) {
                editingField.update2DPositions(map, mapBounds);
            }
        }
        if (enabled && editingField != null) {
            // A single point has no area or edges to draw, so fill and border start from two
            // points, which also covers the rubber-band preview.
            if (editingField.getPolygon().npoints > 1) {
                g.setColor(fillColor);
                g.fill(editingField.getPolygon());

                g.setColor(borderColor);
                g.draw(editingField.getPolygon());
            }

            // draw waypoints
            for (FieldPoint p : editingField.getPoints()) {
                // The vertex dots use the graphics' current color, which is the border color
                // whenever the polygon was drawn just above. Only committed vertices get a dot.
                g.fillOval((int) (p.getX() - FieldPoint.VISIBLE_SIZE / 2),
                        (int) (p.getY() - FieldPoint.VISIBLE_SIZE / 2),
                        FieldPoint.VISIBLE_SIZE, FieldPoint.VISIBLE_SIZE);
            }

            // выведем площадь поля в центре
            if (areaPainted && areaFont != null && area > 0) {
                // The area is scaled by 100 and given one fraction digit, so an area of 0.1234 is
                // shown as 12.3 (with the locale's separator) followed by га.
                String text = nf.format(area * 100) + "га";
                Rectangle2D stringBounds = g.getFontMetrics(areaFont)
                        .getStringBounds(text, g);
                g.getFontMetrics(areaFont).getLineMetrics(text,
                        g).getAscent();
                Rectangle2D shapeBounds = editingField.getPolygon()
                        .getBounds2D();
                // The text is centered horizontally on the polygon's bounding box. Its baseline
                // sits at the box's vertical center.
                double x = shapeBounds.getCenterX() - stringBounds.getWidth()
                        / 2;
                double y = shapeBounds.getCenterY();
                g.setFont(areaFont);
                g.setColor(textColor);
                g.drawString(text, (float) x, (float) y);
            }
            return;
        }
    }

    /**
     * вспомогательный класс для отслеживания действий мыши
     * 
     */
    private class FieldMouseAdapter extends MouseAdapter {
        /**
         * Pan setting saved when a drag or insert begins, restored on release.
         */
        private boolean initialMapPanFlag;

        @Override
        public void mousePressed(MouseEvent e) {
            log.info("Заходим в нажатие клавиши");
            if (editingField != null) {
                // Panning is turned off during a vertex drag, so the drag moves the vertex instead
                // of the map.
                if (editingField.setPointForDragging(e.getPoint())) {
                    initialMapPanFlag = map.isPanEnabled();
                    map.setPanEnabled(false);
                } else {
                    // A press near an edge of a finished outline inserts a vertex there and starts
                    // dragging it in the same gesture.
                    if (editingField.insertPoint(e.getPoint(),
                            getGeoPosition(e.getPoint()))) {
                        initialMapPanFlag = map.isPanEnabled();
                        map.setPanEnabled(false);
                        map.repaint();
                    }
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            log.info("Заходим в отпуск клавиши");
            // Releasing ends only a vertex drag. During drawing the rubber-band point stays
            // active.
            if (editingField != null && editingField.isPointDraggingMode()) {
                editingField.fixDraggedPoint();
                map.setPanEnabled(initialMapPanFlag);

            }
        }

        /**
         * Inverse of update2DPositions: it adds the visible-area origin to the component point and
         * converts the world pixel back to a geo position. mapBounds is filled lazily in case no
         * paint has happened yet.
         */
        private GeoPosition getGeoPosition(Point p) {
            if (mapBounds == null) {
                mapBounds = GeoLib.getMapBounds(map);
            }
            return map.getTileFactory().pixelToGeo(
                    new Point((int) (p.getX() + mapBounds.getX()),
                            (int) (p.getY() + mapBounds.getY())), map.getZoom());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            log.info("Заходим в нажатие и отпуск клавиши ");
            if (e.getButton() == MouseEvent.BUTTON1) {
                // AWT reports a double click as a click with count 1 followed by one with count 2,
                // so the first half adds a point and the second half closes the outline.
                if (e.getClickCount() == 1) {
                    GeoPosition position = getGeoPosition(e.getPoint());
                    // на первый клик создаем поле
                    if (editingField == null) {
                        // The field is assigned before newPoint runs, so fieldDataChagned already
                        // sees it. The two calls give one committed point plus a rubber-band point
                        // at the same spot.
                        editingField = new Field(RouteTaskMapFieldPainter.this);
                        editingField.newPoint(e.getPoint(), position);
                        editingField.newPoint(e.getPoint(), position);
                    } else {
                        // добавляем точки, только если мы в режиме создания
                        // поля.
                        if (editingField.isInitialDrawMode()) {
                            // Clicks are ignored on an existing vertex, and on fields loaded
                            // through setEditingField, which are never in drawing mode.
                            if (!editingField.isOverExistingPoint(e.getPoint())) {
                                editingField.newPoint(e.getPoint(), position);
                            }
                        }
                    }
                } else {
                    // на двойной клик заканчиваем рисовать контур точно по
                    // последней точке
                    if (e.getClickCount() > 1) {
                        editingField.fixLastPoint();
                    }
                }
                map.repaint();
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                // проверяем - не надо ли удалить точку
                if (editingField != null && !editingField.isInitialDrawMode()
                        && !editingField.isPointDraggingMode()) {
                    if (editingField.removePoint(e.getPoint())) {
                        map.repaint();
                    }
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (editingField != null) {
                editingField.moveEditingPointTo(e.getPoint(),
                        getGeoPosition(e.getPoint()));
            }
            // Repaints on every move so the rubber band and any dragged vertex follow the cursor.
            map.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // With a button held, the edited point follows the cursor the same way as with plain
            // movement.
            mouseMoved(e);
        }
    }

    /**
     * очищаем все поля
     */
    public void reset() {
        // Dropping the field also zeroes the area, so no stale label or value remains.
        editingField = null;
        this.area = 0;
        map.repaint();
    }

    /**
     * задаем редактируемое поле
     * 
     * @param data -
     *            географические координаты контура поля
     */
    public void setEditingField(List<GeoPosition> data) {
        // A loaded field has no edited point, so it can be dragged, extended by edge inserts or
        // reduced by right clicks, but not continued by left clicks.
        editingField = new Field(this, data);
        this.area = GeoLib.getArea(data);
        map.repaint();
    }

    /**
     * включаем/выключаем данный слой
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // Listeners are added or removed only on an actual change of state, so repeated calls
        // never register the adapter twice.
        if (enabled && !this.enabled) {
            map.addMouseListener(mouseAdapter);
            map.addMouseMotionListener(mouseAdapter);
            this.enabled = enabled;
        } else if (!enabled && this.enabled) {
            map.removeMouseListener(mouseAdapter);
            map.removeMouseMotionListener(mouseAdapter);
            this.enabled = enabled;
        }
    }

    /**
     * Committed vertices are returned in outline order. The rubber-band point is excluded. Fewer
     * than three vertices give null.
     */
    private static List<GeoPosition> toGeoList(Field field) {
        if (field.getPoints().size() > 2) {
            List<GeoPosition> data = new LinkedList<GeoPosition>();
            for (FieldPoint point : field.getPoints()) {
                data.add(point.getPosition());
            }
            return data;
        }
        return null;
    }

    /**
     * ф-я вызываемая при изменении контура поля для пересчета площади
     */
    protected void fieldDataChagned(List<GeoPosition> data) {
        // Null data, an outline still too short, leaves the last computed area in place.
        if (data != null) {
            area = GeoLib.getArea(data);
        }
        if (listener != null) {
            // The second argument is true once the outline is no longer being drawn, such as after
            // a double click, a drag, an insert or a removal.
            listener.fieldChanged(data, !editingField.isInitialDrawMode());
        }
    }

    public void setListener(RouteTaskFieldChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Value as computed by GeoLib.getArea, before the ×100 scaling applied for the label.
     */
    public double getArea() {
        return area;
    }
}
