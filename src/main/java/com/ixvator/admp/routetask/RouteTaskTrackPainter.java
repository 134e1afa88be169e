/*
 * Paints a vehicle track on a JXMapViewer and lets the user pick points on it. Points whose flag
 * is set are joined by a blue line. Points whose flag is clear are joined by a red line with
 * arrowheads, and the last element's icon is drawn at the second-to-last position. paramsUpdated
 * takes new track data from the model, clears the selection, makes the painter visible and fits
 * the map to the data once. Each paint rebuilds trackDataXY and pointBoundsMap in viewport pixels,
 * and the mouse adapter hit-tests clicks against them. A hit is handed to the model, and the
 * resulting selectedTrackPoint gets a label on the next paint. init must run before any model
 * event or click, because both use the map and model fields; destroy detaches everything.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.directions.mapping.IntervalStops;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactory;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Painter for selected Vehicle Tracking Points
 */
public class RouteTaskTrackPainter extends AbstractPainter<JXMapViewer> implements RouteTaskModelListener, RouteTaskMView, PropertyChangeListener {
	private static final Log log = LogFactory.getLog(RouteTaskTrackPainter.class);

	private static final int triangleSize = 6;
	/**
	 * Arrowhead for size 6 with corners (-3,3), (9,0) and (-3,-3): it points along +x with its tip
	 * at (9,0), and is rotated to each segment's direction before filling.
	 */
	private static final Polygon triangle = new Polygon(new int[] {-triangleSize/2, triangleSize + triangleSize/2, -triangleSize/2}, new int[] {triangleSize/2,0,-triangleSize/2}, 3);
	
	/** MVC */
	private RouteTaskModel model;
	private JXMapViewer map;
	
	/**
	 * Indexes into this list are the track numbers kept in RoutePointsXY and read back by
	 * paintLabel; the last element supplies the vehicle icon.
	 */
	private ArrayList<RoutePoints> trackData;
	
	private Map<Vehicle,List<VehicleActivity>> activities;
	/**
	 * Location index of a track point -> point and its bounds on the map.
	 */
	private SortedMap<Integer, WPPusBounds> pointBoundsMap = new TreeMap<Integer, WPPusBounds>();
	/**
	 * Bounds of interesting activities -> VehicleActivity, Bounds on the map
	 */
	private SortedMap<Integer, VehicleActivityBounds> activityBoundsMap = new TreeMap<Integer, VehicleActivityBounds>(); 
	/**
	 * Created in init and removed in destroy, so no more than one instance is registered by this
	 * painter.
	 */
	private TrackMouseAdapter mouseAdapter;
	
	/**
	 * Clicked waypoint & its bounds
	 */
	private WPPusBounds clickedWaypointBounds;
	/**
	 * Bounds of the clicked activity
	 */
	private VehicleActivityBounds clickedActivityBounds;
	/**
	 * Currently selected details movement
	 */
	private VehicleMovement selectedMovement;
	
	/** Display of values */
	private final NumberFormat numberFromat = NumberFormat.getInstance();
	
	private int selectedX;
	private int selectedY;
	/**
	 * Rebuilt on every paint from the red points, in viewport pixels; mouseClicked compares click
	 * coordinates directly against these values.
	 */
	private ArrayList<RoutePointsXY> trackDataXY = new ArrayList<RoutePointsXY>();
	private boolean disableOnClickLabelPainting;
	private Rectangle renderedTrackContext;
	private BufferedImage renderedTracks;
	private RoutePointsXY selectedTrackPoint;
	/**
	 * Set true when track data arrives and false in destroy; doPaint and mouseClicked do nothing
	 * while it is false.
	 */
	private boolean visible;
	private IntervalStops intervalStop;
	/**
	 * Makes the map fit happen once per dataset: it is re-armed by TRACK_DATA_TRACKS and cleared
	 * at the end of paramsUpdated.
	 */
	private boolean flagFirstCall = true;


	public RouteTaskTrackPainter() {
		numberFromat.setMaximumFractionDigits(2);
		numberFromat.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	
	@Override protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
  		try {
  			Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Until paramsUpdated has delivered track data, visible stays false and nothing is
		// painted.
		if (!visible) return;
		// figure out the visible bounds in pixel space
		if (!trackData.isEmpty() && trackData.size() > 0) {
		// Viewport rectangle in world pixels at the current zoom; subtracting its origin from
		// geoToPixel results gives coordinates relative to the component.
		final Rectangle2D mapBounds = GeoLib.getMapBounds(map);
		
		paintTrack(g, map.getTileFactory(), map.getZoom(), mapBounds,
				pointBoundsMap);
		}
		
	}

	/**
	 * Paints the track points, the arrows between them, the vehicle icon and the label of the selected point.
	 * @param pointBoundsMap receives the bounds of every painted point
	 */
	private final void paintTrack(Graphics2D g, TileFactory tileFactory, int zoom, Rectangle2D mapBounds, SortedMap<Integer, WPPusBounds> pointBoundsMap) {
		Color trackColor = Color.BLUE;
		
		// Both caches hold pixel positions that depend on pan and zoom, so they are rebuilt from
		// scratch on each paint.
		trackDataXY.clear();
		pointBoundsMap.clear();
		
		// Two separate paths let each colour be stroked with a single draw call after its loop.
		TrackShape plannedPath = new TrackShape();
		TrackShape travelledPath = new TrackShape();
		Point2D lastPoint = null;
		for (RoutePoints w : trackData) {
			// Flagged points are skipped when their id is 0 or either coordinate is exactly 0.
			if (w.getFlagPoints() && w.getId()!=0 && w.getX() != 0 && w.getY()!=0) {
				trackColor = Color.BLUE;
				g.setColor(trackColor);				
				Point2D currentPoint = tileFactory.geoToPixel(w.getPosition(), zoom);
				if (lastPoint != null && w.getId()!=0) {
					double x1 = lastPoint.getX() - mapBounds.getX();
					double y1 = lastPoint.getY() - mapBounds.getY();
					double x2 = currentPoint.getX() - mapBounds.getX();
					double y2 = currentPoint.getY() - mapBounds.getY();
					
					plannedPath.addLine(x1, y1, x2, y2);
				}
				int x = (int)(currentPoint.getX() - mapBounds.getX());
				int y = (int)(currentPoint.getY() - mapBounds.getY());
				// The hit box is 8x8 pixels (triangleSize/2 + 1 = 4 on each side of the point),
				// and the map key is the location index of its lower-right corner, (x+4, y+4).
				pointBoundsMap.put(GUILib.locationIndex(x + triangleSize / 2 + 1, y + triangleSize / 2 + 1), 
						new WPPusBounds(w, new Rectangle(x - triangleSize / 2 - 1, y - triangleSize / 2 - 1, triangleSize + 2, triangleSize + 2)));
				// lastPoint carries over into the second loop, but no segment is drawn from it
				// until lastNumber becomes 1.
				lastPoint = currentPoint;
			}
		}
		// draw
		
		g.setColor(trackColor);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(plannedPath.getPath());
		// lastNumber stays 0 until the first red point, so that point gets no segment and no
		// arrow. trackNumber counts every element, flagged or not, so it stays equal to the index
		// in trackData.
		int lastNumber = 0;
		int trackNumber = 0;
		for (RoutePoints w : trackData) { 
			boolean paintArrow = false;
			if (!w.getFlagPoints() && w.getId()!=0) {
				trackColor = Color.red;
				g.setColor(trackColor);				
				Point2D currentPoint = tileFactory.geoToPixel(w.getPosition(), zoom);
				if (lastPoint != null && lastNumber == 1 && w.getId()!=0) {
					double x1 = lastPoint.getX() - mapBounds.getX();
					double y1 = lastPoint.getY() - mapBounds.getY();
					double x2 = currentPoint.getX() - mapBounds.getX();
					double y2 = currentPoint.getY() - mapBounds.getY();
					// Only red points that have a preceding red point are recorded here, so the
					// first red point can never be clicked.
					trackDataXY.add(new RoutePointsXY((int)x2,(int)y2,trackNumber));
					
					// Refreshes the selected point's screen position on each paint so that its
					// label follows pans and zooms.
					if ((selectedTrackPoint!=null) && (trackNumber == selectedTrackPoint.getNumber()) ){
						selectedTrackPoint.setX((int)x2);
						selectedTrackPoint.setY((int)y2);
					}
					
					// An arrow is drawn only when the segment spans at least 12 px on some axis:
					// dx=5, dy=11 gets none, while dx=15 gets one.
					paintArrow = (Math.abs(x2-x1) < (triangleSize +6)) && (Math.abs(y2-y1) < (triangleSize +6)) ? false : true;
					
					
					travelledPath.addLine(x1, y1, x2, y2);
				}
				if (paintArrow){
					if (lastPoint != null) {
						int x = (int)(lastPoint.getX() - mapBounds.getX());
						int y = (int)(lastPoint.getY() - mapBounds.getY());
						// The arrow sits at the segment's start and is rotated to face the current
						// point.
						g.translate(x, y);
						// Find the slope that we are coming from
						double deltaY = currentPoint.getY() - lastPoint.getY();
						double deltaX = currentPoint.getX() - lastPoint.getX();
						// Calculate angle, safe for vertical segments
						double theta = deltaY >= 0 ? Math.PI / 2 : 3 * Math.PI / 2; // North and south
						if (deltaX != 0) {
							theta = Math.atan(deltaY / deltaX);
						}
						// West 
						if (deltaX < 0) {
							theta += Math.PI;
						}
						g.rotate(theta);
						g.fill(triangle);
						// The rotation and translation are undone in reverse order so that later
						// drawing uses the original transform.
						g.rotate(-theta);
						g.translate(-x, -y);
					}
				}
				int x = (int)(currentPoint.getX() - mapBounds.getX());
				int y = (int)(currentPoint.getY() - mapBounds.getY());
				pointBoundsMap.put(GUILib.locationIndex(x + triangleSize / 2 + 1, y + triangleSize / 2 + 1), 
						new WPPusBounds(w, new Rectangle(x - triangleSize / 2 - 1, y - triangleSize / 2 - 1, triangleSize + 2, triangleSize + 2)));
				lastPoint = currentPoint;
				lastNumber = 1;
			}
			trackNumber++;
		}
		
		g.setColor(Color.red);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(travelledPath.getPath());
		
		// paint vehicle icon
		if (trackData.get(trackData.size()-1).getIcon() != null){
			
			GeoPosition position = null;
			if (trackData!= null  && trackData.size()>1){ 
				// The icon is placed at the second-to-last element's position, so a single-element
				// track shows no icon.
				position = trackData.get(trackData.size()-2).getPosition();
			}
			
			if (position != null) {
				Point2D point = map.getTileFactory().geoToPixel(position, map.getZoom());
				BufferedImage icon = trackData.get(trackData.size()-1).getIcon();
				int iconWidth = icon.getWidth();
				int iconHeight = icon.getHeight();
				int x = (int) (point.getX() - mapBounds.getX());
				int y = (int) (point.getY() - mapBounds.getY());
				// The icon is centred on the point by offsetting it by half its width and height.
				g.drawImage(icon, null, x-iconWidth/2, y-iconHeight/2);
			}
			
			if (selectedTrackPoint != null){
				
			
			paintLabel(Color.black, g,map, mapBounds);
			
			}
			
		}
	}
	
	private void paintLabel(Color color, final Graphics2D g, JXMapViewer map, Rectangle2D mapBounds) {
		if (selectedTrackPoint != null) {
            log.info("x="+selectedTrackPoint.getX()+ " y="+ selectedTrackPoint.getY());
			
			// The label's pointer tip is drawn at the current origin, so translating here anchors
			// it on the selected point.
			g.translate(selectedTrackPoint.getX(), selectedTrackPoint.getY());
			List<String> rows = new LinkedList<String>();
			// getNumber is an index into trackData, valid because trackNumber counted every
			// element during paint. The rows, labelled in Russian, show name, time, speed in km/h,
			// GSM level and GPS satellite count.
			rows.add(trackData.get(selectedTrackPoint.getNumber()).getName() + "");
			rows.add("Время: " + trackData.get(selectedTrackPoint.getNumber()).getTime());
			rows.add("Скорость: " + trackData.get(selectedTrackPoint.getNumber()).getVelocity()+ " км/ч");
			rows.add("GSM Связь: "+ trackData.get(selectedTrackPoint.getNumber()).getGSMLevel());
			rows.add("GPS Связь: "+ trackData.get(selectedTrackPoint.getNumber()).getGPSNSat());
			log.info("отрисовка сообщений");
			RouteTaskVehicleLabelPainter.paintLabel(g, color, rows.toArray(new String[0]));
		}
	}

	private void paintVehicleActivities(RoutePointsXY wp, Graphics2D g, JXMapViewer mapViewer, Rectangle2D mapBounds, boolean paintStops, boolean paintRefuelments) {
		if (!paintStops && !paintRefuelments) return;
		Point2D point = mapViewer.getTileFactory().geoToPixel(trackData.get(wp.getNumber()).getPosition(), mapViewer.getZoom());
		int x = (int)(point.getX() - mapBounds.getX());
		int y = (int)(point.getY() - mapBounds.getY());
		log.info("X = " + point.getX() + " Y = " + point.getY() + " MX = "+ mapBounds.getX() + " MY = "+mapBounds.getX());
		selectedX = wp.getX();
		selectedY = wp.getY();
		selectedX =0;
		selectedY=0;
	}

	//----------------------- classes for the view and map paint ---------------------------------------------------------//
	private class WPPusBounds {
		private RoutePoints point;
		private Rectangle bounds;
		
		public WPPusBounds(RoutePoints w, Rectangle bounds) {
			point = w;
			this.bounds = bounds;
		}
	}
	
	/**
	 * Bounds of a vehicle activity on the map
	 */
	private class VehicleActivityBounds {
		boolean activity;
		Rectangle bounds;
		private RoutePoints vehicle;
		
		public VehicleActivityBounds(boolean stop, Rectangle bounds, RoutePoints vehicle) {
			this.vehicle = vehicle;
			this.activity = stop;
			this.bounds = bounds;
		}
		
		public String toString() {
			return "VehicleActivityBounds[" + bounds + "]";
		}
	}

	/**
	 * MouseAdapter for the track<br>
	 * For a left click: select a track point
	 */
	private class TrackMouseAdapter extends MouseAdapter {
		
		
		
		/**
		 * Left click: a red point counts as hit within 4 px on each axis. The first hit is handed
		 * to the model, whose update sets selectedTrackPoint in paramsUpdated.
		 */
		@Override public void mouseClicked(MouseEvent e) {
			if (!visible) return;
			log.info("e.getPoint()="+e.getPoint());
			// The click's own location index is the starting key for the tailMap scan below.
			int minIndex = GUILib.locationIndex(e.getPoint().x, e.getPoint().y);
			int maxIndex = GUILib.locationIndex(e.getPoint().x + 40 , e.getPoint().y + 40);
			log.info("minIndex=" + minIndex + " maxIndex=" + maxIndex);
			   if (e.getButton() == MouseEvent.BUTTON1) {
				   for (RoutePointsXY entry : trackDataXY) {
						if ( (entry.getX() < e.getPoint().x + 5) &&
								(entry.getX() > e.getPoint().x - 5) &&
								(entry.getY() < e.getPoint().y + 5) &&
								(entry.getY() > e.getPoint().y - 5)){
							map.repaint();
							model.setParam(RouteTaskModel.Param.TRACK_MODE_SELECTED_ACTIVITY, entry);
							return;
						} else {
							// Every entry that misses clears selectedTrackPoint directly, without
							// going through the model.
							selectedTrackPoint = null;
						}
						
					}
					// no activity was clicked. Try points. 
					if (clickedActivityBounds !=null){
						clickedActivityBounds = null;
						model.setParam(RouteTaskModel.Param.TRACK_MODE_SELECTED_ACTIVITY, null);
					}
					SortedMap<Integer, WPPusBounds> tail;
					
			// The scan stops at the first key above the index of the click offset by 12 px on both
			// axes. How many boxes it tests therefore depends on how GUILib.locationIndex orders
			// positions.
			maxIndex = GUILib.locationIndex(e.getPoint().x + triangleSize * 2 , e.getPoint().y + triangleSize * 2);
			tail = pointBoundsMap.tailMap(minIndex);
					log.info("e.getPoint()="+e.getPoint());
					for (Map.Entry<Integer, WPPusBounds> entry : tail.entrySet()) {
						if (entry.getValue().bounds.contains(e.getPoint())) {
							// clicked on a waypoint
							clickedWaypointBounds = entry.getValue();
							map.repaint();
							return;
						} else if (entry.getKey() > maxIndex) {
							// there is nothing more
							break;
						}
					}
					// A click that hits nothing drops any earlier waypoint selection and repaints.
					if (clickedWaypointBounds != null) {
						clickedWaypointBounds = null;
						map.repaint();					
					}
			}
			}
		
	}
		
	private String toID(int locationIndex) {
		// The high 16 bits and the low 16 bits (read as a signed short) are joined by a space; for
		// example, 0x00050003 gives "5 3".
		return (locationIndex >> 16) + " " + (short)locationIndex;
	}
	
	/**
	 * Uses <code>GeneralPath</code> to draw a long track line.
	 */
	private static class TrackShape {
		private GeneralPath path = new GeneralPath();
		/**
		 * End of the previous segment. Both loops pass the previous x2/y2 as the next x1/y1,
		 * computed the same way, so the exact double comparison chains consecutive segments.
		 */
		double lastX, lastY;
		
		public GeneralPath getPath() {
			return path;
		}
		
		/**
		 * moveTo is called only for the first segment or when a segment does not start where the
		 * previous one ended, so chained segments form one subpath.
		 */
		public void addLine(double x1, double y1, double x2, double y2) {
			if (path.getCurrentPoint() == null || lastX != x1 || lastY != y1) {
				path.moveTo(x1, y1);
			}
			path.lineTo(x2, y2);
			lastX = x2;
			lastY = y2;
		}
	}

	/**
	 * Listen for events from the model: track data, display submode and selected activity changes.
	 */
	@Override public void paramsUpdated(Map<RouteTaskModel.Param, Object> params, RouteTaskModel.Param... updatedParams) {
		for (RouteTaskModel.Param param : updatedParams) {
			if (param == RouteTaskModel.Param.TRACK_DATA_TRACKS) {
				// New data clears the selection, shows the painter and re-arms the one-time map
				// fit.
				trackData = (ArrayList<RoutePoints>) params.get(RouteTaskModel.Param.TRACK_DATA_TRACKS);
				selectedTrackPoint = null;
				visible = true;
				flagFirstCall = true;
				map.repaint();
			} else if (param == RouteTaskModel.Param.TRACK_DISPLAY_SUBMODE) {
				// reset selected movement. Either it has changed and we need most recent data, or submode is hidden and we need nothing.
				selectedMovement = null;
				map.repaint();
			}else if (param == RouteTaskModel.Param.TRACK_MODE_SELECTED_ACTIVITY) {
				// The value is read back from the model; it must be a RoutePointsXY or null,
				// otherwise the cast throws.
				selectedTrackPoint = (RoutePointsXY) model.getParam(RouteTaskModel.Param.TRACK_MODE_SELECTED_ACTIVITY);
				if (selectedTrackPoint ==null){
					if (selectedMovement!= null){
					selectedMovement = null;
					}
					clickedActivityBounds = null;
					map.repaint();
				}				
			}
		}
		if(visible){
		if (trackData !=null && visible && flagFirstCall){	
			// 200 lies outside every latitude and longitude, so the first point replaces the
			// sentinels. With zero or one element the loop never runs, and min 200 / max -200 are
			// passed on unchanged.
			double minLongtitude  = 200.0;
			double minLatitude=minLongtitude, maxLongtitude = -minLongtitude, maxLatitude=-minLongtitude;
		if (!trackData.isEmpty()){
		    // The last element is left out, so its position does not widen the fitted area.
		    for (int i = 0; i < trackData.size() - 1; i++) {
		        // getX is treated as longitude and getY as latitude.
		        final double lon = trackData.get(i).getX();
		        final double lat = trackData.get(i).getY();
		        minLongtitude = Math.min(minLongtitude, lon);
		        minLatitude = Math.min(minLatitude, lat);
		        maxLongtitude = Math.max(maxLongtitude, lon);
		        maxLatitude = Math.max(maxLatitude, lat);
		    }
		}
		final Rectangle2D mapViewport = model.getMapViewportBounds();
		// Unboxing requires both zoom params to be set in the model; a missing value throws
		// NullPointerException.
		int maxZoom = (Integer)model.getParam(RouteTaskModel.Param.MAP_MAX_ZOOM);
		int guaranteedZoom = (Integer)model.getParam(RouteTaskModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
		// move to a new location adapted to a new dataset
		 final GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {
		        @Override public void viewChanged(GeoPosition centerPosition, int zoom) {
		        	model.setMapLocation(zoom, centerPosition);
		        }
		        
		    };
		 GeoLib.moveMapToFit(listener, minLatitude, maxLatitude, minLongtitude, maxLongtitude, true, mapViewport, maxZoom, guaranteedZoom);
		}
		// Cleared even when trackData is null, so later updates do not refit the map until new
		// track data arrives.
		flagFirstCall=false;
		}
	}
	
	/**
	 * Reverses init; model and map are nulled, so the painter must be init'ed again before it
	 * handles events.
	 */
	@Override public void destroy(JXMapViewer map, RouteTaskModel model) {
		model.removeModelListener(this);
		map.removePropertyChangeListener("center", this);
		map.removePropertyChangeListener("zoom", this);
		if (mouseAdapter!=null) {
			map.removeMouseListener(mouseAdapter);
			mouseAdapter = null;
		}
		this.model = null;
		this.map = null;
		visible = false;
	}
	
	/**
	 * Registers for model events, map centre and zoom changes, and mouse clicks.
	 */
	@Override public void init(JXMapViewer map, RouteTaskModel model) {
		this.model = model;
		this.map = map;
		model.addModelListener(this);
		map.addPropertyChangeListener("center", this);
		map.addPropertyChangeListener("zoom", this);
		mouseAdapter = new TrackMouseAdapter();
		map.addMouseListener(mouseAdapter);
	}
	
	/**
	 * Viewport position of a red track point together with its index in trackData; paint rewrites
	 * x and y of the selected instance.
	 */
	private class RoutePointsXY {
		private int x;
		private int y;
		private int number;
		public RoutePointsXY(int x, int y, int number){
			this.x = x;
			this.y = y;
			this.number = number;
		}
		public void setX(int x){
			this.x = x;
		}
		public int getX() {
			return x;
		}
		public void setY(int y){
			this.y = y;
		}
		public int getY() {
			return y;
		}
		public int getNumber(){
			return number;
		}
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
