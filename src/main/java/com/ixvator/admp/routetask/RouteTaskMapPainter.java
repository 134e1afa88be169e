/*
 * Paints a driving route and its lettered waypoint markers over a JXMapViewer, and lets the user
 * drag a marker to move that waypoint. Route responses and step selections arrive through
 * paramsUpdated; setDirectionsResponse flattens the first route into decoded step tracks that
 * doPaint draws. Each paint records marker rectangles in waypointPositions, which the mouse
 * adapter then hit-tests to start a drag. On release the dropped pixel is turned back into a geo
 * position, reverse geocoded, and a route recalculation is requested from the model. init must run
 * before destroy or any mouse event, since those use the map, model and request it stores.
 */
package com.ixvator.admp.routetask;

import com.ixvator.admp.map.data.AbstractPOI;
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
import com.ixvator.admp.routetask.RouteTaskModel.Param;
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
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

public class RouteTaskMapPainter extends AbstractPainter<JXMapViewer> implements RouteTaskComponent, RouteTaskModelListener
{
	private static final Log log = LogFactory.getLog(RouteTaskMapPainter.class);
	
	private static final float thickness = 3f;
	private static final Color lineColor = Color.BLUE;
	private static final float selectedThickness = 4f;
	private static final Color selectedLineColor = Color.RED.darker();

	private GDirectionsRequest request;

	/**
	 * Last response received; steps holds its steps, flattened across all legs of the first route.
	 */
	private GDirectionsResponse response;
	private JXMapViewer map;
	private RouteTaskModel model;
	/**
	 * Compared by identity with GStepWrapper.step in doPaint to pick the highlight stroke and
	 * color.
	 */
	private GStep selectedStep;
	private GStepWrapper[] steps;
	/**
	 * Images for waypoint markers, one per waypoint index
	 */
	private BufferedImage[] wpImages = new BufferedImage[10];
	/**
	 * Waypoint rectangle positions on the screen
	 */
	private SortedMap<Integer, WaypointBounds> waypointPositions = new TreeMap<Integer, WaypointBounds>();
	/**
	 * Registered on the map in init and removed in destroy; it reads and writes the drag fields
	 * below.
	 */
	private RFMouseAdapter mouseAdapter = new RFMouseAdapter();
	/**
	 * Index of the currently dragged waypoint. -1 if none dragged
	 */
	private int draggedWaypointIndex = -1;
	/**
	 * Dragging in progress. Start point of drag 
	 */
	private Point dragStart;
	/**
	 * Dragging in progress. current end of dragging
	 */
	private Point dragEnd;
	/**
	 * Flag that enables to disable map zooming/moving 
	 * when repainting after manipulating via waypoint marker
	 */
	private boolean disableMapZoomToWholeRoute;

	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height)
	{
		Rectangle2D mapBounds = GeoLib.getMapBounds(map);

		// go on painting routes only when there is successful route response
		if (response != null && response.getStatus() == GStatus.OK)
		{
			// paint vector map
			GeoPosition previousPosition = null;
			int zoom = map.getZoom();
			// A track point with level L is drawn only while zoom <= maxZoom - L; for example,
			// with maxZoom 17 a level-3 point appears at zoom 14 or lower, and a level-0 point at
			// every zoom.
			int maxZoom = map.getTileFactory().getInfo().getMaximumZoomLevel();
			// iterate through all steps of the route
			for(GStepWrapper step : steps)
			{
				// select colors and strokes
				Color lineColor = null;
				// The selected step is drawn 4 pixels wide in dark red, all others 3 pixels wide
				// in blue.
				if(step.step == selectedStep)
				{
					g.setStroke(new BasicStroke(selectedThickness));
					lineColor = selectedLineColor;
				}
				else
				{
					g.setStroke(new BasicStroke(thickness));
					lineColor = RouteTaskMapPainter.lineColor;
				}

				// paint a step (i.e. direction piece/leg on the route)
				for(GeoPositionWrapper currentPosition : step.track)
				{
					/*  paint only trackpoints for current zoom level. The bigger is track point level 
					 *  the higher zoom is needed to be shown
					 */
					if(zoom <= maxZoom - currentPosition.level)
					{
						// previousPosition is not reset between steps, so the last visible point
						// of one step joins the first visible point of the next, drawn in the next
						// step's color.
						if(previousPosition != null)
						{
							Point2D prevPoint = map.getTileFactory().geoToPixel(previousPosition, map.getZoom());
							Point2D curPoint = map.getTileFactory().geoToPixel(currentPosition.point, map.getZoom());
							// get screen point with relation to top left corner
							int x1 = (int)(prevPoint.getX()  - mapBounds.getX());
							int y1 = (int)(prevPoint.getY()  - mapBounds.getY());
							int x2 = (int)(curPoint.getX()  - mapBounds.getX());
							int y2 = (int)(curPoint.getY()  - mapBounds.getY());
							g.setColor(lineColor);
							g.drawLine(x1, y1, x2, y2);
						}
						// Only visible points advance previousPosition, so hidden points are
						// skipped and their neighbours are joined directly.
						previousPosition = currentPosition.point;
					}
				}
			}
		}

		// paint placemarks, each index selects its own lettered marker image
		int index = 0;
		// Rebuilt on every paint so hit-testing only sees markers at their last painted positions.
		waypointPositions.clear();
		// Index 0 is the origin, 1..n the n waypoints and n+1 the destination; the mouse handlers
		// and updatePlacemark rely on the same numbering.
		paintPlacemark(g, map, mapBounds, request.getOrigin(), index++);
		for(GPlacemark wp : request.getWaypoints()) paintPlacemark(g, map, mapBounds, wp, index++);
		paintPlacemark(g, map, mapBounds, request.getDestination(), index++);
	}

	private void paintPlacemark(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, GPlacemark placemark, int index)
	{
		if(placemark == null || placemark.getPoint() == null) return;

		// Each marker image is loaded once, from a resource beside this class named after the
		// letter for its index, and then cached in wpImages.
		if(wpImages[index] == null)
		{
			try
			{
				InputStream in = getClass().getResourceAsStream("icon_green" + RouteTaskModel.alphabet[index] + ".png");
				try
				{
					wpImages[index] = ImageIO.read(in);
				}
				finally
				{
					if(in != null) in.close();
				}
			}
			catch(IOException ioe) {}
		}

		Point2D curPoint = map.getTileFactory().geoToPixel(placemark.getPoint().getLocation(), map.getZoom());
		// get screen point with relation to top left corner
		int x = (int)(curPoint.getX()  - mapBounds.getX());
		int y = (int)(curPoint.getY()  - mapBounds.getY());
		// While this marker is dragged it is drawn shifted by the drag offset; a drag of 15 pixels
		// right and 10 up moves it by (+15, -10).
		if(draggedWaypointIndex == index)
		{
			x += dragEnd.x - dragStart.x;
			y += dragEnd.y - dragStart.y;
		}

		// draw marker image bottom center being placed at selected geo position
		g.translate(x, y);
		// The image is offset by half its width and its full height so its bottom centre sits on
		// the geo position.
		g.drawImage(wpImages[index], null, -wpImages[index].getWidth()/2, -wpImages[index].getHeight());
		// The key comes from GUILib.locationIndex of a point half the image width right of and one
		// image height below the anchor; getClickedWaypointIndex searches keys from the click
		// point onward.
		waypointPositions.put(
			GUILib.locationIndex(x + wpImages[index].getWidth()/2, y + wpImages[index].getHeight()),
			new WaypointBounds(index, new Rectangle(x - wpImages[index].getWidth()/2, y - wpImages[index].getHeight(), wpImages[index].getWidth(), wpImages[index].getHeight()))
		);
		// Undoes the translate so later painting is not shifted.
		g.translate(-x, -y);
	}

	/**
	 * Fill the track of a route with appropriately decoded polylines
	 * @param response
	 */
	private void setDirectionsResponse(GDirectionsResponse response)
	{
		this.response = response;
		// A new response clears the highlight, because the old step object belongs to the previous
		// route.
		selectedStep = null;

		if(response != null && response.getStatus() == GStatus.OK)
		{
			// Only the first route is used; its steps from all legs are kept in leg order.
			GRoute route = response.getRoutes().iterator().next();
			List<GStepWrapper> slist = new LinkedList<GStepWrapper>();
			for(GLeg leg : route.getLegs()) for(GStep step : leg.getSteps()) slist.add(new GStepWrapper(step));
			steps = slist.toArray(new GStepWrapper[0]);
		}
		else
		{
			steps = null;
		}
	}

	private class GStepWrapper extends GStep
	{
		private GeoPositionWrapper[] track;
		private GStep step;
		public GStepWrapper(GStep step)
		{
			this.step = step;
			// Decodes the step's encoded polyline into points, each keeping its level for the zoom
			// filter in doPaint.
			List<GPoint> points = PolylineDecoder.decodeLine(step.getPolyline());
			track = new GeoPositionWrapper[points.size()];
			int index = 0;
			for(GPoint point : points)
				track[index++] = new GeoPositionWrapper(new GeoPosition(point.getLat(), point.getLng()), point.getLevel());
		}
	}

	private class GeoPositionWrapper
	{
		int level;
		GeoPosition point;
		public GeoPositionWrapper(GeoPosition point, int level)
		{
			this.level = level;
			this.point = point;
		}
	}

	@Override
	public void destroy(JXMapViewer map, RouteTaskModel model)
	{
		model.removeModelListener(this);
		// Uses the map saved by init, not the argument.
		this.map.removeMouseListener(mouseAdapter);
		this.map.removeMouseMotionListener(mouseAdapter);
		this.map = null;
		this.model = null;
	}

	@Override
	public void init(JXMapViewer map, RouteTaskModel model)
	{
		model.addModelListener(this);
		// The request is read once here; dragging later edits this same object's placemarks.
		request = model.getDirectionsRequest();

		this.map = map;
		this.map.addMouseListener(mouseAdapter);
		this.map.addMouseMotionListener(mouseAdapter);
		this.model = model;
	}

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams)
	{
		for(Param param : updatedParams)
		{
			if(param == Param.GDIRECTIONS_RESPONSE)
			{
				GDirectionsResponse response = (GDirectionsResponse)params.get(Param.GDIRECTIONS_RESPONSE);
				setDirectionsResponse(response);
				// map zoom updates only when response is good AND only when it is not disabled by current editing the map
				if(!disableMapZoomToWholeRoute && response != null && response.getStatus() == GStatus.OK) moveMapToFitWholeRoute(request);
				map.repaint();
				disableMapZoomToWholeRoute = false;
			}
			else if(param == Param.GSTEP_SELECTED)
			{
				// Stored even when no response is present; the map is moved only when both are
				// set.
				selectedStep = (GStep)params.get(Param.GSTEP_SELECTED);
				if(response != null && selectedStep != null)
				{
					// move map to the selected step
					double minLatitude = 0;
					double maxLatitude = 0;
					double minLongtitude = 0;
					double maxLongtitude = 0;
					// The view is fitted to the box spanned by the step's start and end locations
					// only, not its whole polyline.
					minLatitude = Math.min(selectedStep.getStartLocation().getLat(), selectedStep.getEndLocation().getLat());
					maxLatitude = Math.max(selectedStep.getStartLocation().getLat(), selectedStep.getEndLocation().getLat());
					minLongtitude = Math.min(selectedStep.getStartLocation().getLng(), selectedStep.getEndLocation().getLng());
					maxLongtitude = Math.max(selectedStep.getStartLocation().getLng(), selectedStep.getEndLocation().getLng());
					model.moveMapToFit(minLatitude, maxLatitude, minLongtitude, maxLongtitude);					
				}
			}
		}
	}

	private void moveMapToFitWholeRoute(GDirectionsRequest request)
	{
		// Start values lie outside real coordinates so the first point replaces them; with an
		// origin at latitude 50 and a destination at 48 the box spans 48 to 50.
		double minLatitude = 180;
		double maxLatitude = -180;
		double minLongtitude = 180;
		double maxLongtitude = -180;

		// go through all points
		if(request.getOrigin() != null && request.getOrigin().getPoint() != null)
		{
			GeoPosition position = request.getOrigin().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);        		
		}
		if(request.getDestination() != null && request.getDestination().getPoint() != null)
		{
			GeoPosition position = request.getDestination().getPoint().getLocation();
			minLatitude = Math.min(position.getLatitude(), minLatitude);
			maxLatitude = Math.max(position.getLatitude(), maxLatitude);
			minLongtitude = Math.min(position.getLongitude(), minLongtitude);
			maxLongtitude = Math.max(position.getLongitude(), maxLongtitude);        		
		}
		// The box covers only the placemarks of the request, not the route's polyline.
		for(GPlacemark wp : request.getWaypoints())
		{
			if(wp.getPoint() != null)
			{
				GeoPosition point = wp.getPoint().getLocation();
				minLatitude = Math.min(point.getLatitude(), minLatitude);
				maxLatitude = Math.max(point.getLatitude(), maxLatitude);
				minLongtitude = Math.min(point.getLongitude(), minLongtitude);
				maxLongtitude = Math.max(point.getLongitude(), maxLongtitude);        		
			}
		}

		model.moveMapToFit(minLatitude, maxLatitude, minLongtitude, maxLongtitude);
	}

	private class WaypointBounds
	{
		int index;
		Rectangle bounds;
		WaypointBounds(int index, Rectangle bounds)
		{
			this.index = index;
			this.bounds = bounds;
		}
	}

	private class RFMouseAdapter extends MouseAdapter
	{
		AbstractPOI clickedPOI = null;
		/**
		 * Remembers whether panning was on at press time so mouseReleased can restore it.
		 */
		boolean mapPanParam = true;

		@Override
		public void mousePressed(MouseEvent e)
		{
			// Is it the click on waypoint marker?
			WaypointBounds bounds = getClickedWaypointIndex(e);
			// Saved before a possible disable, so a later release restores the user's own setting.
			mapPanParam = map.isPanEnabled();
			if(bounds != null)
			{
				// dragStart being non-null is what lets mouseDragged track the pointer.
				dragStart = e.getPoint();
				dragEnd = e.getPoint();
				draggedWaypointIndex = bounds.index;
				
				// disable map panning while the marker is dragged
				map.setPanEnabled(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getButton() == MouseEvent.BUTTON1)
			{
				if(e.getClickCount() == 1)
				{
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// With two waypoints the destination has index 3, and index 2 maps to
			// getWaypoints().get(1).
			if(draggedWaypointIndex >= 0)
			{
				GPlacemark placemark = null;
				if(RouteTaskMapPainter.this.draggedWaypointIndex == 0) placemark = RouteTaskMapPainter.this.request.getOrigin();
				else if(RouteTaskMapPainter.this.draggedWaypointIndex == RouteTaskMapPainter.this.request.getWaypoints().size() + 1) placemark = RouteTaskMapPainter.this.request.getDestination();
				else placemark = RouteTaskMapPainter.this.request.getWaypoints().get(RouteTaskMapPainter.this.draggedWaypointIndex - 1);

				Rectangle2D mapBounds = GeoLib.getMapBounds(RouteTaskMapPainter.this.map);
				// Recomputes the marker's screen point from its stored geo position and adds the
				// drag offset, as paintPlacemark does.
				Point2D curPoint = RouteTaskMapPainter.this.map.getTileFactory().geoToPixel(placemark.getPoint().getLocation(), RouteTaskMapPainter.this.map.getZoom());
				// get screen point with relation to top left corner
				int x = (int)(curPoint.getX()  - mapBounds.getX());
				int y = (int)(curPoint.getY()  - mapBounds.getY());
				x += RouteTaskMapPainter.this.dragEnd.x - RouteTaskMapPainter.this.dragStart.x;
				y += RouteTaskMapPainter.this.dragEnd.y - RouteTaskMapPainter.this.dragStart.y;

				GeoPosition newLocation = pixelToGeo(new Point(x, y));
				// Set before updatePlacemark so the recalculated route does not re-zoom away from
				// the edited view.
				disableMapZoomToWholeRoute = true; // the route mustn't re-zoom the map when repainted
				updatePlacemark(RouteTaskMapPainter.this.draggedWaypointIndex, newLocation, placemark);
			}
			// Runs after every release, drag or not, and clears the drag state for the next
			// repaint.
			RouteTaskMapPainter.this.map.setPanEnabled(mapPanParam);
			RouteTaskMapPainter.this.dragStart = RouteTaskMapPainter.this.dragEnd = null;
			draggedWaypointIndex = -1;
			RouteTaskMapPainter.this.map.repaint();
		}
		
		@Override
		public void mouseDragged(MouseEvent e)
		{
			if(dragStart != null)
			{
				// Only the end point moves; paintPlacemark applies dragEnd minus dragStart.
				dragEnd = e.getPoint();
				RouteTaskMapPainter.this.map.repaint();
			}
		}

		private WaypointBounds getClickedWaypointIndex(MouseEvent e)
		{
			// The search covers keys from the click point up to the key of a point 30 pixels right
			// and down, returning the first entry whose rectangle contains the click.
			int startIndex = GUILib.locationIndex(e.getPoint().x, e.getPoint().y);
			int maxIndex = GUILib.locationIndex(e.getPoint().x + 30, e.getPoint().y + 30);
			SortedMap<Integer, WaypointBounds> tail = waypointPositions.tailMap(startIndex);

			// now we have a set of bounds with their indexes, that are close to our screen point
			for(Entry<Integer, WaypointBounds> entry : tail.entrySet())
			{
				// stop once the index is past the search area
				if(entry.getValue().bounds.contains(e.getPoint())) return entry.getValue();
				else if(entry.getKey() > maxIndex) break;
			}
			return null;
		}
	}

	private GeoPosition pixelToGeo(Point point)
	{
		// Screen points are relative to the viewer's centre; with width 800, x 500 becomes the
		// centre's world x plus 100.
		Point2D centerLocation = map.getTileFactory().geoToPixel(map.getCenterPosition(), map.getZoom());
		Point pointMapBitmapLocationPoint = new Point(
				(int)(centerLocation.getX() + (point.getX() - map.getBounds().width/2)),
				(int)(centerLocation.getY() + (point.getY() - map.getBounds().height/2))
			);
		return map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, map.getZoom());
	}

	private void updatePlacemark(final int index, GeoPosition location, final GPlacemark placemark)
	{
		// The existing placemark is moved at once so the marker stays where it was dropped while
		// geocoding runs.
		placemark.getPoint().setLocation(location);
		// perform reverse geocoding of changed point
		final AFuture<GGeoCoderResponse> future = GeoCoderProcessor.geocode(location.getLatitude() + "," + location.getLongitude());
		future.addListener(new AFutureListener()
		{
			@Override
			public void operationComplete()
			{
				// The first placemark returned replaces the one at the same index, using the
				// numbering from doPaint.
				if(future.getResult() != null && future.getResult().getPlacemarks() != null && future.getResult().getPlacemarks().size() > 0)
				{
					GPlacemark placemarkNew = future.getResult().getPlacemarks().iterator().next();
					// Recalculation is requested even when geocoding returned no placemark, so the
					// route still follows the moved point.
					if(index == 0) request.setOrigin(placemarkNew);
					else if(index == request.getWaypoints().size() + 1) request.setDestination(placemarkNew);
					else request.getWaypoints().set(index - 1, placemarkNew);
				}
				// trigger route recalculation
				model.setParam(Param.CALCULATE_ROUTE_COMMAND, true, true);
			}
		});
	}
}
