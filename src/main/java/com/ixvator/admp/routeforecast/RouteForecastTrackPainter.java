/*
 * Draws the forecast route on a map viewer as one blue polyline and reacts to model updates about
 * track data and selections. init registers the painter with the model, for the viewer's center
 * and zoom changes and for mouse clicks; destroy undoes each registration. A TRACK_DATA_TRACKS
 * update stores the route points, turns painting on and, once per new data set, fits the map to
 * their bounding box through GeoLib. Each paint clears the hit-test maps and draws the track, and
 * clicks search those maps, keyed by GUILib.locationIndex, to select an activity or waypoint.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.data.DrozdWaypoint;
import com.ixvator.admp.map.data.RoutePoints;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleActivity;
import com.ixvator.admp.map.data.VehicleMovement;
import com.ixvator.admp.map.data.VehicleTrack;
import com.ixvator.admp.map.directions.mapping.IntervalStops;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.util.GUILib;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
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

public class RouteForecastTrackPainter extends AbstractPainter<JXMapViewer> implements RouteForecastModelListener, RouteForecastMView, PropertyChangeListener{

	
	private static final Log log = LogFactory.getLog(RouteForecastTrackPainter.class);
	
	private static final Font agroFieldNameFont = new Font("Dialog", Font.BOLD, 20);
	
	private static final int triangleSize = 6;
	private static final Polygon triangle;
	static{
		int[] xPoints = {-3, 3*3, -3};
		int[] yPoints = {3, 0, -3};
		triangle = new Polygon(xPoints, yPoints, 3);
	}
	
	private RouteForecastModel model;
	private JXMapViewer map;
	private ArrayList<RoutePoints> trackData;
	
	private Map<Vehicle, List<VehicleActivity>> activities;
		
	/**
	 * Hit-test rectangles for waypoints, activities and vehicle positions, sorted by location
	 * index so a click can scan a key range; doPaint empties them each frame.
	 */
	private SortedMap<Integer, WPPusBounds> pointBoundsMap = new TreeMap<Integer, WPPusBounds>();
	private SortedMap<Integer, VehicleActivityBounds> activityBoundsMap = new TreeMap<Integer, VehicleActivityBounds>();
	private SortedMap<Integer, VehiclePositionBounds> vehiclePositionBounds = new TreeMap<Integer, VehiclePositionBounds>();

	private TrackMouseAdapter mouseAdapter;
	private WPPusBounds clickedWaypointBounds;
	private VehicleActivityBounds clickedActivityBounds;
	private VehiclePositionBounds clickedVehiclePosBounds;
	
	private VehicleMovement selectedMovement;
	
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Two fraction digits with HALF_UP rounding, so 0.125 formats as 0.13 in an English locale.
	 */
	private final NumberFormat numberFromat = NumberFormat.getInstance();
	
	private int selectedX;
	private int selectedY;

	private boolean disableOnClickLabelPainting;

	private Rectangle renderedTrackContext;
	private BufferedImage renderedTracks;

	private Vehicle selectedVehicle;
	/**
	 * False until the first track data arrives; while false doPaint draws nothing and clicks are
	 * ignored.
	 */
	private boolean visible;

	private IntervalStops intervalStop;	
	public RouteForecastTrackPainter()
	{
		numberFromat.setMaximumFractionDigits(2);
		numberFromat.setRoundingMode(RoundingMode.HALF_UP);

		}		


	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(!visible)
			return;

			
		// The origin of this rectangle is subtracted from each point's pixel position in
		// paintTrack.
		Rectangle2D mapBounds = GeoLib.getMapBounds(map);
		
		if((trackData != null) && (!trackData.isEmpty()) &&(trackData.size()>0)){
			// Bounds are rebuilt on every frame, so rectangles from an earlier zoom or center
			// cannot match a click.
			activityBoundsMap.clear();
			pointBoundsMap.clear();			
			vehiclePositionBounds.clear();
			VehicleTrack lastTrack = null;
			paintTrack(lastTrack, g, map.getTileFactory(), map.getZoom(), mapBounds, pointBoundsMap);


			}
			
		}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {
		
		for(Param param : updatedParams){
			
			if(param == Param.TRACK_DATA_TRACKS) {
				//Новый набор данных
				trackData = (ArrayList<RoutePoints>) params.get(Param.TRACK_DATA_TRACKS);
				log.info("REPAINT this.trackData="+trackData);
				
				visible = true;
				// Re-arms the one-time map fit performed after the loop.
				flagFirstCall = true;
				map.repaint();

				}
			 else if(param == Param.TRACK_DISPLAY_SUBMODE) {
				//Смена режима
				selectedMovement = null;  // слекция для разных режимов паинта
				map.repaint();
			}  
			else if(param == Param.TRACK_MODE_SELECTED_VEHICLE) {
				selectedVehicle = (Vehicle) model.getParam(Param.TRACK_MODE_SELECTED_VEHICLE);
				map.repaint();
			}		
			else if( param == Param.TRACK_MODE_SELECTED_ACTIVITY){
				VehicleActivity selectedActivity = (VehicleActivity) model.getParam(Param.TRACK_MODE_SELECTED_ACTIVITY);
				// Only a cleared activity is handled: the movement and the clicked activity
				// rectangle are dropped and the map repainted, while a non-null activity changes
				// nothing in this painter.
				if(selectedActivity == null){
					if(selectedMovement != null){
						selectedMovement = null;
					}
					
					if(clickedActivityBounds != null)
						clickedActivityBounds = null;

					map.repaint();
				}
			}
			}
		// The fit runs after all updated params are processed and only while flagFirstCall is set,
		// so later selection updates do not move the map.
		if(visible) {
			
			if  ((trackData!=null)&&visible&&flagFirstCall){
				// Sentinels lie outside the longitude and latitude ranges, so the first point
				// replaces all four; for points (30, 50) and (32, 48), with x as longitude and y
				// as latitude, the result is LongLeft 30, LongRight 32, LatUp 48, LatDown 50.
				double LongLeft = 200;
				double LatUp  = 200;
				double LongRight = -200;
				double LatDown = -200;
				if(!trackData.isEmpty()){
					for (int i=0;i<trackData.size();i++){
						double x = trackData.get(i).getX();
						double y = trackData.get(i).getY();
						LongLeft = Math.min(LongLeft, x);
						LatUp = Math.min(LatUp, y);
						LongRight = Math.max(LongRight, x);
						LatDown = Math.max(LatDown, y);
					}
				}
					Rectangle2D mapViewportReservedBounds = model.getMapViewportBounds();
					
			    	int maxZoom = (Integer)model.getParam(Param.MAP_MAX_ZOOM);
			    	int minZoomLvl = (Integer)model.getParam(Param.MAP_GUARANTEED_ZOOM_LEVEL);
			    	
			    	// The computed center and zoom go to the model through setMapLocation rather
			    	// than straight to the viewer.
			    	GeoLib.MoveMapParamListener listener = new GeoLib.MoveMapParamListener() {
						@Override
						public void viewChanged(GeoPosition gp, int z) {
							model.setMapLocation(z, gp);
						}
					};
			    	
					GeoLib.moveMapToFit(listener, LatUp,LatDown,LongLeft,LongRight, true, mapViewportReservedBounds, maxZoom, minZoomLvl);
				}

			
			// Cleared whenever painting is on, even when trackData was null, so the fit happens at
			// most once per TRACK_DATA_TRACKS update.
			flagFirstCall = false;
			}
		
		}
	
	

	@Override
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		// Unregisters from the passed objects, which must be the ones given to init, before the
		// fields are cleared.
		model.removeModelListener(this);
		map.removePropertyChangeListener("center", this);
		map.removePropertyChangeListener("zoom", this);
		
		if(mouseAdapter != null){
			map.removeMouseListener(mouseAdapter);
			mouseAdapter = null;
		}
		
		this.model = null;
		this.map = null;
	}

	@Override
	public void init(JXMapViewer map, RouteForecastModel model) {
		this.model = model;
		this.map = map;
		model.addModelListener(this);
		
		map.addPropertyChangeListener("center", this);
		map.addPropertyChangeListener("zoom", this);
		
		// The adapter reads visible, the bounds maps and the model through the enclosing painter.
		mouseAdapter = new TrackMouseAdapter();
		map.addMouseListener(mouseAdapter);
	}


	private boolean flagFirstCall = true;


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
	}

	private final void paintTrack(VehicleTrack track, Graphics2D g, TileFactory tileFactory, int zoom, Rectangle2D mapBounds, SortedMap<Integer, WPPusBounds> pointBoundsMap) {
		Color trackColor= Color.BLUE;
		
		g.setColor(trackColor);
		
		
		// Consecutive points become segments that TrackShape joins into one subpath, so the track
		// is stroked as a single polyline with proper joins.
		TrackShape mainTrack = new TrackShape();
		
	    Point2D prevPoint = null;
	    
	    for(RoutePoints p : trackData){
			
			// World pixel position at the current zoom; the mapBounds origin is subtracted below
			// to shift it into the painted area.
			Point2D pointCurr = tileFactory.geoToPixel(p.getPosition(), zoom);
			
			// The first point only seeds prevPoint, so n points yield n-1 segments and a single
			// point draws nothing.
			if(prevPoint != null){
				double xa = prevPoint.getX()-mapBounds.getX();
				double ya = prevPoint.getY()-mapBounds.getY();
				double xb = pointCurr.getX()-mapBounds.getX();
				double yb = pointCurr.getY()-mapBounds.getY();
				
				mainTrack.addLine(xa, ya, xb, yb);
				
			}
			
			prevPoint = pointCurr;
			
			}
	      g.setColor(trackColor);
		  g.setStroke(new BasicStroke(1.5f));
		  g.draw(mainTrack.getPath());
		  g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[]{5.0f, 5.0f}, 0.0f));
	  }
	
	/**
	 * Returns the sign of the longitude change between the last two waypoints: 1 eastward, -1
	 * westward, 0 when equal; longitudes 30.5 then 30.2 give -1. With two or fewer waypoints it
	 * returns 1.
	 */
	private int getVehicleIconPaintDirection(VehicleTrack t){
		int direction = 1;
		
		if(t.getWaypoints().size() > 2){
			DrozdWaypoint prev = (DrozdWaypoint) t.getWaypoints().get(t.getWaypoints().size() - 2);
			DrozdWaypoint last = (DrozdWaypoint) t.getWaypoints().get(t.getWaypoints().size() - 1);
			
			direction = (int)(Math.signum(last.getPosition().getLongitude() - prev.getPosition().getLongitude()));
		}
		
		return direction;
	}
	
	private void paintVehicleActivities(Vehicle vehicle, Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, boolean paintStops, boolean paintRefuelments){
		if(!paintStops && !paintRefuelments)
			return;
		
		List<VehicleActivity> vacts = activities.get(vehicle);
		if(vacts == null)
			return;
		
		clickedActivityBounds = null;
		
		selectedX = 0;
		selectedY = 0;
	}
	
	/**
	 * Pairs a drawn route point with its clickable rectangle.
	 */
	private class WPPusBounds{
		
		private RoutePoints point;
		
		private Rectangle bounds;

		public WPPusBounds(RoutePoints point, Rectangle bounds) {
			super();
			this.point = point;
			this.bounds = bounds;
		}
	}
	
	private class VehicleActivityBounds{
		VehicleActivity activity;
		private Vehicle vehicle;
		Rectangle bounds;

		public VehicleActivityBounds(
				VehicleActivity stop, Rectangle bounds, Vehicle vehicle) {
			super();
			this.activity = stop;
			this.bounds = bounds;
		}
		
		public String toString(){
			return "VehicleActivityBounds["+bounds+"]";
		}
	}
	
	private class VehiclePositionBounds{
		
		private Rectangle bounds;

	
		public VehiclePositionBounds( Rectangle bounds) {
			super();
		
			this.bounds = bounds;
		}
		
		public String toString(){
			return "VehiclePositionBounds["+bounds+"]";
		}
	}

	private class TrackMouseAdapter extends MouseAdapter{
		
		@Override
		public void mouseClicked(MouseEvent e) {
			if(!visible)
				return;
			
			// Keys from the click location up to a point 40 pixels right and below bound the
			// scans; each entry is tested before the key check, so the first key past maxKey is
			// still examined.
			int minKey = GUILib.locationIndex(e.getPoint().x, e.getPoint().y);	
			int maxKey = GUILib.locationIndex(e.getPoint().x+40, e.getPoint().y+40);
			
			// A right click scans vehicle positions from the smallest key and keeps the last
			// rectangle that contains the point.
			if(e.getButton() == MouseEvent.BUTTON3){
				
				for(Map.Entry<Integer, VehiclePositionBounds> entry : vehiclePositionBounds.entrySet()){
			
				if(entry.getValue().bounds.contains(e.getPoint())){
					clickedVehiclePosBounds = entry.getValue();
				}
								
					if(entry.getKey().intValue() > maxKey)
					break;
				}
				
				return;
			}
			
			if(e.getButton() == MouseEvent.BUTTON1){
				// Activities are checked before waypoints; a hit publishes the activity and ends
				// handling, so a waypoint under it is not selected.
				SortedMap<Integer, VehicleActivityBounds> actsMap = activityBoundsMap.tailMap(minKey); 
				for(Map.Entry<Integer, VehicleActivityBounds> entry : actsMap.entrySet()){
					if(entry.getValue().bounds.contains(e.getPoint())){
						clickedActivityBounds = entry.getValue();
						map.repaint();
						model.setParam(Param.TRACK_MODE_SELECTED_ACTIVITY, clickedActivityBounds.activity);
						return;
					}
					if(entry.getKey().intValue() > maxKey)
						break;
				}
				// A miss clears any earlier activity selection and publishes null to the model.
				if(clickedActivityBounds != null){
					clickedActivityBounds = null;
					model.setParam(Param.TRACK_MODE_SELECTED_ACTIVITY, null);
				}
				
				// Waypoint markers use a narrower 12-pixel window.
				maxKey = GUILib.locationIndex(e.getPoint().x+12, e.getPoint().y+12);
				SortedMap<Integer, WPPusBounds> wpbTailMap = pointBoundsMap.tailMap(minKey); 
				for(Map.Entry<Integer, WPPusBounds> entry : wpbTailMap.entrySet()){
					
					if(entry.getValue().bounds.contains(e.getPoint())){
						clickedWaypointBounds = entry.getValue();
						map.repaint();
						return;
					}
					if(entry.getKey().intValue() >  maxKey)
						break;
				}
				
				// Clicking empty space drops the waypoint selection and repaints.
				if(clickedWaypointBounds != null){
					clickedWaypointBounds = null;
					map.repaint();
				}
			}
		}
	}
	
	/**
	 * Formats the upper 16 bits by arithmetic shift and the lower 16 as a signed short: 0x00030005
	 * gives "3 5" and 65535 gives "0 -1".
	 */
	private String toID(int val){
		return (val >> 16)+" "+(short)val;
	}


	
	/**
	 * Collects segments into one path. A new subpath starts only for the first segment or when a
	 * segment does not begin where the previous one ended.
	 */
	private static class TrackShape{
		private java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
		double lastX;
		double lastY;
		
		public GeneralPath getPath() {
			// Returns the live path, so later addLine calls change a path that was already handed
			// out.
			return path;
		}

		public void addLine(double x1, double y1, double x2, double y2) {
			// lastX and lastY are meaningful only once the path has a current point; exact
			// comparison works for paintTrack, which computes each segment start the same way as
			// the previous end.
			if(path.getCurrentPoint() == null || lastX != x1 || lastY != y1){
				path.moveTo(x1, y1);
			}
			
			path.lineTo(x2, y2);
			
			lastX = x2;
			lastY = y2;
		}
	}
}
