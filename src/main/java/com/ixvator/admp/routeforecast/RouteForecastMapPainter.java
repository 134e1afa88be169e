/*
 * Paints routes on a JXMapViewer: each directions request's point list becomes a colored polyline
 * with direction arrows, and the first request's origin is drawn as an icon. init takes the
 * request list from the model and registers this painter for model and mouse events; destroy
 * removes them through the stored map, so it must follow init. A double left-click while no origin
 * is set geocodes the clicked pixel asynchronously and gives every request that placemark as
 * origin and a random color. Each paint rebuilds waypointPositions, the hit-test index of drawn
 * icons. The drag fields shift the painted icon and are read when the mouse is released.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.AbstractPOI;
import com.ixvator.admp.map.data.VehicleSpeedLimit;
import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GPoint;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;
import com.ixvator.admp.map.directions.mapping.PolylineDecoder;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.util.AFuture;
import com.ixvator.util.AFutureListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactory;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.painter.AbstractPainter;

public class RouteForecastMapPainter extends AbstractPainter<JXMapViewer>
implements RouteForecastComponent, RouteForecastModelListener{
	private final static Log log = LogFactory.getLog(RouteForecastMapPainter.class);

	private final static float thickness = 3; // px
	
	private final static Color lineColor = Color.BLUE;

	private final static float selectedThickness = 4; // px
	
	/**
	 * Replaced in init by the model's list; getRequest and the mouse handlers read index 0, so
	 * they need a non-empty list.
	 */
	private ArrayList<GDirectionsRequest> request = new ArrayList<GDirectionsRequest>();
	
	private final static Color selectedLineColor = Color.RED.darker();

	/**
	 * Last response passed to setDirectionsResponse; tracks are painted only while its status is
	 * OK.
	 */
	private GDirectionsResponse response;
	
	private JXMapViewer map;
	
	private RouteForecastModel model;
	
	private GStep selectedStep;
	/**
	 * Steps of the response's first route, flattened across legs in order; null when the response
	 * is missing or not OK.
	 */
	private GStepWrapper[] steps;

	/**
	 * Loaded once, on the first placemark paint, then reused.
	 */
	private BufferedImage wpImages;
	
	// < waypoint image map location, waypoint bounds >
	private SortedMap<Integer, WaypointBounds> waypointPositions = new TreeMap<Integer, WaypointBounds>();
	
	private RFMouseAdapter mouseAdapter = new RFMouseAdapter();

	/**
	 * -1 means no drag; when it equals a placemark's index, that placemark is painted shifted by
	 * dragEnd minus dragStart.
	 */
	private int draggedWaypointIndex = -1;
	
	private Point dragStart;
	
	private Point dragEnd;

	private boolean disableMapZoomToWholeRoute;

	/**
	 * The arrow tip lies 6 px ahead of the segment start and its base is 6 px wide, from -3 to +3.
	 */
	private final static int triangleSize = 6;

	private boolean flag_color = false;
	
	/**
	 * path built from connected straight line segments
	 */
	private static class TrackShape {
		/**
		 * addLine emits moveTo only when a segment does not start where the last one ended, so
		 * adding (10,10)-(20,20) and then (20,20)-(30,15) gives one subpath with two lineTo calls.
		 */
		private GeneralPath path = new GeneralPath();
		double lastX;
		double lastY;

		public GeneralPath getPath() {
			return path;
		}

		// add a straight line from x1,y1 to x2,y2 to the shape
		public void addLine(double x1, double y1, double x2, double y2) {
			if (lastX != x1 || lastY != y1) {
				path.moveTo(x1, y1);
			}
			path.lineTo(x2, y2);

			lastX = x2;
			lastY = y2;
		}
	}

	/**
	 * Draws each request's own point list, not the stored response, but only while that response
	 * is OK; the origin icon is drawn for the first request only, as index 0.
	 */
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {

		Rectangle2D mapBounds = GeoLib.getMapBounds(map);
		// Cleared on every paint so hit tests only see icons drawn at the current zoom and pan.
		waypointPositions.clear();
		
		// draw track
		if (response != null && response.getStatus() == GStatus.OK) {
			GeoPosition previousPosition = null;

			int currentZoom = map.getZoom();
			int maxZoom = map.getTileFactory().getInfo().getMaximumZoomLevel();
			
			// Each request is drawn in its own color; mapBounds gives the world-pixel origin of
			// the visible area.
			for (GDirectionsRequest req : request) {
				paintTrack(req.getPointsRoute(), g, map.getTileFactory(), map.getZoom(), mapBounds, null, req.getColor());
			}
		}

		
		// draw origin placemark
		if (!request.isEmpty() && request.get(0).getOrigin() != null)
			paintPlacemark(g, map, mapBounds, request.get(0).getOrigin(), 0);
	}

	/**
	 * Each location is turned into a world pixel at the given zoom and shifted by the mapBounds
	 * corner into viewer coordinates. Consecutive points form segments, and an arrow is drawn at a
	 * segment's start when the segment spans at least 12 px on either axis. The whole path is
	 * stroked once at the end; a null list draws nothing.
	 */
	private void paintTrack(ArrayList<com.ixvator.admp.routefinder.Location> pointsRoute, Graphics2D g, TileFactory tileFactory,
			int zoom, Rectangle2D mapBounds, Object object, Color color) {
		if (pointsRoute == null)
			return;
		List<com.ixvator.admp.routefinder.Location> waypoints = pointsRoute;

		g.setColor(color);
		TrackShape mainTrackPath = new TrackShape();
		TrackShape selectedTrack = new TrackShape();
		
		boolean first = true;
		Point2D previousPoint = null;

		VehicleSpeedLimit activeSpeedLimit = null;
		int activeSpeedLimitIndex = -1;
	
		for (com.ixvator.admp.routefinder.Location w : waypoints) {

			Waypoint p = new Waypoint(w.getLatitude(),w.getLongitude());
			Point2D point = tileFactory.geoToPixel(p.getPosition(), zoom);
			
			boolean speedLimitApplied = false;
			boolean paintArrow = false;

			if (previousPoint != null) {
				double x1 = previousPoint.getX() - mapBounds.getX();
				double y1 = previousPoint.getY() - mapBounds.getY();
				double x2 = point.getX() - mapBounds.getX();
				double y2 = point.getY() - mapBounds.getY();
				
				// For example, a 5 px by 15 px step gets an arrow, and an 8 px by 10 px step does
				// not.
				paintArrow = !(Math.abs(x2 - x1) < 12) || !(Math.abs(y2 - y1) < 12);
				mainTrackPath.addLine(x1, y1, x2, y2);
				selectedTrack.addLine(x1, y1, x2, y2);
			} 
			// orient along the segment if there is enough room
			if (paintArrow && previousPoint != null) {
				int x = (int) (previousPoint.getX() - mapBounds.getX());
				int y = (int) (previousPoint.getY() - mapBounds.getY());
				g.translate(x, y);

				double dy = point.getY() - previousPoint.getY();
				double dx = point.getX() - previousPoint.getX();
				// Screen y grows downward, so a vertical segment points down (pi/2) when dy >= 0
				// and up (3pi/2) otherwise. atan only covers -pi/2 to pi/2, so leftward segments
				// add pi; for dx=-3 and dy=3, atan(-1) is -pi/4, giving 3pi/4, down-left.
				double theta = dy >= 0 ? Math.PI / 2 : 3 * Math.PI / 2;

				if (dx != 0) {
					theta = Math.atan(dy / dx);
				}
				if (dx < 0) {
					theta += Math.PI;
				}
				g.rotate(theta);
				g.fillPolygon(new int[] {triangleSize, 0, 0}, new int[] {0, -triangleSize / 2, triangleSize / 2}, 3);
				// The rotation and then the translation are undone in reverse order, so the next
				// segment starts from the original transform.
				g.rotate(-theta);

				g.translate(-x, -y);
			}

			previousPoint = point;
		}
		g.setColor(color);
		// This stroke stays set on g after the method returns.
		g.setStroke(new BasicStroke(3.5f));
		g.draw(mainTrackPath.getPath());
	}
	
	/**
	 * Draws the icon with its bottom center on the placemark's pixel and records the icon
	 * rectangle, in viewer pixels, under a GUILib.locationIndex key for getClickedWaypointIndex.
	 * Placemarks without a point draw nothing.
	 */
	private void paintPlacemark(Graphics2D g, JXMapViewer map,
			Rectangle2D mapBounds, GPlacemark placemark, int index) {
		if (placemark != null && placemark.getPoint() != null) {// paint
																// placemark
			if (wpImages == null) {
				try {
					wpImages = ImageIO.read(getClass().getResourceAsStream(
							"icon_greenA.png"));
				} catch (IOException ex) {
				}
			}
			// Convert to pixels
			Point2D curPoint = map.getTileFactory().geoToPixel(
					placemark.getPoint().getLocation(), map.getZoom());

			int x = (int) (curPoint.getX() - mapBounds.getX());
			int y = (int) (curPoint.getY() - mapBounds.getY());
			// With dragStart (100,100) and dragEnd (130,90), the icon moves 30 px right and 10 px
			// up.
			if (draggedWaypointIndex == index) {
				// paint dragged placemark
				x += dragEnd.x - dragStart.x;
				y += dragEnd.y - dragStart.y;
			}

			g.translate(x, y);
			g.drawImage(wpImages, null, -wpImages.getWidth() / 2,
					-wpImages.getHeight());
			waypointPositions
					.put(GUILib.locationIndex(x + wpImages.getWidth() / 2, y
							+ wpImages.getHeight()),
							new WaypointBounds(index, new Rectangle(x
									- wpImages.getWidth() / 2, y
									- wpImages.getHeight(), wpImages
									.getWidth(), wpImages.getHeight())));
			g.translate(-x, -y);
		}
	}

	/**
	 * Clears the selected step, since steps from an earlier response no longer apply; only the
	 * first route of an OK response is flattened.
	 */
	private void setDirectionsResponse(GDirectionsResponse response) {
		this.response = response;
		selectedStep = null;
		if (response != null && response.getStatus() == GStatus.OK) {
			GRoute route = response.getRoutes().iterator().next();
			List<GStepWrapper> slist = new LinkedList<GStepWrapper>();
			for (GLeg leg : route.getLegs()) {
				for (GStep step : leg.getSteps()) {
					slist.add(new GStepWrapper(step));
				}
			}
			steps = slist.toArray(new GStepWrapper[] {});
		} else {
			steps = null;
		}
	}

	/**
	 * Keeps the original step and its polyline decoded into positions, each paired with the
	 * decoder's level.
	 */
	private class GStepWrapper extends GStep {
		private GeoPositionWrapper[] track;
		private GStep step;

		public GStepWrapper(GStep step) {
			this.step = step;
			List<GPoint> points = PolylineDecoder
					.decodeLine(step.getPolyline());
			track = new GeoPositionWrapper[points.size()];
			int index = 0;
			for (GPoint point : points) {
				track[index++] = new GeoPositionWrapper(new GeoPosition(point
						.getLat(), point.getLng()), point.getLevel());
			}
		}
	}

	private class GeoPositionWrapper {
		int level;
		GeoPosition point;

		public GeoPositionWrapper(GeoPosition point, int level) {
			this.level = level;
			this.point = point;
		}
	}

	/**
	 * Listeners are removed from the map stored in init, not from the map argument; afterwards map
	 * and model are null, so getModel returns null.
	 */
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		model.removeModelListener(this);
		this.map.removeMouseListener(mouseAdapter);
		this.map.removeMouseMotionListener(mouseAdapter);
		this.map = null;
		this.model = null;
	}

	/**
	 * From here on the painter works with whatever list getDirectionsRequest returns.
	 */
	public void init(JXMapViewer map, RouteForecastModel model) {
		model.addModelListener(this);
		
		request = model.getDirectionsRequest();
		this.map = map;
		
		this.map.addMouseListener(mouseAdapter);
		this.map.addMouseMotionListener(mouseAdapter);
		this.model = model;
	}

	/**
	 * For GDIRECTIONS_RESPONSE, setDirectionsResponse is called once per request in list order, so
	 * with three requests the stored response and steps come from the third.
	 */
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		for (Param param : updatedParams) {
			if (param == Param.GDIRECTIONS_RESPONSE) { //create route
				for (GDirectionsRequest req : request) {
					setDirectionsResponse(req.getGDirectionsResponse());
				}
			} else if (param == Param.GSTEP_SELECTED) {
			}
		}
	}

	/**
	 * move map to fit the origin and destination of the request
	 */
	private void moveMapToFitWholeRoute(GDirectionsRequest request) {
		double minLatitude = 180;
		double maxLatitude = -180;
		double minLongtitude = 180;
		double maxLongtitude = -180;
		if(request.getOrigin() != null && request.getOrigin().getPoint() != null){
			GeoPosition position = request.getOrigin().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);
		}
		if(request.getDestination() != null && request.getDestination().getPoint() != null){
			GeoPosition position = request.getDestination().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);
		}
		model.moveMapToFit(minLatitude, maxLatitude, minLongtitude,
					maxLongtitude);
	}

	/**
	 * Returns the first request; ArrayList.get throws IndexOutOfBoundsException when the list is
	 * empty.
	 */
	static GDirectionsRequest getRequest(RouteForecastMapPainter painter) {
		return painter.request.get(0);
	}

	static RouteForecastModel getModel(RouteForecastMapPainter painter) {
		return painter.model;
	}

	/**
	 * Pairs the index given to paintPlacemark (0 = origin) with the icon's rectangle in viewer
	 * pixels.
	 */
	private class WaypointBounds {
		int index;
		Rectangle bounds;

		WaypointBounds(int index, Rectangle bounds) {
			this.index = index;
			this.bounds = bounds;
		}
	}
    private class RFMouseAdapter extends MouseAdapter {
    	AbstractPOI clickedPOI=null;
		/**
		 * Restored to the map's pan setting on every release.
		 */
		boolean mapPanParam=true;
    	public void mousePressed(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			// A double left-click acts only while the first request has no origin.
			if (e.getButton() == MouseEvent.BUTTON1
					&& e.getClickCount() >= 2 && request.get(0).getOrigin() == null) {
				
				// LOADING_DATA is set before the request starts; LOADING_DATA_COMPLITE is set when
				// the geocode completes, whether or not a placemark came back.
				model.setParam(Param.LOADING_DATA, false, true);
				GeoPosition location = pixelToGeo(e.getPoint());
				AFuture<GGeoCoderResponse> future = GeoCoderProcessor
						.geocode(location.getLatitude() + "," + location.getLongitude());
				future.addListener(new AFutureListener() {
					@Override
					public void operationComplete() {
						if (future.getResult() != null
								&& future.getResult().getPlacemarks() != null
								&& future.getResult().getPlacemarks().size() > 0) {

							GPlacemark placemark = future.getResult()
									.getPlacemarks().iterator().next();
							// Checked again because several double-clicks may start geocodes
							// before the first one completes; only the first result sets the
							// origin.
							if(request.get(0).getOrigin() == null){
								// Every request gets the same origin but its own color, with each
								// RGB component drawn from [0,1).
								Random rand = new Random();
								for (int i = 0; i < request.size(); i++) {
									request.get(i).setOrigin(placemark);
									
						            float red = rand.nextFloat();
						            float green = rand.nextFloat();
						            float blue = rand.nextFloat();
						            
									Color color = new Color(red, green, blue);
									request.get(i).setColor(color);
						        log.info("Origin = " + request.get(i).getOrigin() + " Dest = " + request.get(i).getDestination());	
								}
							}
							log.info("request = " + request.size());

							map.repaint();
						}
						// This is set when the geocode completes.
						model.setParam(Param.LOADING_DATA_COMPLITE, false, true);
					}
				});
			}
			// Any right-click only logs each request's endpoints and route points.
			if (e.getButton() == MouseEvent.BUTTON3
					&& e.getClickCount() >= 1) {
				for (GDirectionsRequest req : request) {
					log.info("for " + req.getOrigin() + " and " + req.getDestination() + "route = " + req.getPointsRoute());	
				}
				log.info("req size = " + request.size());	
			}
		}

		/**
		 * For each request, the placemark is the origin for index 0 or the destination for
		 * waypoints+1. Its current pixel plus the drag delta is turned back into a position and
		 * handed to updatePlacemark. Pan, drag state and the display are reset after every
		 * release, dragging or not.
		 */
		public void mouseReleased(MouseEvent e) {
			if (draggedWaypointIndex >= 0) {
				// recalculate the coordinates
				for (GDirectionsRequest req : request) {
					GPlacemark placemark = null;
					 if (draggedWaypointIndex == 0) {
			        	  placemark = req.getOrigin();
			          } else if (draggedWaypointIndex == req.getWaypoints().size() + 1) {
			        	  placemark = req.getDestination();
			          }
					 Rectangle2D mapBounds = GeoLib.getMapBounds(map);        	  
			          Point2D curPoint = map.getTileFactory()
			              .geoToPixel(placemark.getPoint().getLocation(),
			                          map.getZoom());
			          
			          int x = (int) (curPoint.getX() - mapBounds.getX());
			          int y = (int) (curPoint.getY() - mapBounds.getY());
			          x += dragEnd.x - dragStart.x;
			          y += dragEnd.y - dragStart.y;
					
					
					GeoPosition newLocation = pixelToGeo(new Point(x,y));
					disableMapZoomToWholeRoute = true;
					updatePlacemark(draggedWaypointIndex, newLocation, placemark);
				}
			}
			map.setPanEnabled(mapPanParam);
			dragEnd = null;
			dragStart = null;
			draggedWaypointIndex = -1;
			map.repaint();
		}

		/**
		 * dragEnd moves only after a drag has started; the repaint lets paintPlacemark show the
		 * offset icon.
		 */
		public void mouseDragged(MouseEvent e) {
			
			if (dragStart != null) {
				dragEnd = e.getPoint();
				map.repaint();
			}
		}

		/**
		 * Scans waypointPositions from the key of the click point, stops once a key passes the key
		 * for the point 30 px right and 30 px below, and returns the first entry whose rectangle
		 * holds the click, or null.
		 */
		private WaypointBounds getClickedWaypointIndex(MouseEvent e) {
			int startIndex = GUILib
					.locationIndex(e.getPoint().x, e.getPoint().y);
			int maxIndex = GUILib.locationIndex(e.getPoint().x
					+ 30, e.getPoint().y
					+ 30);
			SortedMap<Integer, WaypointBounds> tail = waypointPositions
					.tailMap(startIndex);
			for (Map.Entry<Integer, WaypointBounds> entry : tail.entrySet()) {
				if (entry.getValue().bounds.contains(e.getPoint())) {
					return entry.getValue();
				} else if (entry.getKey() > maxIndex) {
					break;
				}
			}
			return null;
		}
	}
	/**
	 * The center's world pixel plus the click's offset from the viewer's center gives the click's
	 * world pixel. With an 800x600 viewer, a center at (5000,3000) and a click at (500,200), it
	 * converts (5100,2700) back to a position.
	 */
	private GeoPosition pixelToGeo(Point point) {
		Point2D centerLocation = map.getTileFactory().geoToPixel(
				map.getCenterPosition(), map.getZoom());
		Point pointMapBitmapLocationPoint = new Point((int) (centerLocation
				.getX()+(point.getX()-map.getBounds().width/2)), (int) (centerLocation.getY() + (point
				.getY()-map.getBounds().height/2)));
		return map.getTileFactory().pixelToGeo(
				pointMapBitmapLocationPoint, map.getZoom());
	}

	private void updatePlacemark(int index, GeoPosition location,
			GPlacemark placemark) {
		
	}
}
