/*
 * Draws a polygon on a JXMapViewer and turns mouse events into drawing and editing it. The painter
 * holds a single editable Field, the current map pixel bounds, and the last zoom and center it
 * saw. On each paint it re-projects the Field's geo positions to screen pixels when the view has
 * changed, then fills the polygon, marks the vertices and can print the area. FieldMouseAdapter,
 * registered by setEnabled, edits the Field: clicks add vertices until a double click closes the
 * shape, a press on a vertex or edge starts a drag, and a right click deletes a vertex. Each
 * committed change goes through fieldDataChagned, which recomputes the area and calls the
 * listener.
 */
package com.ixvator.admp.map;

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

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Handles rendering and mouse events for drawing / editing field polygon
 */
public class MapFieldPainter extends AbstractPainter<JXMapViewer> {

	private static final Log log = LogFactory.getLog(MapFieldPainter.class);
	/**
	 * Shared formatter for the area label: at most one fraction digit, with grouping. The
	 * separators come from the default locale.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(true);
	}

	private final Font areaFont;

	private Color fillColor;
	private Color borderColor;

	private Field editingField;
	private FieldMouseAdapter mouseAdapter = new FieldMouseAdapter();

	private JXMapViewer map;
	private Rectangle2D mapBounds;

	/**
	 * True only while mouseAdapter is registered on the map. setEnabled keeps the two in step so
	 * the adapter is never added twice.
	 */
	private boolean enabled = false;
	private double area;
	/**
	 * Together with oldCenter, this is the view the current mapBounds and vertex pixels were
	 * computed for. Both start at zero and origin, so the first paint normally triggers a full
	 * recompute.
	 */
	private int oldZoom;
	private Point2D oldCenter = new Point(0,0);

	private FieldChangeListener listener;

	/**
	 * Starts false, so no area label is drawn until a subclass or caller sets it.
	 */
	protected boolean areaPainted;
	private final java.awt.Color textColor;

	public MapFieldPainter(Color textColor, Color fillColor, Color borderColor, Font areaFont) {
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.areaFont = areaFont;
	}

	public void setFillColor(java.awt.Color f) {
		this.fillColor = f;
	}

	public java.awt.Color getBorderColor() {
		return borderColor;
	}

	/**
	 * @return mouse adapter to add to the map component as a mouse listener
	 */
	protected FieldMouseAdapter getMouseAdapter() {
		return mouseAdapter;
	}

	public void setBorderColor(java.awt.Color b) {
		this.borderColor = b;
	}

	public void init(JXMapViewer map) {
		this.map = map;
	}

	public void destroy(JXMapViewer map) {
		this.map = null;
	}
	
	/**
	 * Recomputes the bounds from scratch only when the zoom changed. A pure pan shifts the stored
	 * rectangle by the center's delta, e.g. center moving by (+30, -10) moves bounds x by +30 and
	 * y by -10. The casts require mapBounds to be a Rectangle2D.Double.
	 */
	private void updateMapBounds() {
		if (oldZoom != map.getZoom()) { 
			mapBounds = GeoLib.getMapBounds(map);
			oldZoom = map.getZoom();
			oldCenter = map.getCenter();
		} else if (!oldCenter.equals(map.getCenter())) {
			Point2D newCenter = map.getCenter();
			((Rectangle2D.Double) mapBounds).x = (((Rectangle2D.Double) mapBounds).x + (newCenter.getX() - oldCenter.getX()));
			((Rectangle2D.Double) mapBounds).y = (((Rectangle2D.Double) mapBounds).y + (newCenter.getY() - oldCenter.getY()));
			oldCenter = newCenter;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// Re-projection runs even when drawing is disabled, so the field's pixels stay aligned
		// with the map while it is hidden.
		if (oldZoom != map.getZoom() || !oldCenter.equals(map.getCenter())) {
			updateMapBounds();
			if (editingField != null)
				editingField.update2DPositions(map, mapBounds);
		}
		if (!enabled || editingField == null)
			return;
		// draw
		if (editingField.getPolygon().npoints > 1) {
			g.setColor(fillColor);
			g.fill(editingField.getPolygon());
	        g.setColor(borderColor);
	        g.draw(editingField.getPolygon());
		}
		// draw points
		for (FieldPoint p : editingField.getPoints()) {
			// Each vertex is a VISIBLE_SIZE circle centered on it. It uses whatever color is
			// current, which is borderColor after the polygon has been drawn.
			g.fillOval((int)(p.getX() - (FieldPoint.VISIBLE_SIZE / 2)), 
					(int)(p.getY() - (FieldPoint.VISIBLE_SIZE / 2)), 
					FieldPoint.VISIBLE_SIZE, FieldPoint.VISIBLE_SIZE);
		}
		// draw area
		if (areaPainted && areaFont != null && area > 0.0) {
			// The area is scaled by 100 before formatting, e.g. 0.1234 becomes "12.3" plus the
			// suffix. The text is centered horizontally on the polygon's bounding box, and the
			// box's vertical center serves as the baseline.
			final String text = nf.format(area*100.0)+"га";
			Rectangle2D stringBounds = g.getFontMetrics(areaFont).getStringBounds(text, g);
			Rectangle2D shapeBounds = editingField.getPolygon().getBounds2D();
			double x = shapeBounds.getCenterX() - stringBounds.getWidth() / 2;
			double y = shapeBounds.getCenterY();
			g.setFont(areaFont);
			g.setColor(textColor);
			g.drawString(text, (float)x, (float)y);
		}

	}

	/**
	 * Handles field drawing / editing mouse events
	 */
	protected class FieldMouseAdapter extends MouseAdapter {

		/**
		 * Pan state of the map saved when a vertex drag begins, and restored on release.
		 */
		private boolean initialMapPanFlag;
		/**
		 * Read by fieldDataChagned, so the listener can tell that a change came from the double
		 * click that closes the shape.
		 */
		private boolean lastPoint;

		public FieldMouseAdapter() {
			lastPoint = false;
		}

		public boolean getLastPoint() {
			return lastPoint;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (editingField == null)
				return;
			// Pressing on a vertex starts dragging it. Otherwise, pressing near an edge inserts a
			// vertex there, which is also left in dragging mode. In both cases panning is turned
			// off so that mouseDragged moves the vertex, not the map.
			if (editingField.setPointForDragging(e.getPoint())) {
				initialMapPanFlag = map.isPanEnabled();
				map.setPanEnabled(false);
			} else if (editingField.insertPoint(e.getPoint(), 
					getGeoPosition(e.getPoint()))) {
				initialMapPanFlag = map.isPanEnabled();
				map.setPanEnabled(false);
				map.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (editingField != null && editingField.isPointDraggingMode()) {
				editingField.fixDraggedPoint();		
				map.setPanEnabled(initialMapPanFlag);
			}
		}

		/**
		 * Screen point plus the bounds origin gives the world pixel, which the tile factory
		 * converts to latitude and longitude at the current zoom. The bounds are computed here if
		 * no paint has done so yet.
		 */
		private GeoPosition getGeoPosition(Point p) {
			if (mapBounds == null)
				mapBounds = GeoLib.getMapBounds(map);
			return map.getTileFactory().pixelToGeo(new Point(
					(int)(p.getX()+mapBounds.getX()),(int)(p.getY()+mapBounds.getY())), map.getZoom());
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (e.getClickCount() == 1) {
					GeoPosition position = getGeoPosition(e.getPoint());
					if (editingField == null) {
						// The first click creates the field. Calling newPoint twice commits the
						// clicked point as vertex 0 and starts a trailing point at the same spot,
						// which then follows the mouse.
						editingField = new Field(MapFieldPainter.this);
						editingField.newPoint(e.getPoint(), position);
						editingField.newPoint(e.getPoint(), position);
					} else if (editingField.isInitialDrawMode()) {
						// In initial draw mode a click commits the trailing point and starts a new
						// one, unless the click lands on an existing vertex's hit box.
						if (!editingField.isOverExistingPoint(e.getPoint()))
							editingField.newPoint(e.getPoint(), position);
					}
				} else if (e.getClickCount() > 1) {
					// lastPoint is true only while the field is closed, so listener calls
					// made inside see it as the final point.
					lastPoint = true;
					// A double click first arrives as a single click, which has already committed
					// a vertex here. fixLastPoint then skips the trailing point, because it sits
					// at the same location, and closes the shape.
					GeoPosition position = getGeoPosition(e.getPoint());
					editingField.moveEditingPointTo(e.getPoint(), position);
					editingField.fixLastPoint();
					lastPoint = false;
				}
				map.repaint();
			} else if (e.getButton() == MouseEvent.BUTTON3) {
				// Deletion is ignored while drawing or dragging, so the editing point's index
				// stays valid.
				if (editingField != null && !editingField.isInitialDrawMode() && !editingField.isPointDraggingMode()) 
					if (editingField.removePoint(e.getPoint())) 
						map.repaint();
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Moves the trailing point while drawing, or the dragged vertex while dragging.
			// moveEditingPointTo does nothing otherwise.
			if (editingField != null)
				editingField.moveEditingPointTo(e.getPoint(), getGeoPosition(e.getPoint()));
			map.repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}
	}

	/**
	 * Editable field
	 */
	private static class Field {

		/**
		 * Fixed vertices live in points. editingPoint is either a trailing point with
		 * editingPointIndex == points.size() (initial draw mode) or one of the vertices in points
		 * with a smaller index (dragging). polygon mirrors points, plus the trailing point if
		 * present.
		 */
		private String name;

		private List<FieldPoint> points = new ArrayList<FieldPoint>();

		private FieldPoint editingPoint;
		private int editingPointIndex = -1;

		private Polygon polygon = new Polygon();

		private MapFieldPainter painter;

		public Field(MapFieldPainter painter) {
			this.painter = painter;
		}

		public Field(MapFieldPainter painter, List<GeoPosition> data) {
			this.painter = painter;
			// Only data with three or more positions is loaded. Pixels start at (0,0) and are
			// computed from the painter's current map and bounds.
			if (data != null && data.size() > 2) {
				for (GeoPosition position : data) {
					FieldPoint fp = new FieldPoint(new Point(0,0), position); // x,y calculates later...
					points.add(fp);
				}
				update2DPositions(painter.map, painter.mapBounds);
			}
		}

		void newPoint(Point p, GeoPosition position) {				
			if (isInitialDrawMode()) {
				points.add(editingPoint);
				notifyListener();
			}
			editingPoint = new FieldPoint(p, position);
			polygon.addPoint((int)editingPoint.getX(), (int)editingPoint.getY());
			editingPointIndex = points.size();
		}

		void moveEditingPointTo(Point p, GeoPosition position) {
			if (editingPoint != null) {
				editingPoint.setLocation((int)p.getX(), (int)p.getY());
				editingPoint.setPosition(position);
				// Writing straight into the polygon arrays requires the polygon to hold an entry
				// at editingPointIndex. invalidate() drops its cached bounds so fill and hit tests
				// see the move.
				polygon.xpoints[editingPointIndex] = (int)p.getX();
				polygon.ypoints[editingPointIndex] = (int)p.getY();
				polygon.invalidate();
			}
		}

		void fixLastPoint() {
			// Closing needs more than two fixed vertices. With fewer, the double click is ignored
			// and drawing continues.
			if (isInitialDrawMode() && points.size() > 2) {
				if (!editingPoint.getLocation().equals(points.get(points.size()-1).getLocation())){
					points.add(editingPoint);
				}
				editingPoint = null;
				editingPointIndex = -1;
				updatePolygon();
				notifyListener();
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

		boolean setPointForDragging(Point mouseLocation) {
			if (editingPoint == null) {
				// Only starts a drag when nothing is being edited. The first vertex in list order
				// whose hit box contains the mouse wins.
				for (int i = 0; i < points.size(); i++) {
					FieldPoint fp = points.get(i);
					if (fp.contains(mouseLocation)) {
						editingPoint = fp;
						editingPointIndex = i;
						return true;
					}
				}
			}
			return false;
		}

		void fixDraggedPoint() {
			if (isPointDraggingMode()) {
				editingPoint = null;
				editingPointIndex = -1;
				notifyListener();
			}
		}		

		boolean isPointDraggingMode() {
			if (editingPoint != null)
				if (editingPointIndex >= 0 && editingPointIndex < points.size())
					return true;
			return false;
		}

		boolean isInitialDrawMode() {
			if (editingPoint != null)
				if (editingPointIndex == points.size())
					return true;
			return false;
		}

		boolean insertPoint(Point p, GeoPosition position) {
			if (isInitialDrawMode() || isPointDraggingMode())
				return false;
			for (int i = 0; i < points.size(); i++) {
				// For i == 0 the edge runs from the last vertex back to the first, so the closing
				// edge is tested too.
				FieldPoint A = (i == 0)? points.get(points.size()-1):points.get(i-1);
				FieldPoint B = points.get(i);
				double minX = Math.min(A.getX(), B.getX());
				double minY = Math.min(A.getY(), B.getY());
				double maxX = Math.max(A.getX(), B.getX());
				double maxY = Math.max(A.getY(), B.getY());
				// The click must lie within the bounding box of edge A-B widened by the distance
				// tolerance, where A wraps to the last point for i == 0.
				if (minX - 4.0 <= p.getX() && p.getX() <= maxX + 4.0 && minY - 4.0 <= p.getY() && p.getY() <= maxY + 4.0) {
					// a, b and c describe the line through A and B as ax+by+c=0, and d is the
					// signed perpendicular distance. Example: A(0,0), B(10,0) gives a=0, b=-10,
					// c=0, and p(5,3) gives d=-3, within tolerance. The new vertex is inserted at
					// index i, between A and B.
					double a = B.getY() - A.getY();
					double b = A.getX() - B.getX();
					double c = A.getX()*(A.getY() - B.getY()) + A.getY()*(B.getX()-A.getX());
					double d = (a*p.getX()+b*p.getY()+c) / Math.sqrt(a*a+b*b);
					if (Math.abs(d) < 4.0) {
						FieldPoint newPoint = new FieldPoint(p, position);
						points.add(i, newPoint);
						updatePolygon();
						editingPoint = newPoint;
						editingPointIndex = i;
						return true;
					}
				}
			}
			return false;
		}

		private void updatePolygon() {
			// One extra slot is added only in initial draw mode, for the trailing point that is
			// not in points yet.
			int arraySize = points.size() + ((editingPoint != null && editingPointIndex == points.size()) ? 1 : 0);
			int xpoints[] = new int[arraySize];
			int ypoints[] = new int[arraySize];

			for (int j = 0; j < points.size(); j++) {
				xpoints[j] = points.get(j).x;
				ypoints[j] = points.get(j).y;
			}
			if (editingPoint != null && editingPointIndex == points.size()) {
				xpoints[arraySize-1] = editingPoint.x;
				ypoints[arraySize-1] = editingPoint.y;
			}
			polygon = new Polygon(xpoints, ypoints, arraySize);
		}	

		boolean removePoint(Point mouseLocation) {
			// Removal is refused at three points or fewer; only the first point whose hit box contains
			// the click is removed.
			if (points.size() < 4)
				return false;
			for (Iterator<FieldPoint> it = points.iterator(); it.hasNext();) {
				FieldPoint point = it.next();
				if (point.contains(mouseLocation)){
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
		 * Geo position to world pixel at the current zoom, minus the bounds origin, gives
		 * component pixels truncated to int. The polygon is rebuilt from the new locations.
		 */
		void update2DPositions(JXMapViewer map, Rectangle2D mapBounds) {
			for (FieldPoint p : points) {
				Point2D point = map.getTileFactory().geoToPixel(p.getPosition(), map.getZoom());
				int x = (int)(point.getX() - mapBounds.getX());
				int y = (int)(point.getY() - mapBounds.getY());
				p.setLocation(x,y);
			}
			updatePolygon();
		}

		private void notifyListener() {
			// Sends null when the field has two or fewer vertices.
			painter.fieldDataChagned(MapFieldPainter.toGeoList(this));
		}

	}

	/**
	 * Field point with <code>Rectangle</code> for rectangle-based <code>mouseOver</code>
	 * detection.
	 */
	public static class FieldPoint extends Point {

		/**
		 * Side length of both the drawn vertex dot and its square hit box, which is centered on
		 * the point.
		 */
		public static final int VISIBLE_SIZE = 10; //pxs

		private Rectangle bounds; // for mouse over
		private GeoPosition position;

		public FieldPoint(Point p, GeoPosition position) {
			super(p);
			this.position = position;
			// For a point at (100,50) the box covers x from 95 up to but excluding 105, and y from
			// 45 up to but excluding 55.
			bounds = new Rectangle((int)x - (VISIBLE_SIZE / 2), (int)y - (VISIBLE_SIZE / 2), VISIBLE_SIZE, VISIBLE_SIZE);
		}

		public boolean contains(Point p) {
			return bounds.contains(p);
		}

		/**
		 * Both setLocation overrides move the hit box with the point, so contains stays accurate
		 * after re-projection or dragging.
		 */
		@Override
		public void setLocation(Point p) {
			super.setLocation(p);
			bounds.setLocation((int)(p.getX() - (VISIBLE_SIZE / 2)), (int)(p.getY() - (VISIBLE_SIZE / 2)));

		}

		@Override
		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			bounds.setLocation((int)x - (VISIBLE_SIZE / 2), (int)y - (VISIBLE_SIZE / 2));
		}

		public GeoPosition getPosition() {
			return position;
		}

		public void setPosition(GeoPosition position) {
			this.position = position;
		}

	}

	/**
	 * Clears field on the map
	 */
	public void reset() {
		editingField = null;
		area = 0.0;
		map.repaint();
	}

	/**
	 * Sets the <code>data</code> as an editable polygon on the map
	 */
	public void setEditingField(List<GeoPosition> data) {
		editingField = new Field(this, data);
		// The area is computed from the given positions directly, not through fieldDataChagned, so
		// the listener is not called.
		area = GeoLib.getArea(data);
		map.repaint();
	}
	
	/**
	 * Enables / disables field drawing and editing on the mouse events
	 */
	public void setEnabled(boolean enabled) {
		// Acts only on a real change of state, so repeated calls never add or remove the adapter
		// twice.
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
	 * Positions are returned in vertex order. Two or fewer vertices yield null, which callers
	 * treat as no polygon yet.
	 */
	private static List<GeoPosition> toGeoList(Field field) {
		if (field.getPoints().size() > 2) {
			List<GeoPosition> data = new LinkedList<GeoPosition>();
			for (FieldPoint point : field.getPoints()) {
				data.add(point.getPosition());
			}
			return data;
		} else {
			return null;
		}
	}

	protected void fieldDataChagned(List<GeoPosition> data) {
		// A null list leaves the previous area in place.
		if (data != null)
			this.area = GeoLib.getArea(data);
		// The second argument is true unless the field is still in initial draw mode. The third is
		// the adapter's lastPoint flag.
		if (listener != null)
			listener.fieldChanged(data, !editingField.isInitialDrawMode(), mouseAdapter.getLastPoint());
	}

	public void setListener(FieldChangeListener listener) {
		this.listener = listener;
	}

	public double getArea() {
		return this.area;
	}

	/**
	 * Shows one of two information dialogs over the map, chosen by done.
	 */
	public void deleteDone(boolean done) {
		if (!done) {
			JOptionPane.showMessageDialog(map, "Подождите пожалуйста, точки удаляются...", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(map, "Выбранные точки удачно удалены, обновите маршрут!", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
		}
	}

}
