package com.ixvator.admp.map;

import com.ixvator.admp.util.GeoLib;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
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
 * Painter for a distance ruler. A polyline can be drawn on the map with the mouse,
 * its points can be dragged, inserted and removed, and the total length is shown as text.
 */
public class DistanceRulerPainter extends AbstractPainter<JXMapViewer> {
	private static final Log log = LogFactory
                .getLog(DistanceRulerPainter.class);
	/**
	 * Shared formatter for the kilometre label: at most one fractional digit, with grouping and
	 * the default locale's separators, so 12345.6 m is shown as 12.3 (or 12,3).
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static {
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(true);	
	}
	
	private final Font distanceFont;
	private final Color textColor;
	private final Color borderColor;
	/**
	 * Null until the first click or setEditingField; reset() sets it back to null.
	 */
	private Distance editingPolygon;
	private DistanceMouseAdapter mouseAdapter = new DistanceMouseAdapter();
	private JXMapViewer map;
	/**
	 * Coordinate box for the whole map, in pixels
	 */
	private Rectangle2D mapBounds;
	private boolean enabled = false;
	/**
	 * Length of the committed points only; the point following the mouse is never counted. The
	 * labels treat it as metres.
	 */
	private double distance;
	// Map zoom level
	private int oldZoom;
	// Map center coordinate
	private Point2D oldCenter = new Point(0, 0);
	
	private DistanceRulerChangeListener listener;
	protected boolean distancePainted = true;

	public DistanceRulerPainter(Color textColor, Color borderColor,
			Font textFont) {
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.distanceFont = textFont;
	}
	
	public void init(JXMapViewer map) {
		this.map = map;
	}
	
	public void destroy(JXMapViewer map) {
		this.map = null;
	}
	
	/**
	 * Updates the coordinate box of all geo-coordinates of the map depending
	 * on the zoom level
	 */
	private void updateMapBounds() {
		if (oldZoom != map.getZoom()) {
			mapBounds = GeoLib.getMapBounds(map);
			this.oldZoom = map.getZoom();
			this.oldCenter = map.getCenter();
		} else if (!oldCenter.equals(map.getCenter())) {
			// Same zoom, so the pixel space is unchanged and a pan moves the view origin by the
			// center's pixel shift. For example, a center moving from (500,400) to (520,390) moves
			// the origin by (20,-10).
			Point2D newCenter = map.getCenter();
			((Rectangle2D.Double) mapBounds).x += newCenter.getX() - oldCenter.getX();
			((Rectangle2D.Double) mapBounds).y += newCenter.getY() - oldCenter.getY();
			oldCenter = newCenter;
		}
	}
	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// Reprojection runs even while disabled, so a ruler enabled again later still lines up
		// with the map.
		if (oldZoom != map.getZoom()
				|| !oldCenter.equals(map.getCenter())) {
			// Update the coordinates of the polygon points
			updateMapBounds();
			if (editingPolygon != null) {
				editingPolygon.update2DPositions(map, mapBounds);
			}
		}
		if(!enabled || editingPolygon == null) return;
		
		//Paint editing polygon
		List<Point> polygon = editingPolygon.getPolygon();
		g.setColor(borderColor);
		// Consecutive points are joined. No segment closes the last point back to the first.
		if(polygon.size() > 1) {
			for(int i = 1; i < polygon.size(); i++) {
				Point p1 = polygon.get(i - 1);
				Point p2 = polygon.get(i);
				g.drawLine(p1.x, p1.y, p2.x, p2.y);
			}
		}
		for(RulerPoint p : editingPolygon.getPoints()) {
			// Dots are centred on the point, VISIBLE_SIZE/2.0 = 5 px to the left and up.
			g.fillOval((int)(p.getX() - RulerPoint.VISIBLE_SIZE/2.0),
					(int)(p.getY() - RulerPoint.VISIBLE_SIZE/2.0),
					RulerPoint.VISIBLE_SIZE,
					RulerPoint.VISIBLE_SIZE);
		}
		
		// Paint distance as text
		if(distancePainted && distanceFont != null && distance > 0) {
			String text = null;
			// Above 999 the label switches to kilometres, e.g. 1500 gives "1.5 км". Below that,
			// metres are truncated, so 999.9 shows as "999 м".
			if(distance > 999) {
				text = nf.format(distance * .001) + " км";
			} else {
				text = ((int) distance) + " м";
			}
			Rectangle2D stringBounds = g.getFontMetrics(distanceFont).getStringBounds(text, g);
			Rectangle2D shapeBounds = editingPolygon.getBounds();
			// Text is centred horizontally on the ruler's bounding box, with its baseline at the
			// box's vertical centre.
			double x = shapeBounds.getCenterX() - (stringBounds.getWidth() / 2);
			double y = shapeBounds.getCenterY();
			
			g.setFont(distanceFont);
			g.setColor(textColor);
			g.drawString(text, (float)x, (float)y);
		}
	}

	/**
	 * Editing the polygon. Left click sets new points, right click deletes points.
	 *
	 */

	private class DistanceMouseAdapter extends MouseAdapter {
		private boolean initialMapPanFlag;
	
		@Override
		public void mousePressed(MouseEvent e) {
			if(editingPolygon == null) return;
	
			// Try to select a point for dragging,
			// if failed - insert new point
			if(editingPolygon.setPointForDragging(e.getPoint())) {
				// Pan is turned off while a point is dragged so the drag moves the point, not the
				// map. The previous setting is kept for mouseReleased to restore.
				initialMapPanFlag = map.isPanEnabled();
				map.setPanEnabled(false);
			}
			else {
				// A press near a segment inserts a point there and drags it at once. mouseReleased
				// then sees dragging mode and restores pan.
				if(editingPolygon.insertPoint(e.getPoint(), getGeoPosition(e.getPoint()))) {
					initialMapPanFlag = map.isPanEnabled();
					map.setPanEnabled(false);
					map.repaint();
				}
			}
		}
	
		@Override
		public void mouseReleased(MouseEvent e) {
			if(editingPolygon == null) return;
			
			if(editingPolygon.isPointDraggingMode()) {
				editingPolygon.fixDraggedPoint();
				map.setPanEnabled(initialMapPanFlag);
			}
		}
	
		private GeoPosition getGeoPosition(Point p) {
			// mapBounds is still null if no paint has run yet.
			if(mapBounds == null) mapBounds = GeoLib.getMapBounds(map);
			// Component pixel plus the view origin gives the world pixel at the current zoom;
			// update2DPositions does the reverse.
			GeoPosition position = map.getTileFactory().pixelToGeo(new Point(
					(int) (p.getX() + mapBounds.getX()),
					(int) (p.getY() + mapBounds.getY())), map.getZoom());
			return position;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON1) {
				// New point
				if(e.getClickCount() == 1) {
					GeoPosition position = getGeoPosition(e.getPoint());
					
					if(editingPolygon == null) {
						// The first click adds the point twice. The first call only creates the
						// editing point; the second commits it and starts a new editing point that
						// follows the mouse.
						editingPolygon = new Distance(DistanceRulerPainter.this);
						editingPolygon.newPoint(e.getPoint(), position);
						editingPolygon.newPoint(e.getPoint(), position);
					} else if(editingPolygon.isInitialDrawMode()) {
						// A click on an existing point adds no duplicate.
						if(!editingPolygon.isOverExistingPoint(e.getPoint())) {
							editingPolygon.newPoint(e.getPoint(), position);
						}
					}
				}
				// End of editing
				else if(e.getClickCount() > 1) {
					// A double click is preceded by a single click that already committed a point
					// here. fixLastPoint skips a second point at the same location.
					editingPolygon.fixLastPoint();
				}
				map.repaint();
			}
			else if(e.getButton() == MouseEvent.BUTTON3) {
				// Do not remove a point if the point is fixed
				if(editingPolygon != null
					&& !editingPolygon.isInitialDrawMode()
					&& !editingPolygon.isPointDraggingMode()) {
					// Right click removes a point only when no point is being drawn or dragged.
					if(editingPolygon.removePoint(e.getPoint()))
						map.repaint();
				}
			}
			e.consume();
		}
	
		@Override
		public void mouseMoved(MouseEvent e) {
			if(editingPolygon != null) {
				// Moves either the point being drawn or the point being dragged; mouseDragged also
				// ends up here.
				editingPolygon.moveEditingPointTo(e.getPoint(), getGeoPosition(e.getPoint()));
			}
			map.repaint();
		}
	
		@Override
		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}
	}
	
	/**
	 * List of coordinates
	 */
	private static class Distance {
	    // Map object name
		@SuppressWarnings("unused")
		private String name;
	    // Polygon points
		private List<RulerPoint> points = new ArrayList<RulerPoint>();
	    // Current editing point
		private RulerPoint editingPoint;
	    // The index of the current editing point
		private int editingPointIndex = -1;
	    // Calculated polygon based on editing points
		List<Point> polygonPoints = new LinkedList<Point>();
	    // Reference to the painter for which the polygon is edited
		private DistanceRulerPainter painter;
		private Rectangle bounds;
	
		public Distance(DistanceRulerPainter painter) {
			this.painter = painter;
		}
		
		public Distance(DistanceRulerPainter painter,
				List<GeoPosition> data) {
			this.painter = painter;
			// Fewer than two positions leave the ruler empty.
			if(data != null && data.size() > 1) {
				for (GeoPosition position : data) {
					// The pixel location is a placeholder until update2DPositions projects it from
					// the geo position.
					RulerPoint fp = new RulerPoint(new Point(0, 0), position);
					points.add(fp);
				}
				if(painter.mapBounds == null) painter.mapBounds = GeoLib.getMapBounds(painter.map);
				update2DPositions(painter.map, painter.mapBounds);
			}
		}
		
		void newPoint(Point p, GeoPosition position) {
			// Finish the old point
			if(isInitialDrawMode()) {
				// The previous editing point becomes committed, and the listener gets the new
				// list.
				points.add(editingPoint);
				editingPointIndex = points.size();
				notifyListener();
			}
	
			editingPoint = new RulerPoint(p, position);
			Point point = new Point((int) editingPoint.getX(),
					(int) editingPoint.getY());
			polygonPoints.add(point);
			// An index equal to points.size() marks the new point as not yet committed (initial
			// draw mode).
			editingPointIndex = points.size();
			updateBounds();
		}
		
		void moveEditingPointTo(Point p, GeoPosition position) {
			if(editingPoint != null) {
				editingPoint.setLocation((int) p.getX(), (int) p.getY());
				editingPoint.setPosition(position);
				// In draw mode the index is the last polygonPoints entry. While dragging it equals
				// the point's index in points.
				polygonPoints.get(editingPointIndex).x = (int)p.getX();
				polygonPoints.get(editingPointIndex).y = (int)p.getY();
				updateBounds();
			}
		}
	
		void fixLastPoint() {
			// Needs at least two committed points; otherwise drawing goes on.
			if(isInitialDrawMode() && points.size() > 1) {
				if(!editingPoint.getLocation().equals(points.get(points.size() - 1).getLocation()))  {
					points.add(editingPoint);
					notifyListener();
				}
	
				// polygonPoints is rebuilt from the committed points only.
				editingPoint = null;
				editingPointIndex = -1;
				updatePolygon();
			}
		}
		
		/**
		 * Checks for each point in the polygon if that point under checked mouse click
		 * @param mouseLocation position of the click
		 * @return true - если в точке указателя мыши уже есть точка полигона
		 */
		boolean isOverExistingPoint(Point mouseLocation) {
			for(RulerPoint fp : points) {
				if(fp.contains(mouseLocation)) {
					return true;
				}
			}
			return false;
		}
		
		boolean setPointForDragging(Point mouseLocation) {
			// A point can be picked only when nothing is being drawn or dragged.
			if(editingPoint == null) {
				for(int i = 0; i < points.size(); i++) {
					RulerPoint fp = points.get(i);
					if(fp.contains(mouseLocation)) {
						editingPoint = fp;
						editingPointIndex = i;
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
		
		void fixDraggedPoint() {
			if(isPointDraggingMode()) {
				editingPoint = null;
				editingPointIndex = -1;
				notifyListener();
				updateBounds();
			}
		}
		
		/**
		 * @return true if the field is in point dragging mode
		 */
		boolean isPointDraggingMode() {
			// Dragging: editingPoint is one of the committed points.
			if(editingPoint != null 
					&& editingPointIndex >= 0
					&& editingPointIndex < points.size())
				return true;
			else
				return false;
		}	
		
		/**
		 * @return true if there is an editing point in the initial drawing mode
		 */
		boolean isInitialDrawMode() {
			// Drawing: editingPoint sits just past the end of points and is not in it.
			if(editingPoint != null && (editingPointIndex == points.size())) {
				return true;
			} else {
				return false;
			}
		}
		
		boolean insertPoint(Point p, GeoPosition position) {
			if(isInitialDrawMode()
					|| isPointDraggingMode()) {
				return false;
			}
			
			// Find the polygon line closest to the point
			for(int i = 1; i < points.size(); i++) {
				// Each pair is the previous and the current point; the line is open, so no
				// closing edge is tested.
				RulerPoint A = (i == 0) ? points.get(points.size()-1) : points.get(i-1);
				RulerPoint B = points.get(i);
				
				double minX = Math.min(A.getX(), B.getX());
				double minY = Math.min(A.getY(), B.getY());
				double maxX = Math.max(A.getX(), B.getX());
				double maxY = Math.max(A.getY(), B.getY());
				
				// The point is inside the rectangle AB
				if(minX - 4 <= p.getX() && p.getX() <= maxX + 4
						&& minY - 4 <= p.getY() && p.getY() <= maxY + 4) {
					// Check the distance from the point to the line
					double a = B.getY() - A.getY();
					double b = A.getX() - B.getX();
					double c = A.getX() * (A.getY() - B.getY()) + A.getY() * (B.getX() - A.getX());
					double d = (a * p.getX() + b * p.getY() + c) / Math.sqrt(a * a + b * b);
					// If the point is less than 4 pixels away from the line
					if(Math.abs(d) < 4) {
						// Then the point will be created immediately for editing
						RulerPoint newPoint = new RulerPoint(p, position);
						// Index i places the point between A and B. updatePolygon runs before
						// editingPoint is set, so no draw-mode entry is appended.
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
			polygonPoints.clear();
			
			bounds = new Rectangle();
			int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE,
				maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
			
			for(RulerPoint rulerPoint : points) {
				minx = Math.min(minx, rulerPoint.x);
				miny = Math.min(miny, rulerPoint.y);
				maxx = Math.max(maxx, rulerPoint.x);
				maxy = Math.max(maxy, rulerPoint.y);
				
				polygonPoints.add(new Point(rulerPoint.x, rulerPoint.y));
			}
			// Add the point being drawn to the polygon to show it on the map
			if(editingPoint != null
					&& (editingPointIndex == points.size())) {
				minx = Math.min(minx, editingPoint.x);
				miny = Math.min(miny, editingPoint.y);
				maxx = Math.max(maxx, editingPoint.x);
				maxy = Math.max(maxy, editingPoint.y);
				
				polygonPoints.add(new Point(editingPoint.x, editingPoint.y));
			}
			
			// With no points and no editing point the extremes keep their start values and the
			// subtraction wraps, giving (MAX_VALUE, MAX_VALUE, 1, 1).
			this.bounds = new Rectangle(minx, miny, maxx - minx, maxy - miny);
		}
		private void updateBounds() {
			this.bounds = new Rectangle();
			
			int minx  = Integer.MAX_VALUE, miny  = Integer.MAX_VALUE,
				maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
			
			// polygonPoints already holds the draw-mode point, so the check below only repeats it.
			for(Point rulerPoint : polygonPoints) {
				minx = Math.min(minx, rulerPoint.x);
				miny = Math.min(miny, rulerPoint.y);
				maxx = Math.max(maxx, rulerPoint.x);
				maxy = Math.max(maxy, rulerPoint.y);
			}
			
			// Add the point being drawn to the area to show it on the map
			if(editingPoint != null
					&& (editingPointIndex == points.size())) {
				minx = Math.min(minx, editingPoint.x);
				miny = Math.min(miny, editingPoint.y);
				maxx = Math.max(maxx, editingPoint.x);
				maxy = Math.max(maxy, editingPoint.y);
			}
			
			this.bounds = new Rectangle(minx, miny, maxx - minx, maxy - miny);
		}
		
		boolean removePoint(Point mouseLocation) {
			if(points.size() < 1) return false;
			
			for(Iterator<RulerPoint> it = points.iterator(); it.hasNext(); ) {
				RulerPoint point = it.next();
				// If the Click point is one of the polygon points
				if(point.contains(mouseLocation)) {
					// Delete it from the polygon
					it.remove();
					updatePolygon();
					notifyListener();
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Live list read by doPaint, not a copy.
		 */
		public List<Point> getPolygon() {
			return polygonPoints;
		}
		public List<RulerPoint> getPoints() {
			return points;
		}
		
		void update2DPositions(JXMapViewer map, Rectangle2D mapBounds) {
			for(RulerPoint p : points) {
				// World pixel minus the view origin gives component coordinates.
				Point2D point = map.getTileFactory().geoToPixel(p.getPosition(), map.getZoom());
				int x = (int) (point.getX() - mapBounds.getX());
				int y = (int) (point.getY() - mapBounds.getY());
				p.setLocation(x, y);
			}
			updatePolygon();
		}
		private void notifyListener() {
			// Only committed points are sent.
			painter.fieldDataChagned(toGeoList(this));
		}
		/**
		 * @return the distance field bounds required for repainting
		 */
		public Rectangle getBounds() {
			if(bounds == null)
				updateBounds();
			return bounds;
		}
		
	}
	
	public static class RulerPoint extends Point {
		/**
		 * Diameter of the drawn dot and side of the hit box, in pixels.
		 */
		public static final int VISIBLE_SIZE = 10;
		/**
		 * Accuracy to find a polygon point
		 */
		private Rectangle bounds;
		private GeoPosition position;
		
		public RulerPoint(Point p, GeoPosition position) {
			super(p);
			this.position = position;
			// The hit box is centred: for (100,100) it is (95,95,10,10). Rectangle.contains is
			// half-open, so x from 95 to 104 hits.
			this.bounds = new Rectangle((int) (x - VISIBLE_SIZE/2), (int) (y - VISIBLE_SIZE/2), VISIBLE_SIZE, VISIBLE_SIZE);
		}
		
		/*
		 * Checks if the point is close enough (less than the allowable error) to the point p
		 */
		public boolean contains(Point p) {
			return bounds.contains(p);
		}
		@Override
		public void setLocation(Point p) {
			super.setLocation(p);
			// The hit box follows the point only through these two setters.
			this.bounds.setLocation((int) (p.getX() - VISIBLE_SIZE/2), (int) (p.getY() - VISIBLE_SIZE/2));
		}
		@Override
		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			this.bounds.setLocation((int) (x - VISIBLE_SIZE/2), (int) (y - VISIBLE_SIZE/2));
		}
		public GeoPosition getPosition() {
			return position;
		}
		public void setPosition(GeoPosition position) {
			this.position = position;
		}
	}
	
	/**
	 * Drops the ruler and its length; the listener and the enabled state stay as they are.
	 */
	public void reset() {
		this.editingPolygon = null;
		this.distance = 0;
		map.repaint();
	}

	/*
	 * Takes the points of an existing path and displays them on the map
	 */
	public void setEditingField(List<GeoPosition> data) {
		// No notification is sent here, so the listener is not called for loaded data.
		this.editingPolygon = new Distance(this, data);
		this.distance = GeoLib.getDistance(data);
		map.repaint();
	}
	
	/**
	 * On/off mode Drawing a polygon
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		// Mouse listeners are added or removed only on a real change, so repeated calls never
		// register the adapter twice.
		if(enabled && !this.enabled) {
			enableEditing();
			this.enabled = enabled;
		} else if (!enabled && this.enabled) {
			disableEditing();
			this.enabled = enabled;
		}
	}
	
	private void disableEditing() {
		map.removeMouseListener(mouseAdapter);
		map.removeMouseMotionListener(mouseAdapter);
		map.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	private void enableEditing() {
		map.addMouseListener(mouseAdapter);
		map.addMouseMotionListener(mouseAdapter);
		map.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	}
	
	private static List<GeoPosition> toGeoList(Distance field) {
		List<GeoPosition> data = new LinkedList<GeoPosition>();
		for (RulerPoint point : field.getPoints()) {
			data.add(point.getPosition());
		}
		return data;
	}
	
	/**
	 * Reached only from the Distance held in editingPolygon, so editingPolygon is non-null below.
	 */
	protected void fieldDataChagned(List<GeoPosition> data) {
		if(data != null) {
			this.distance = GeoLib.getDistance(data);
			map.repaint();
		}
		// The second argument is true whenever the ruler is not in initial draw mode.
		if(listener != null)
			listener.fieldChanged(data, !editingPolygon.isInitialDrawMode());
	}
	
	public void setListener(DistanceRulerChangeListener listener) {
		this.listener = listener;
	}
	
	public double getDistance() {
		return distance;
	}
}
