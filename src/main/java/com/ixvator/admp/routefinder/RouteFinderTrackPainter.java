/*
 * Draws the route held in the model as a blue polyline over a JXMapViewer and handles clicks on
 * that map. init registers this object as model listener, map property listener and mouse
 * listener, and destroy undoes all three, so init must run before any model update reaches
 * paramsUpdated, which calls the stored map and model. paramsUpdated stores the route points and
 * marks the painter visible; after new track data it fits the map once by reporting a computed
 * center and zoom back to the model. doPaint clears the three hit-test maps and redraws the track.
 * The mouse adapter searches those maps, keyed by GUILib.locationIndex, to change the clicked
 * activity or waypoint and sends an activity selection back to the model.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehicleTrack;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Painter of the route track.
 * 
 */
public class RouteFinderTrackPainter extends AbstractPainter<JXMapViewer> implements RouteFinderModelListener, RouteFinderMView, PropertyChangeListener{

	private static final Log log = LogFactory.getLog(RouteFinderTrackPainter.class);

	private static final java.awt.Font agroFieldNameFont;
	private static final int triangleSize = 6;
	private static final Polygon triangle;

	static {
		agroFieldNameFont = new java.awt.Font("Dialog", java.awt.Font.BOLD, 20);
		// With triangleSize 6 the vertices are (-3,3), (9,0) and (-3,-3), which makes an arrowhead
		// pointing along +x around the origin.
		triangle = new Polygon(new int[] { -triangleSize / 2, triangleSize + (triangleSize / 2), -triangleSize / 2 }, new int[] { triangleSize / 2, 0, -triangleSize / 2 }, 3);
	}

	private RouteFinderModel model;
	private JXMapViewer map;
	private ArrayList<RoutePoints>  trackData;
	private Map<Vehicle, List<VehicleActivity>> activities;

	/**
	 * Keys are GUILib.locationIndex values, and the sorted order lets the mouse handler start at
	 * tailMap(minIndex) and stop once a key passes maxIndex.
	 */
	private SortedMap<Integer, WPPusBounds> pointBoundsMap = new TreeMap<Integer, WPPusBounds>();
	private SortedMap<Integer, VehicleActivityBounds> activityBoundsMap = new TreeMap<Integer, VehicleActivityBounds>();
	private SortedMap<Integer, VehiclePositionBounds> vehiclePositionBounds = new TreeMap<Integer, VehiclePositionBounds>();

	
	private TrackMouseAdapter mouseAdapter;
	
	/**
	 * Hit boxes of the last click; null means nothing of that kind is selected.
	 */
	private WPPusBounds clickedWaypointBounds;
	private VehicleActivityBounds clickedActivityBounds;
	private VehiclePositionBounds clickedVehiclePosBounds;

	private VehicleMovement selectedMovement;

	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final NumberFormat numberFromat = NumberFormat.getInstance();

	private int selectedX;
	private int selectedY;
	
	private boolean disableOnClickLabelPainting;
	private Rectangle renderedTrackContext;
	private BufferedImage renderedTracks;
	private Vehicle selectedVehicle;

	/**
	 * Stays false until the first TRACK_DATA_TRACKS update, and while false both doPaint and
	 * mouseClicked return at once.
	 */
	private boolean visible;
	private IntervalStops intervalStop;

	// fit the map to the track only once after new track data arrive
	private boolean flagFirstCall = true;

	{
		// With at most two fraction digits and HALF_UP, 0.125 is formatted as 0.13, using the
		// locale's decimal separator.
		numberFromat.setMaximumFractionDigits(2);
		numberFromat.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * Construct track painter.
	 */
	public RouteFinderTrackPainter() {
	}

	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// Sleep for 100 ms
		try {
			// The delay runs on the thread that paints the map, before the visibility check, so
			// every repaint takes at least 100 ms.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!visible) return;

		// paintTrack subtracts this rectangle's origin from geoToPixel results, so it serves as
		// the pixel offset of the visible viewport at the current zoom.
		Rectangle2D mapBounds = GeoLib.getMapBounds(map);
		if ((trackData != null) && (!trackData.isEmpty()) && trackData.size() > 0) {
			// The hit-test maps are emptied on every paint, so no entry from an earlier pan or
			// zoom survives a repaint.
			activityBoundsMap.clear();
			pointBoundsMap.clear();
			vehiclePositionBounds.clear();
			VehicleTrack prevTrackPart = null;
			// prevTrackPart is always null here; paintTrack draws from trackData and ignores that
			// argument.
			paintTrack(prevTrackPart, g, map.getTileFactory(), map.getZoom(), mapBounds, pointBoundsMap);
		}
	}

	/*
	 * If any param changed, update painter parameters and repaint map.
	 * On new track data the map is moved to fit the track.
	 */
	@Override
	public void paramsUpdated(Map<RouteFinderModel.Param, Object> paramMap, RouteFinderModel.Param... changedParams) {
		for (RouteFinderModel.Param param : changedParams) {
			if (param == RouteFinderModel.Param.TRACK_DATA_TRACKS) {
				// The unchecked cast requires the model to hold an ArrayList under this key.
				// flagFirstCall is set again so the fitting block below runs for the new data.
				trackData = (ArrayList<RoutePoints>) paramMap.get(RouteFinderModel.Param.TRACK_DATA_TRACKS);
				visible = true;
				flagFirstCall = true;
				map.repaint();
			} else if (param == RouteFinderModel.Param.TRACK_DISPLAY_SUBMODE) {
				selectedMovement = null;
				map.repaint();
			} else if (param == RouteFinderModel.Param.TRACK_MODE_SELECTED_VEHICLE) {
				selectedVehicle = (Vehicle) this.model.getParam(RouteFinderModel.Param.TRACK_MODE_SELECTED_VEHICLE);
				map.repaint();
			} else if (param == RouteFinderModel.Param.TRACK_MODE_SELECTED_ACTIVITY) {
				VehicleActivity activity = (VehicleActivity) this.model.getParam(RouteFinderModel.Param.TRACK_MODE_SELECTED_ACTIVITY);
				// Only clearing the selection is handled here; a non-null activity set in the
				// model causes no action in this method.
				if (activity == null) {
					if (selectedMovement != null) {
						selectedMovement = null;
					}
					clickedActivityBounds = null;
					map.repaint();
				}
			}
		}
		if (visible) {
			if ((trackData != null) && visible && flagFirstCall) {		
				// The 200 and -200 starting values lie outside any valid longitude or latitude, so
				// the first route point replaces all four.
				double minLongtitude = 200, minLatitude = 200, maxLongtitude = -200, maxLatitude = -200;
				if (!trackData.isEmpty() ){
					for (int i = 0; i < trackData.size(); i++) {
						double lon = trackData.get(i).getX();
						double lat = trackData.get(i).getY();
						minLongtitude = Math.min(minLongtitude, lon);
						minLatitude = Math.min(minLatitude, lat);
						maxLongtitude = Math.max(maxLongtitude, lon);
						maxLatitude = Math.max(maxLatitude, lat);
					}
				}
				Rectangle2D mapViewport = model.getMapViewportBounds();

				// Both parameters are unboxed, so the model must hold them as Integer values.
				int maxZoom = (Integer) model.getParam(RouteFinderModel.Param.MAP_MAX_ZOOM);
				int guaranteedZoom = (Integer) model.getParam(RouteFinderModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);



				// The fitting result goes to the model through setMapLocation instead of directly
				// to the map.
				GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {

					@Override
					public void viewChanged(GeoPosition centerPosition, int zoom) {
						model.setMapLocation(zoom, centerPosition);
					}

				};
				GeoLib.moveMapToFit(listener, minLatitude, maxLatitude, minLongtitude, maxLongtitude,
						true, mapViewport, maxZoom, guaranteedZoom);
			}
			flagFirstCall = false;
		}
	}


	/*
	 * Unsubscribe from model and forget about model and map.
	 */
	@Override
	public void destroy(JXMapViewer map, RouteFinderModel model) {
		// Reverses each registration made in init. Because model and map are then null, the
		// painter needs a new init before it can receive updates again.
		model.removeModelListener(this);
		map.removePropertyChangeListener("center", this);
		map.removePropertyChangeListener("zoom", this);
		if (mouseAdapter != null) {
			map.removeMouseListener(mouseAdapter);
			mouseAdapter = null;
		}
		
		this.model = null;
		this.map = null;
	}

	/*
	 * Subscribe to model change events and remember model and map.
	 */
	@Override
	public void init(JXMapViewer map, RouteFinderModel model) {
		this.model = model;
		this.map = map;
		model.addModelListener(this);
		map.addPropertyChangeListener("center", this);
		map.addPropertyChangeListener("zoom", this);
		
		mouseAdapter = new TrackMouseAdapter();
		map.addMouseListener(mouseAdapter);
	}

	/**
	 * Builds one GeneralPath from consecutive segments, joining each segment to the previous one
	 * when its start matches the last end point.
	 */
	private static class TrackShape {
		private GeneralPath path = new GeneralPath();
		double lastX, lastY;

		public TrackShape() {
		}

		public GeneralPath getPath() {
			return path;
		}

		public void addLine(double x1, double y1, double x2, double y2) {
			// moveTo is issued for the first segment or when a segment does not start where the
			// previous one ended, so a point-to-point track stays one connected polyline with
			// stroke joins.
			if ((path.getCurrentPoint() == null) || (lastX != x1) || (lastY != y1)) {
				path.moveTo(x1, y1);
			}
			path.lineTo(x2, y2);
			lastX = x2;
			lastY = y2;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	
		
	}

	/**
	 * Paint track between nodes.
	 * 
	 * @param track not used, the route points in trackData are painted.
	 * @param g 2D context with applied transformations.
	 * @param tileFactory factory for translating coordinates to pixels.
	 * @param zoom current zoom.
	 * @param mapBounds current map bounds.
	 * @param pointBoundsMap bounds of painted points.
	 */
	private final void paintTrack(VehicleTrack track, Graphics2D g, TileFactory tileFactory, int zoom,
			Rectangle2D mapBounds, SortedMap<Integer, WPPusBounds> pointBoundsMap) {
		// Each route point is converted to pixels with geoToPixel at the current zoom, shifted by
		// the viewport origin, and joined to the point before it. With fewer than two points, no
		// segment is added and an empty path is drawn.
		Color trackColor = Color.BLUE;
		g.setColor(trackColor);
		TrackShape mainTrackPath = new TrackShape();

		Point2D prevPoint = null;
		for (RoutePoints routePoint : trackData) {
			Point2D point = tileFactory.geoToPixel(routePoint.getPosition(), zoom);

			if (prevPoint != null) {
				double x1 = prevPoint.getX() - mapBounds.getX();
				double y1 = prevPoint.getY() - mapBounds.getY();
				double x2 = point.getX() - mapBounds.getX();
				double y2 = point.getY() - mapBounds.getY();

				mainTrackPath.addLine(x1, y1, x2, y2);
			}
			
			prevPoint = point;
		}

		g.setColor(trackColor);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(mainTrackPath.getPath());
		// The dashed stroke (5 px on, 5 px off) remains set on g after this method returns, so it
		// applies to anything drawn next with the same context.
		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[] { 5.0f, 5.0f }, 0));
	}

	/**
	 * @param track track to take the last waypoints from
	 * @return in which direction (+1, -1 or 0) we should paint icon
	 */
	private int getVehicleIconPaintDirection(VehicleTrack track) {
		// Returns the sign of the longitude change between the last two waypoints: 30.1 to 30.3
		// gives +1, equal longitudes give 0. With two or fewer waypoints it returns 1.
		if (track.getWaypoints().size() > 2) { // compare the last two waypoints
			DrozdWaypoint prevPoint = track.getWaypoints().get(track.getWaypoints().size() - 2);
			DrozdWaypoint curPoint = track.getWaypoints().get(track.getWaypoints().size() - 1);
			int result = (int) Math.signum(curPoint.getPosition().getLongitude() - prevPoint.getPosition().getLongitude());
			return result;
		}
		return 1;
	}

	/**
	 * Paint vehicle activities.
	 * 
	 * @param vehicle vehicle to paint activities for.
	 * @param g 2D context with applied transformations.
	 * @param map map to draw on.
	 * @param mapBounds current map bounds.
	 * @param paintStops need to paint stop marks
	 * @param paintRefuelments need to paint refuelment marks
	 */
	private void paintVehicleActivities(Vehicle vehicle, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, boolean paintStops, boolean paintRefuelments) {
		// Returns early when neither mark kind is requested or the vehicle has no activity list.
		// Otherwise it only clears the clicked activity and the selected coordinates. The
		// activities field must be non-null by the time of this call.
		if (!paintStops && !paintRefuelments) return;
		List<VehicleActivity> vacts = activities.get(vehicle);
		if (vacts == null) return;
	
		clickedActivityBounds = null;
		this.selectedX = 0;
		this.selectedY = 0;
	}

	private String toID(int index) {
		// The high 16 bits and the low 16 bits read as a signed short give the two numbers, so
		// 0x00030005 becomes "3 5" and 0x0003FFFF becomes "3 -1".
		return (index >> 16) + " " + (short) index;
	}

	/**
	 * Pairs a route point with the screen rectangle used to hit-test it.
	 */
	private class WPPusBounds {

		private RoutePoints point;
		private Rectangle bounds;

		public WPPusBounds(RoutePoints point, Rectangle bounds) {
			this.point = point;
			this.bounds = bounds;
		}

	}

	/**
	 * Pairs an activity with the screen rectangle used to hit-test it.
	 */
	private class VehicleActivityBounds {

		VehicleActivity activity;
		Rectangle bounds;
		private Vehicle vehicle;

		public VehicleActivityBounds(VehicleActivity stop, Rectangle bounds, Vehicle vehicle) {
			this.activity = stop;
			this.bounds = bounds;
		}

		@Override
		public String toString() {
			return "VehicleActivityBounds[" + bounds + "]";
		}

	}
	
	private class VehiclePositionBounds {

		private Rectangle bounds;

		public VehiclePositionBounds(Rectangle bounds) {
			this.bounds = bounds;
		}

		@Override
		public String toString() {
			return "VehiclePositionBounds[" + bounds + "]";
		}

	}

	private class TrackMouseAdapter extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (!visible) return;

			// The search window runs from the location index of the click to that of a point 40 px
			// to the right and 40 px below it.
			int minIndex = GUILib.locationIndex(e.getPoint().x, e.getPoint().y);

			int maxIndex = GUILib.locationIndex(e.getPoint().x + 10 * 4, e.getPoint().y + 10 * 4);
			
			//if right button clicked (or alt+left, that maps to right on mac)
			if (e.getButton() == MouseEvent.BUTTON3) {
				// Right clicks scan from the first key rather than from minIndex and do not return
				// on a hit, so the last matching entry before the cutoff is kept. An entry past
				// maxIndex is still tested once before the loop breaks.
				for (Map.Entry<Integer, VehiclePositionBounds> entry : vehiclePositionBounds.entrySet()) {
					if (entry.getValue().bounds.contains(e.getPoint())) {
						clickedVehiclePosBounds = entry.getValue();
					}
					if (entry.getKey() > maxIndex) break;
				}
				
			} else if (e.getButton() == MouseEvent.BUTTON1) {

				// Activities are tested before waypoints. A hit repaints, publishes the activity
				// to the model and ends the click handling.
				SortedMap<Integer, VehicleActivityBounds> stopTail = activityBoundsMap.tailMap(minIndex);
				for (Map.Entry<Integer, VehicleActivityBounds> entry : stopTail.entrySet()) {
					if (entry.getValue().bounds.contains(e.getPoint())) {
						clickedActivityBounds = entry.getValue();
						map.repaint();
						RouteFinderTrackPainter.this.model.setParam(RouteFinderModel.Param.TRACK_MODE_SELECTED_ACTIVITY, clickedActivityBounds.activity);
						return;
					}
					if (entry.getKey() > maxIndex) {
						break;
					}
				}
				
				// A left click that misses every activity clears any previous activity selection
				// and tells the model with null.
				if (clickedActivityBounds != null) {
					clickedActivityBounds = null;
					RouteFinderTrackPainter.this.model.setParam(RouteFinderModel.Param.TRACK_MODE_SELECTED_ACTIVITY, null);
				}
				
				// Waypoints use a narrower window of 12 px past the click.
				maxIndex = GUILib.locationIndex(e.getPoint().x + 3 * 4, e.getPoint().y + 3 * 4);
				SortedMap<Integer, WPPusBounds> tail = pointBoundsMap.tailMap(minIndex);
				for (Map.Entry<Integer, WPPusBounds> entry : tail.entrySet()) {
					if (entry.getValue().bounds.contains(e.getPoint())) {
						clickedWaypointBounds = entry.getValue();
						map.repaint();
						return;
					}
					if (entry.getKey() > maxIndex) {
						break;
					}
				}
				// A miss on waypoints clears the previous waypoint selection and repaints only if
				// there was one.
				if (clickedWaypointBounds != null) {
					clickedWaypointBounds = null;
					map.repaint();
				}
			}
		}
	}

}
