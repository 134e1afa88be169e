/*
 * Draws a directions response as blue polylines on a JXMapViewer and draws lettered markers for
 * the request's origin, waypoints and, when route laying is on, destination. It also lets the user
 * add points by double-click and move them by dragging. init registers the painter as model
 * listener and mouse listener; paramsUpdated takes new responses, flattens their steps into
 * decoded tracks and refits the map, or zooms to a selected step. doPaint rebuilds
 * waypointPositions on every paint, and the mouse adapter reads it to find the pressed marker.
 * Added or dragged points are reverse geocoded asynchronously, written into the shared request,
 * and a route recalculation is then requested through the model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.AbstractPOI;
import com.ixvator.admp.map.directions.GeoCoderProcessor;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GPlacemarkPoint;
import com.ixvator.admp.map.directions.mapping.GPoint;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;
import com.ixvator.admp.map.directions.mapping.PolylineDecoder;
import com.ixvator.admp.routefinder.RouteFinderModel.Param;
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * Does:
 * 	Paints route on map
 * 	Handles mouse clicks and drags for addidng and dragging waypoints
 * 	Updates request with new placemarks
 */
public class RouteFinderMapPainter extends AbstractPainter <JXMapViewer> implements RouteFinderComponent, RouteFinderModelListener {
	
	private static final Log log = LogFactory.getLog(RouteFinderMapPainter.class);

	private static final float thickness= 3f;
	private static final Color lineColor = Color.BLUE;
	private static final float selectedThickness= 4f;
	private static final Color selectedLineColor = Color.RED.darker();
	
	/**
	 * Route finder request
	 */
	private GDirectionsRequest request;

	/**
	 * Route finder response
	 */
	private GDirectionsResponse response;
	
	private JXMapViewer map;
	private RouteFinderModel model;

	
	/**
	 * Step picked through GSTEP_SELECTED; doPaint compares it by identity with each wrapper's
	 * original step to draw it thicker and red.
	 */
	private GStep selectedStep;
	
	/**
	 * Wrapped array of segments in response
	 */
	private GStepWrapper[] steps;

	/**
	 * Icons for waypoints
	 */
	private BufferedImage[] wpImages = new BufferedImage[36];
	
	/**
	 * Positions of waypoints rectangles 
	 * keyed by location index
	 */
	private SortedMap <Integer, WaypointBounds> waypointPositions = new TreeMap <Integer, WaypointBounds> ();

	/**
	 * Mouse adapter for catching dragg and click
	 */
	private RFMouseAdapter mouseAdapter = new RFMouseAdapter();
	
	
	/**
	 * Draggged waypoint alphabeth index or -1
	 */
	private int draggedWaypointIndex = -1;
	/**
	 * Press point of the current drag and latest mouse position; their difference is the pixel
	 * offset applied to the dragged marker while painting and on release.
	 */
	private Point dragStart;
	private Point dragEnd;
	
	/**
	 * Set on drag release so the next response does not refit the map; paramsUpdated clears it
	 * after handling that response.
	 */
	private boolean disableMapZoomToWholeRoute;
	
	/**
	 * Fixed by the constructor; decides whether a double-click may fill an empty destination and
	 * whether the destination marker is painted at all.
	 */
	private boolean routeLaying = false;
	
	/**
	 * Marker index (0 origin, 1..n waypoints, n+1 destination) with its on-screen image rectangle,
	 * as recorded by paintPlacemark.
	 */
	private class WaypointBounds {
		int index;
		Rectangle bounds;
		WaypointBounds (int index, Rectangle bounds) {
			this.index = index;
			this.bounds = bounds;
		}
	}

	/**
	 * Mouse adapter for catching dragg and double click
	 *
	 */
	private class RFMouseAdapter extends MouseAdapter {
		AbstractPOI clickedPOI = null;
		/**
		 * Pan state captured on each press and restored on release, so a marker drag does not
		 * leave panning switched off.
		 */
		boolean mapPanParam = true;
		
		// press on a waypoint marker starts dragging it
		@Override
		public void mousePressed(MouseEvent e) {
			WaypointBounds bounds = getClickedWaypointIndex (e);
			// Recorded on every press, even off a marker, because mouseReleased restores it
			// unconditionally.
			mapPanParam = RouteFinderMapPainter.this.map.isPanEnabled();
			if (bounds != null) {
				// start drag
				RouteFinderMapPainter.this.dragStart = e.getPoint();
				RouteFinderMapPainter.this.dragEnd = e.getPoint();
				RouteFinderMapPainter.this.draggedWaypointIndex = bounds.index;
				// Panning is turned off so dragging a marker moves the marker instead of the map.
				RouteFinderMapPainter.this.map.setPanEnabled(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Only left-button double-clicks act, and only while RouteFinderPanel.mouseFree is
			// true.
			if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() < 2 || !RouteFinderPanel.mouseFree)
				return;
			
			if (RouteFinderMapPainter.this.request.getWaypoints().size() < 8) {
				GeoPosition location = pixelToGeo (e.getPoint ());			
				
				// Insert position is the waypoint count at click time, captured before the
				// asynchronous geocode finishes.
				final int newIndex = RouteFinderMapPainter.this.request.getWaypoints().size();
				// Reverse geocodes the clicked position sent as "lat,lng"; the listener runs when
				// the lookup completes.
				final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode(location.getLatitude()+","+location.getLongitude());
				future.addListener(new AFutureListener() {
				    @Override
				    public void operationComplete(){
				    	if (future.getResult () != null && future.getResult().getPlacemarks() != null 
				    			&& future.getResult().getPlacemarks().size() > 0) {
				    		GPlacemark placemark = future.getResult().getPlacemarks().iterator().next();
							// Empty slots fill in order: origin first, then destination (only when
							// routeLaying is set), then waypoints.
							if (RouteFinderMapPainter.this.request.getOrigin() == null)
                              RouteFinderMapPainter.this.request.setOrigin (placemark);
	     					else if (RouteFinderMapPainter.this.request.getDestination() == null && routeLaying ) 
                              RouteFinderMapPainter.this.request.setDestination (placemark);
							else 
								RouteFinderMapPainter.this.request.getWaypoints().add (newIndex, placemark);
							RouteFinderMapPainter.this.map.repaint();
				    	}
				    	// Recalculation is requested even when geocoding gave no placemark, so the
				    	// request is never left unchanged without a refresh.
				    	RouteFinderMapPainter.this.model.setParam(Param.CALCULATE_ROUTE_COMMAND, true, true);
				    }
				});

			} else {
				JOptionPane.showMessageDialog(RouteFinderMapPainter.this.map, "Невозможно добавить больше 10 промежуточных пунктов. Удалите какой-нибудь сначала.", "Ошибка", JOptionPane.OK_OPTION);
			}
			
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if (RouteFinderMapPainter.this.draggedWaypointIndex >= 0) {
				// stop drag
				
				GPlacemark placemark = null;
				// Same index mapping as painting: 0 is origin, n+1 (n waypoints) is destination,
				// anything between is waypoint index-1.
				if (RouteFinderMapPainter.this.draggedWaypointIndex == 0) {
					// origin
					placemark = RouteFinderMapPainter.this.request.getOrigin();
				} else if (RouteFinderMapPainter.this.draggedWaypointIndex == RouteFinderMapPainter.this.request.getWaypoints().size()+1) {
					// destination
					placemark = RouteFinderMapPainter.this.request.getDestination();					
				} else {
					placemark = RouteFinderMapPainter.this.request.getWaypoints().get(RouteFinderMapPainter.this.draggedWaypointIndex-1);
				}
				
				Rectangle2D bounds = GeoLib.getMapBounds(RouteFinderMapPainter.this.map);
				Point2D point2D = RouteFinderMapPainter.this.map.getTileFactory().geoToPixel(placemark.getPoint().getLocation(), RouteFinderMapPainter.this.map.getZoom());
				
				// Converts the marker's world pixel into component coordinates by subtracting the
				// viewport's world-pixel origin.
				int x = (int) (point2D.getX() - bounds.getX());
				int y = (int) (point2D.getY() - bounds.getY());
				
				// Adds the drag offset; e.g. marker at (300,200) dragged from (300,190) to
				// (340,150) lands at (340,160).
				x += RouteFinderMapPainter.this.dragEnd.x - RouteFinderMapPainter.this.dragStart.x;
				y += RouteFinderMapPainter.this.dragEnd.y - RouteFinderMapPainter.this.dragStart.y;
				
				
				GeoPosition newLocation = pixelToGeo (new Point (x, y));
				
				// The recalculated route should not zoom away from where the user just dropped the
				// point.
				RouteFinderMapPainter.this.disableMapZoomToWholeRoute = true;
				
				updatePlacemark(RouteFinderMapPainter.this.draggedWaypointIndex, newLocation, placemark);
			} 
			// Drag state is reset on every release so a later press starts fresh and doPaint stops
			// offsetting any marker.
			RouteFinderMapPainter.this.map.setPanEnabled(mapPanParam);
			RouteFinderMapPainter.this.dragEnd = null;
			RouteFinderMapPainter.this.dragStart = null;
			RouteFinderMapPainter.this.draggedWaypointIndex = -1;
			RouteFinderMapPainter.this.map.repaint();
		}
		
		// dragging
		@Override
		public void mouseDragged(MouseEvent e) {
			if (RouteFinderMapPainter.this.dragStart != null) {
				// Only tracked while a marker drag is active; otherwise dragging is left to the
				// map's own panning.
				RouteFinderMapPainter.this.dragEnd = e.getPoint();
				RouteFinderMapPainter.this.map.repaint();
			}
		}

		/**
		 * Returns the marker whose rectangle contains the press point, or null.
		 */
		private WaypointBounds getClickedWaypointIndex (MouseEvent e) {
			int startIndex = GUILib.locationIndex(e.getPoint().x, e.getPoint().y);
			// Upper key for the scan, taken at a point offset by 30 pixels in both axes from the
			// press.
			int maxIndex = GUILib.locationIndex(e.getPoint().x+30, e.getPoint().y+30);
			
			// Entries are keyed by the marker's bottom-center position via GUILib.locationIndex,
			// so the scan starts at the press point's key.
			SortedMap<Integer, WaypointBounds> tail = RouteFinderMapPainter.this.waypointPositions.tailMap(startIndex);
			for (Map.Entry<Integer, WaypointBounds> entry : tail.entrySet()) {
				if (entry.getValue().bounds.contains(e.getPoint()))
					return entry.getValue();
				// The containment test comes first, so the entry that crosses maxIndex is still
				// checked before the loop stops.
				if (entry.getKey() > maxIndex)
					break;
			}
			return null;
		}
	} // end innner class
	
	
	public RouteFinderMapPainter(boolean routeLaying) {
		this.routeLaying = routeLaying;
	}
	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// World-pixel rectangle of the visible area, used to turn geoToPixel results into
		// component coordinates.
		Rectangle2D bounds = GeoLib.getMapBounds(map);
			
		// steps is non-null only under this same OK status, as set by setDirectionsResponse.
		if (this.response != null && this.response.getStatus() == GStatus.OK) {			
			// Kept across steps, so the last point of one step joins the first drawn point of the
			// next into one continuous line.
			GeoPosition gpPrev = null;
			
			int zoom = map.getZoom();
			int maxZoom = map.getTileFactory().getInfo().getMaximumZoomLevel();
			
			// draw route
			for (GStepWrapper stepWrapper : this.steps) {
				Color lineColor = null;
				if (stepWrapper.step == this.selectedStep) {
					g.setStroke(new BasicStroke(selectedThickness));
					lineColor = selectedLineColor;
				} else {
					g.setStroke(new BasicStroke(thickness));
					lineColor = RouteFinderMapPainter.lineColor;
				}
				
				for (GeoPositionWrapper gpWrapper : stepWrapper.track) {

					// Points are filtered by their polyline level; with maxZoom 17 a level-3 point
					// is drawn only at zoom 14 or below. Skipped points do not update gpPrev, so
					// the line joins the neighbouring drawn points.
					if (zoom > maxZoom - gpWrapper.level)
						continue;

					GeoPosition gp = gpWrapper.point;
					if (gpPrev != null) {				
						Point2D pointPrev = map.getTileFactory().geoToPixel(gpPrev, map.getZoom());
						Point2D point = map.getTileFactory().geoToPixel(gp, map.getZoom());
						
						int x1 = (int) (pointPrev.getX() - bounds.getX());
						int y1 = (int) (pointPrev.getY() - bounds.getY());
						int x2 = (int) (point.getX() - bounds.getX());
						int y2 = (int) (point.getY() - bounds.getY());
						
						g.setColor(lineColor);
						g.drawLine(x1, y1, x2, y2);
					}
					gpPrev = gp;
				} // next track pont
			} // next step
		}
		
		// Incremented even when the origin is null, so waypoint markers always start at index 1
		// and match the drag mapping.
		int index = 0;
		// draggable markers to paint
		this.waypointPositions.clear();

		// origin first, then waypoints; destination only when routeLaying is set
		paintPlacemark(g, map, bounds, this.request.getOrigin(), index ++);

		// draw all waypoints from request if they are not null and paint their marker if point is not null
		for (GPlacemark wp : this.request.getWaypoints()) {
			paintPlacemark(g, map, bounds, wp, index ++);
		}
		
		if (routeLaying)
			paintPlacemark(g, map, bounds, this.request.getDestination(), index ++);
		
	}

	/**
	 * Draws one marker at the placemark's location and records its clickable rectangle under its
	 * index; placemarks with no resolvable point draw nothing.
	 */
	private void paintPlacemark(Graphics2D g, JXMapViewer map,
			Rectangle2D bounds, GPlacemark placemark, int index) {
			
		// A placemark without coordinates is given a point from its address text before it can be
		// drawn; this runs during painting, on every paint until a point is set.
		if(placemark != null && placemark.getPoint() == null){
			double x = 0;
			double y = 0;
			try{
				// address holds "lat,lng"; coordinates are stored as lng, lat
				if (placemark.getAddress() != null
						&& placemark.getAddress().length() > 5) {
					log
							.info("placemark.getAddress() = "
									+ placemark.getAddress());
					log.info("x = "
							+ placemark.getAddress().substring(0, placemark.getAddress()
									.indexOf(',') - 1));
					log.info("y = "
							+ placemark.getAddress().substring(
									placemark.getAddress().indexOf(',') + 1,
									placemark.getAddress().length() - 1));
					// E.g. address "55.75,37.62" gives y=55.75 and x=37.62, stored as coordinates
					// [37.62, 55.75].
					y = Double.valueOf(placemark.getAddress().substring(0,
							placemark.getAddress().indexOf(',')));
					x = Double.valueOf(placemark.getAddress().substring(
							placemark.getAddress().indexOf(',') + 1,
							placemark.getAddress().length()));
					GPlacemarkPoint placemarkPoint = new GPlacemarkPoint();
					List<Double> coor = new ArrayList<Double>();
					coor.add(x);
					coor.add(y);
					placemarkPoint.setCoordinates(coor);
					placemark.setPoint(placemarkPoint);
				}
			}catch (Exception e) {
				// Reached when the address cannot be split and parsed as two numbers, e.g. it has
				// no comma or non-numeric text.
				log.info(e.getMessage());
				try{
				final AFuture<GGeoCoderResponse> future = GeoCoderProcessor
						.geocode(placemark.getAddress());
				try { // ожидаем завершения геокодирования
					// The geocode result is read after this fixed one-second wait rather than
					// through a listener.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e.printStackTrace();
				}
				// Any failure here is only logged; the point stays null and the marker is skipped
				// below.
				placemark.setPoint((future.getResult().getPlacemarks().get(0)).getPoint());
				}catch (Exception exp) {
					log.info(exp.getMessage());
				}
			}
		}	
		if (placemark != null
				&& placemark.getPoint() != null) {

			// Icons are loaded once per marker index and cached; a missing lettered icon falls
			// back to the standard icon.
			if (wpImages[index] == null) {
				try {
					wpImages[index] = ImageIO.read(getClass().getResource("icons/" + "icon_green" + RouteFinderModel.alphabet[index] + ".png"));
				} catch (IOException e) {
					try {
						wpImages[index] = ImageIO.read(getClass()
								.getResource("icons/standartIcon.png"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			GeoPosition gp = placemark.getPoint()
					.getLocation();
			Point2D point = map.getTileFactory().geoToPixel(gp,
					map.getZoom());

			int x = (int) (point.getX() - bounds.getX());
			int y = (int) (point.getY() - bounds.getY());

			// Only the marker being dragged is drawn shifted; dragStart and dragEnd are both set
			// whenever this index is non-negative.
			if (this.draggedWaypointIndex == index) {
				x += this.dragEnd.x - this.dragStart.x;
				y += this.dragEnd.y - this.dragStart.y;
			}
			
			g.translate(x, y);

			// Image drawn so its bottom-center sits on the location, e.g. a 20x34 icon at
			// (100,200) spans (90,166)-(110,200).
			g.drawImage(wpImages[index], null,
					-wpImages[index].getWidth() / 2,
					-wpImages[index].getHeight());

			// Key uses the bottom-center point, which after the offsets above is the location
			// point itself.
			this.waypointPositions.put(
					GUILib.locationIndex(x
							+ wpImages[index].getWidth() / 2, y
							+ wpImages[index].getHeight()),
					new WaypointBounds(index, new Rectangle(x
							- wpImages[index].getWidth() / 2, y
							- wpImages[index].getHeight(),
							wpImages[index].getWidth(),
							wpImages[index].getHeight())));

			g.translate(-x, -y);
		}
	}
	
	/**
	 * Uses the first route only and flattens all its legs' steps, in order, into one array of
	 * decoded tracks; any previous selection is cleared.
	 */
	private void setDirectionsResponse(GDirectionsResponse directionsResponse) {
		this.response = directionsResponse;
		this.selectedStep = null;
		if (this.response!= null && this.response.getStatus() == GStatus.OK) {
			GRoute route = this.response.getRoutes().iterator().next();
			List<GStepWrapper> slist = new LinkedList<GStepWrapper>();
			for (GLeg leg : route.getLegs()) {
				for (GStep step : leg.getSteps()) {
					GStepWrapper stepWrapper = new GStepWrapper(step);
					slist.add(stepWrapper);
				}
			}
			this.steps = slist.toArray(new GStepWrapper [0]);
		} else {
			this.steps = null;
		}
	}


	/**
	 * Holds the original step for identity comparison with selectedStep, plus its polyline decoded
	 * once into positions with levels.
	 */
	private class GStepWrapper extends GStep {
		private GeoPositionWrapper[] track;
		private GStep step;
		public GStepWrapper(GStep step) {
			this.step = step;
			List<GPoint> points = PolylineDecoder.decodeLine(step.getPolyline());
			track = new GeoPositionWrapper[points.size()];
			int index = 0;
			for (GPoint point : points) {
				track [index ++] = new GeoPositionWrapper(new GeoPosition(point.getLat(), point.getLng()), point.getLevel());
			}
		}
	}
	
	/**
	 * Decoded track position with the polyline level used by doPaint to hide detail at high zoom.
	 */
	private class GeoPositionWrapper {		
		int level;
		GeoPosition point;
		
		public GeoPositionWrapper(GeoPosition point, int level) {
			this.level = level;
			this.point = point;
		}
	}

	@Override
	public void destroy(JXMapViewer map, RouteFinderModel model) {
		model.removeModelListener(this);
		this.map.removeMouseListener(this.mouseAdapter);
		this.map.removeMouseMotionListener(this.mouseAdapter);
		this.map = null;
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteFinderModel model) {
		model.addModelListener(this);
		this.request = model.getDirectionsRequest();
		
		this.map = map;
		this.map.addMouseListener(this.mouseAdapter);
		this.map.addMouseMotionListener(this.mouseAdapter);
		this.model = model;
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		for (Param param : updatedParams) {
			if (param == Param.GDIRECTIONS_RESPONSE) {
				GDirectionsResponse response = (GDirectionsResponse) params.get(Param.GDIRECTIONS_RESPONSE);
				
				setDirectionsResponse(response);
				// The map is refitted to origin, destination and waypoints only for a successful
				// response not caused by a marker drag.
				if (!this.disableMapZoomToWholeRoute && response != null && response.getStatus() == GStatus.OK) {
					moveMapToFitWholeRoute(this.request);
				}
				this.map.repaint();
				this.disableMapZoomToWholeRoute = false;
			} else if (param == Param.GSTEP_SELECTED) {
				this.selectedStep = (GStep) params.get(Param.GSTEP_SELECTED);
				// Zooms to the box spanned by the selected step's start and end locations.
				if (this.response != null && this.selectedStep != null) {
					double minLatitude = 0,maxLatitude=0, minLongtitude = 0, maxLongtitude = 0;
					minLatitude = Math.min(this.selectedStep.getStartLocation().getLat(),this.selectedStep.getEndLocation().getLat());
					maxLatitude = Math.max(this.selectedStep.getStartLocation().getLat(),this.selectedStep.getEndLocation().getLat());
					minLongtitude = Math.min(this.selectedStep.getStartLocation().getLng(),this.selectedStep.getEndLocation().getLng());
					maxLongtitude = Math.max(this.selectedStep.getStartLocation().getLng(),this.selectedStep.getEndLocation().getLng());
					this.model.moveMapToFit(minLatitude,maxLatitude,minLongtitude,maxLongtitude);
				}
			}
		}
		
	}

	private void moveMapToFitWholeRoute(GDirectionsRequest request) {
		// Extremes start outside the real range so the first point replaces them; with no located
		// point they stay at 180 and -180.
		double minLatitude = 180,maxLatitude = -180, minLongtitude = 180, maxLongtitude = -180;
		if (request.getOrigin() != null && request.getOrigin().getPoint() != null) {
			GeoPosition position = request.getOrigin().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);
		}
		
		if (request.getDestination() != null && request.getDestination().getPoint() != null) {
			GeoPosition position = request.getDestination().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);
		}
				
		for (GPlacemark wp : request.getWaypoints()) {
			if (wp.getPoint() != null) {
				GeoPosition point = wp.getPoint().getLocation();
				minLatitude = Math.min(point.getLatitude(), minLatitude);
				maxLatitude = Math.max(point.getLatitude(), maxLatitude);
				minLongtitude = Math.min(point.getLongitude(), minLongtitude);
				maxLongtitude = Math.max(point.getLongitude(), maxLongtitude);
			}
		}
		
		this.model.moveMapToFit(minLatitude, maxLatitude, minLongtitude, maxLongtitude);
		
	}

	/**
	 * Maps a component pixel to a geo position by offsetting from the center; e.g. center at world
	 * pixel (5000,3000) in an 800x600 view, point (500,100) becomes world (5100,2800).
	 */
	private GeoPosition pixelToGeo(Point point) {
		Point2D centerLocation = this.map.getTileFactory().geoToPixel(this.map.getCenterPosition(), this.map.getZoom());
		Point pointMapBitmapLocationPoint = new Point(
				(int)(centerLocation.getX() + (point.getX() - this.map.getBounds().width / 2)),
				(int)(centerLocation.getY() + (point.getY() - this.map.getBounds().height / 2)));
		return this.map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, this.map.getZoom());
	}
	
	private void updatePlacemark(final int index, final GeoPosition location, final GPlacemark placemark) {
		// Moves the existing point at once so the marker shows at the new spot before the geocoder
		// answers.
		placemark.getPoint().setLocation(location);


		final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode(location.getLatitude()+","+location.getLongitude());
		future.addListener(new AFutureListener() {
		    @Override
		    public void operationComplete(){
		    	if (future.getResult() != null && future.getResult().getPlacemarks() != null 
		    			&& future.getResult().getPlacemarks().size() > 0) {
		    		GPlacemark placemark = future.getResult().getPlacemarks().iterator().next();						
		    		// Index is resolved against the waypoint count at callback time; the whole
		    		// placemark is replaced by the geocoded one.
		    		if (index == 0) {
                      RouteFinderMapPainter.this.request.setOrigin(placemark);
     				} else if (index == RouteFinderMapPainter.this.request.getWaypoints().size()+1) {
     					RouteFinderMapPainter.this.request.setDestination(placemark);					
     				} else {
     					RouteFinderMapPainter.this.request.getWaypoints().set(index-1, placemark);
     				}
		    	}
		    	// Recalculation is requested whether or not geocoding returned a placemark.
		    	RouteFinderMapPainter.this.model.setParam(Param.CALCULATE_ROUTE_COMMAND, true, true);
		    }
		});

	}
	
}
