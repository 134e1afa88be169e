/*
 * Lets a user draw and edit one polygon on a JXMapViewer map, and paints it with its area. The
 * inner mouse adapter changes a single Field, which keeps a screen pixel and a geographic position
 * for each vertex. Each committed change goes through Field.notifyListener to fieldDataChagned,
 * which recomputes the area and passes the position list to the registered listener. doPaint keeps
 * the cached mapBounds in step with the map's zoom and center and re-projects vertices before
 * drawing. init must run before setEnabled, reset or setEditingField, since they all use the map.
 */
package com.ixvator.admp.routefinder;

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

public class RouteFinderMapFieldPainter extends AbstractPainter<JXMapViewer>{

	

	private static final Log log = LogFactory.getLog(RouteFinderMapFieldPainter.class);
	/**
	 * Shared formatter for the area label: at most one fractional digit, with grouping separators.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	static{
		nf.setMaximumFractionDigits(1);
		nf.setGroupingUsed(true);
	}
	
	
	private final Font areaFont;
    private final Color textColor;
    private final Color fillColor;
    private final Color borderColor;
        
	/**
	 * Null until the first left click or setEditingField; reset clears it again.
	 */
	private Field editingField;
	private FieldMouseAdapter mouseAdapter = new FieldMouseAdapter();
	private JXMapViewer map;
	/**
	 * Visible map area in world pixels at the current zoom. Subtracting its origin from a world
	 * pixel gives a component pixel, and adding it converts back.
	 */
	private Rectangle2D mapBounds;
	private boolean enabled = false;
	private double area;
	private int oldZoom;
	private Point2D oldCenter = new Point(0,0);
	private RouteFinderFieldChangeListener listener;
		
	public RouteFinderMapFieldPainter(Color textColor, Color fillColor, Color borderColor, Font textFont) {
		super();
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.areaFont = textFont;
		
	}

	public void init(JXMapViewer map){
		this.map = map;
		
	}
	public void destroy(JXMapViewer map){
		setEnabled(false);
		this.map = null;
	}
	
	protected boolean areaPainted;
	
	 
		
	/**
	 * A zoom change recomputes the bounds outright, while a pan only shifts them by the center's
	 * delta. For example, a center move from (1000,500) to (1030,480) shifts the bounds by
	 * (+30,-20). The cast requires GeoLib.getMapBounds to return a Rectangle2D.Double.
	 */
	private void updateMapBounds(){
		if(oldZoom != map.getZoom()){
			mapBounds = GeoLib.getMapBounds(map);
			oldZoom = map.getZoom();
			oldCenter = map.getCenter();
		}else if(!oldCenter.equals(map.getCenter())){
			Point2D newCenter = map.getCenter();

			((Rectangle2D.Double)mapBounds).x += (newCenter.getX() - oldCenter.getX()); 
			((Rectangle2D.Double)mapBounds).y += (newCenter.getY() - oldCenter.getY());
			
			oldCenter = newCenter;
		}
	}
	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// Vertices are re-projected only when the view changed; between view changes the mouse
		// handlers write pixel positions directly.
		if((oldZoom != map.getZoom()) || (!oldCenter.equals(map.getCenter()))){
			updateMapBounds();
			if(editingField != null)
				editingField.update2DPositions(map, mapBounds);
		}
		if(enabled && (editingField != null)){
					
			if(editingField.getPolygon().npoints > 1){
				g.setColor(fillColor);
				g.fill(editingField.getPolygon());
				g.setColor(borderColor);
				g.draw(editingField.getPolygon());
			}
			// Markers are drawn only for vertices in the points list, in whatever color was last
			// set on the graphics.
			for(FieldPoint p : editingField.getPoints()){
				g.fillOval((int)(p.getX() - FieldPoint.VISIBLE_SIZE/2), (int)(p.getY() - FieldPoint.VISIBLE_SIZE/2), FieldPoint.VISIBLE_SIZE, FieldPoint.VISIBLE_SIZE);
			}
		
	        // areaPainted starts false, so the label appears only after a subclass or package code
	        // sets it.
	        if (areaPainted && (areaFont != null) && (area > 0)){
	        	// The area is multiplied by 100 and followed by a fixed suffix; an area of 0.1234
	        	// formats as 12.3, with a locale-dependent separator.
	        	String text = new StringBuilder().append(nf.format(area*100)).append("\u0433\u0430").toString();
	        	Rectangle2D stringBounds = g.getFontMetrics(areaFont).getStringBounds(text, g);
	        	int fontY = (int) g.getFontMetrics(areaFont).getLineMetrics(text ,g).getAscent();
		        
	        	Rectangle2D shapeBounds = editingField.getPolygon().getBounds2D();
	        	
	        	// The text is centered horizontally on the polygon's bounds, and its baseline sits
	        	// at their vertical center.
	        	double x = shapeBounds.getCenterX() - (stringBounds.getWidth()/2);
	        	double y = shapeBounds.getCenterY();
	        	
	        	g.setFont(areaFont);
	        	g.setColor(textColor);
		        g.drawString(text, (float)x, (float)y);
	        }
		}
	}
	
	

	/**
	 * Registered on the map by setEnabled. initialMapPanFlag holds the map's pan setting from
	 * before a vertex drag, so release can restore it.
	 */
	private class FieldMouseAdapter extends MouseAdapter{

		private boolean initialMapPanFlag;
		
		public void mousePressed(MouseEvent e){
			log.info("\u0417\u0430\u0445\u043e\u0434\u0438\u043c \u0432 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438");
			if(editingField != null){
				// A press on a vertex starts dragging it; a press near an edge inserts a vertex
				// there and drags it. Both paths turn panning off so the map stays still while the
				// vertex follows the pointer.
				if(editingField.setPointForDragging(e.getPoint())){
					initialMapPanFlag = map.isPanEnabled();
					map.setPanEnabled(false);
					
				}else if(editingField.insertPoint(e.getPoint(),getGeoPosition(e.getPoint()))){
					initialMapPanFlag = map.isPanEnabled();
					map.setPanEnabled(false);
					map.repaint();
				}
			}
		}
		public void mouseReleased(MouseEvent e){
			log.info("\u0417\u0430\u0445\u043e\u0434\u0438\u043c \u0432 \u043e\u0442\u043f\u0443\u0441\u043a \u043a\u043b\u0430\u0432\u0438\u0448\u0438");
			// Ends a drag. fixDraggedPoint reports the change to the listener.
			if((editingField != null) && editingField.isPointDraggingMode()){
				editingField.fixDraggedPoint();
				map.setPanEnabled(initialMapPanFlag);
			}
		}
		
		/**
		 * Adds the bounds origin to the component pixel and converts the result at the current
		 * zoom. For example, a click at (100,50) with origin (2000,3000) becomes world pixel
		 * (2100,3050). The bounds are computed here if no paint has set them yet.
		 */
		private GeoPosition getGeoPosition(Point p){
			if(mapBounds == null)
				mapBounds = GeoLib.getMapBounds(map);
			return map.getTileFactory().pixelToGeo(
					new Point((int)(p.getX() + mapBounds.getX()), (int)(p.getY() + mapBounds.getY()))
					, map.getZoom());
		}
		
		public void mouseClicked(MouseEvent e){
			log.info("\u0417\u0430\u0445\u043e\u0434\u0438\u043c \u0432 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u0438 \u043e\u0442\u043f\u0443\u0441\u043a \u043a\u043b\u0430\u0432\u0438\u0448\u0438 ");
			// The first single click creates the field and calls newPoint twice: the first call
			// places a rubber-band point, the second commits it as vertex one and starts a new
			// rubber-band point. Later single clicks in initial draw mode add vertices unless they
			// land on a vertex marker. A double click first arrives as a single click, which
			// commits the point, and then as clickCount 2, which finishes the drawing.
			if(e.getButton() == MouseEvent.BUTTON1){
				if(e.getClickCount() == 1){
					GeoPosition position = getGeoPosition(e.getPoint());
					if(editingField == null){
						editingField = new Field(RouteFinderMapFieldPainter.this);
						editingField.newPoint(e.getPoint(), position);
						editingField.newPoint(e.getPoint(), position);
					}else if(editingField.isInitialDrawMode() && !editingField.isOverExistingPoint(e.getPoint())){
						editingField.newPoint(e.getPoint(), position);
					}
				}else if(e.getClickCount() > 1){
					editingField.fixLastPoint();
				}
				map.repaint();
			}else if(e.getButton() == MouseEvent.BUTTON3){
				// Right-click removes the vertex under the cursor, but only after drawing has
				// finished and while no drag is active.
				if((editingField != null) && !editingField.isInitialDrawMode() 
						&& !editingField.isPointDraggingMode()
						&& editingField.removePoint(e.getPoint())){
					map.repaint();
				}
			}
		}
		
		/**
		 * Moves the rubber-band point while drawing, or the dragged vertex while dragging.
		 * Otherwise editingPoint is null and only a repaint happens.
		 */
		public void mouseMoved(MouseEvent e){
			if(editingField != null){
				editingField.moveEditingPointTo(e.getPoint(), getGeoPosition(e.getPoint()));
			}
			map.repaint();
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}

	}
	
	/**
	 * points holds committed vertices. editingPoint is either a rubber-band point with index
	 * points.size() (initial draw mode) or a member of points at editingPointIndex (drag mode).
	 * polygon mirrors points, plus the rubber-band point when there is one.
	 */
	private static class Field{
		
		private String name;
		private List<FieldPoint> points = new ArrayList<RouteFinderMapFieldPainter.FieldPoint>();
		private FieldPoint editingPoint; 
		private int editingPointIndex = -1;
		private Polygon polygon = new Polygon();
		private RouteFinderMapFieldPainter painter;
		
		public Field(RouteFinderMapFieldPainter painter){
			this.painter = painter;
		}
		
		/**
		 * Lists with fewer than three positions leave the field empty. Otherwise vertices start at
		 * (0,0) and are then projected, which needs painter.map set by init.
		 */
		public Field(RouteFinderMapFieldPainter painter, List<GeoPosition> data){
			this.painter = painter;
			if((data != null) && (data.size() > 2)){
				
				
				for(GeoPosition position : data){
					FieldPoint fp = new FieldPoint(new Point(0, 0), position);
					points.add(fp);
				}				
				if(painter.mapBounds == null)
					painter.mapBounds = GeoLib.getMapBounds(painter.map);
				update2DPositions(painter.map, painter.mapBounds);
			}
		}	
			
	
		/**
		 * A rubber-band point already exists exactly when in initial draw mode; it is then
		 * committed, and only then is the listener told.
		 */
		void newPoint(Point p, GeoPosition position){
			
			boolean committed = isInitialDrawMode();
			if(committed){
				points.add(editingPoint);
			}
			editingPoint = new FieldPoint(p, position);
			polygon.addPoint((int)editingPoint.getX(), (int)editingPoint.getY());
			editingPointIndex = points.size();		
			if(committed)
				notifyListener();
		}
		
		/**
		 * Writes the polygon arrays directly, which relies on the polygon's vertex order matching
		 * points with the rubber-band point last. invalidate makes Polygon recompute its cached
		 * bounds. The listener is not told until release or commit.
		 */
		void moveEditingPointTo(Point p, GeoPosition position){
			if(editingPoint != null){
				editingPoint.setLocation((int)p.getX(), (int)p.getY());
				editingPoint.setPosition(position);;
				polygon.xpoints[editingPointIndex] = (int)p.getX();
				polygon.ypoints[editingPointIndex] = (int)p.getY();
				polygon.invalidate();
			}
		}
		
		/**
		 * With three committed vertices or fewer, drawing just continues. The location check skips
		 * the rubber-band point when the double click's own single click already committed the
		 * same spot.
		 */
		void fixLastPoint(){
			if(isInitialDrawMode()){
				if(points.size() > 2){
					if(!editingPoint.getLocation().equals(points.get(points.size()-1).getLocation())){
						points.add(editingPoint);
						notifyListener();
					}
					editingPoint = null;
					editingPointIndex = -1;
				}
			}
		}
		
		boolean isOverExistingPoint(Point mouseLocation){
			for(FieldPoint fp: points){
				if(fp.contains(mouseLocation)){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Only when no point is being edited; picks the first vertex whose marker box holds the
		 * mouse.
		 */
		boolean setPointForDragging(Point mouseLocation){
			if(editingPoint == null){
				for(int i = 0; i < points.size(); i++){
					FieldPoint fp = points.get(i);
					if(fp.contains(mouseLocation)){
						editingPoint = fp;
						editingPointIndex = i;
						return true;
					}
				}
				return false;
			}else{
				return false;
			}		
		}
		
		void fixDraggedPoint(){
			if(isPointDraggingMode()){
				editingPoint =  null;
				editingPointIndex = -1;
				notifyListener();
			}
		}
		boolean isPointDraggingMode(){
			if((editingPoint != null) && (editingPointIndex >= 0) && (editingPointIndex < points.size()))
				return true;
			else
				return false;
		}
		
		boolean isInitialDrawMode(){
			if((editingPoint != null) && (editingPointIndex == points.size()))
				return true;
			else 
				return false;
		}
	
		/**
		 * Checks each edge from the previous vertex to vertex i, where i=0 gives the closing edge
		 * from the last vertex. A box test with a 4-pixel margin comes before the distance test.
		 * For example, A=(0,0), B=(10,0), p=(5,3) gives a=0, b=-10, c=0, d=-3, so p is inserted at
		 * i, between A and B.
		 */
		boolean insertPoint(Point p, GeoPosition position){
			if(isInitialDrawMode() || isPointDraggingMode()){
				return false;
			}
			for(int i = 0; i < points.size(); i++){
				FieldPoint A = (i == 0)?points.get(points.size()-1):points.get(i-1);
				FieldPoint B = points.get(i);
				double minX = Math.min(A.getX(), B.getX());
				double minY = Math.min(A.getY(), B.getY());
				double maxX = Math.max(A.getX(), B.getX());
				double maxY = Math.max(A.getY(), B.getY());
				if( (minX - 4 <= p.getX()) && (p.getX() <= maxX + 4) &&
					(minY - 4 <= p.getY()) && (p.getY() <= maxY + 4)){
					// line through A and B: a * x + b * y + c = 0; d is the distance from p to it
					double a = B.getY() - A.getY();
					double b = A.getX() - B.getX();
					double c = (A.getX()*(A.getY() - B.getY())) + (A.getY()*(B.getX()-A.getX()));
					double d = ((a * p.getX())+(b * p.getY())+( c))/Math.sqrt(a*a + b*b);
					if( Math.abs(d) < 4 ){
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
		
		/**
		 * The rubber-band point is appended only in initial draw mode.
		 */
		private void updatePolygon(){
			int arraySize = points.size() + ((((editingPoint != null) && (editingPointIndex == points.size()))?1:0));
			int[] xpoints = new int[arraySize];
			int[] ypoints = new int[arraySize];
			for(int j = 0; j < points.size(); j++){
				xpoints[j] = points.get(j).x;
				ypoints[j] = points.get(j).y;
			}
			if((editingPoint != null) && (editingPointIndex == points.size())){
				xpoints[arraySize-1] = editingPoint.x;
				ypoints[arraySize-1] = editingPoint.y;
			}
			polygon = new Polygon(xpoints, ypoints, arraySize);
		}

		
		boolean removePoint(Point mouseLocation){
			// A field with 3 points can still drop to 2. After that, toGeoList returns null, so
			// the listener gets null and the area is reset to 0.
			if(points.size() < 3)
				return false;
			// Removes the first vertex whose marker box holds the mouse.
			Iterator<FieldPoint> it = points.iterator();
			while(it.hasNext()){
				FieldPoint point = it.next();
				if(point.contains(mouseLocation)){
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
		 * Each vertex's world pixel minus the bounds origin gives its component pixel; the polygon
		 * is then rebuilt from the new positions.
		 */
		void update2DPositions(JXMapViewer map, Rectangle2D mapBounds){
			for(FieldPoint p : points){
				Point2D point = map.getTileFactory().geoToPixel(p.getPosition(), map.getZoom());
				int x = (int)(point.getX() - mapBounds.getX());
				int y = (int)(point.getY() - mapBounds.getY());
				p.setLocation(x, y);
			}
			updatePolygon();
		}
		
		private void notifyListener(){
			painter.fieldDataChagned(RouteFinderMapFieldPainter.toGeoList(this));
		}
	}
	
	/**
	 * bounds is a VISIBLE_SIZE square centered on the point and used for hit tests, and both
	 * setLocation overrides keep it centered. A point at (50,40) hits for x 45 to 54 and y 35 to
	 * 44.
	 */
	public static class FieldPoint extends Point{
		
		public final static int VISIBLE_SIZE = 10;
		private Rectangle bounds;
		private GeoPosition position;
		public FieldPoint(Point p, GeoPosition position) {
			super(p);
			this.position = position;
			bounds = new Rectangle(x - VISIBLE_SIZE/2, y - VISIBLE_SIZE/2, VISIBLE_SIZE, VISIBLE_SIZE);
		}
		public boolean contains(Point p){
			return bounds.contains(p);
		}
		
		@Override
		public void setLocation(Point p) {
			super.setLocation(p);
			bounds.setLocation((int)(p.getX() - VISIBLE_SIZE/2), (int)(p.getY() - VISIBLE_SIZE/2));
		}
		
		@Override
		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			bounds.setLocation(x - VISIBLE_SIZE/2, y - VISIBLE_SIZE/2);
		}
		
		public GeoPosition getPosition() {
			return position;
		}
		public void setPosition(GeoPosition position) {
			this.position = position;
		}
		
	}

	
	public void reset(){
		editingField = null;
		area = 0;
		map.repaint();
	}
	
	public void setEditingField(List<GeoPosition> data){
		editingField = new Field(this, data);
		area = GeoLib.getArea(data);
		map.repaint();
	}
	
	/**
	 * Listeners are added or removed only on a real state change, so the adapter is never
	 * registered twice. destroy disables before clearing map because removal needs the map.
	 */
	public void setEnabled(boolean enabled) {

		if(enabled && !this.enabled){

			map.addMouseListener(mouseAdapter);
			map.addMouseMotionListener(mouseAdapter);
			this.enabled = enabled;
		}else if(!enabled && this.enabled){

			map.removeMouseListener(mouseAdapter);
			map.removeMouseMotionListener(mouseAdapter);
			this.enabled = enabled;
		}
	}
	
	/**
	 * Builds a new list each call and returns null below three vertices.
	 */
	private static List<GeoPosition> toGeoList(Field field){		
		if(field.getPoints().size() > 2){
			List<GeoPosition> data = new LinkedList<GeoPosition>();
			for(FieldPoint point : field.getPoints()){
				data.add(point.getPosition());
			}
			return data;
		}else{
			return null;
		}
	};
	
	/**
	 * The second argument is true once drawing has finished, and is read from editingField rather
	 * than from the notifying Field.
	 */
	protected void fieldDataChagned(List<GeoPosition> data){
		if(data != null)
			area = GeoLib.getArea(data);
		else
			area = 0;
		if(listener != null)
			listener.fieldChanged(data, (!editingField.isInitialDrawMode()));
	}
		
	public void setListener(RouteFinderFieldChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Unscaled area from GeoLib; the label shows it times 100.
	 */
	public double getArea(){
        return area;		
	}
	
}
