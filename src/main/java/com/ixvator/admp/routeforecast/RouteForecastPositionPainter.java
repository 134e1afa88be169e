/*
 * Draws an icon for each vehicle's latest position on a JXMapViewer, records where each icon
 * landed on screen, and turns mouse clicks on those spots into the model's POINTED_VEHICLES
 * parameter. init attaches the click listener and registers as a model listener; destroy undoes
 * both and must precede any later init. paramsUpdated stores new positions, the origin request and
 * the pointed set, then asks the map to repaint. doPaint rebuilds vehicleLabelPositions through
 * paintWaypoint, and the click handler reads that map, so hit-testing always reflects the most
 * recent paint.
 */
package com.ixvator.admp.routeforecast;

import com.ixvator.admp.map.VehicleLabelPainter;
import com.ixvator.admp.map.data.Vehicle;
import com.ixvator.admp.map.data.VehicleGroup;
import com.ixvator.admp.map.data.VehiclePosition;
import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.routeforecast.RouteForecastModel.Param;
import com.ixvator.admp.util.DBProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.painter.AbstractPainter;

public class RouteForecastPositionPainter extends AbstractPainter<JXMapViewer> implements RouteForecastMView, RouteForecastModelListener {
	
	/**
	 * Formats only the last-update time in the detail label shown for pointed vehicles.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
	private static final Log log = LogFactory.getLog(RouteForecastPositionPainter.class);
	/**
	 * Hit boxes in viewer pixel coordinates, one per vehicle, refilled by each paint and cleared
	 * when new position data arrives.
	 */
	private Map<Vehicle, Rectangle> vehicleLabelPositions = new HashMap<Vehicle, Rectangle>(); 
	private PositionLayerMouseListener mouseListener;
	
	private class PositionLayerMouseListener extends MouseAdapter {
		private JXMapViewer map; 
		
    	public PositionLayerMouseListener(JXMapViewer map) {
    		this.map = map;
    		
    	}
    	
		@Override
		public void mouseClicked(MouseEvent e) {
			if (!enabled) return;
			Point p = e.getPoint();
			
			// Every vehicle whose box contains the click is collected, so overlapping icons yield
			// several vehicles and a click on empty map yields an empty set, which clears the
			// pointed selection.
			Set<Vehicle> intersectingVehicles = new HashSet<>();
			for(Map.Entry<Vehicle, Rectangle> entry : vehicleLabelPositions.entrySet()) {
					if (entry.getValue().contains(p)) {
						intersectingVehicles.add(entry.getKey());
						
						log.info("ZZZZZZZZZZZZZ = " + entry.getKey().getName());
					}
			}
			model.setParam(RouteForecastModel.Param.POINTED_VEHICLES, intersectingVehicles);
			return;
		}
	}
    
    private boolean enabled = true;
    private RouteForecastModel model;
    private JXMapViewer map;
    private Set<VehiclePosition> positions;
    
    private Set<Vehicle> pointedVehicles = new HashSet<>();
	
	
	
    public RouteForecastPositionPainter() {
		super();
	
		try {
			// If loading fails, an empty set is used, so paintWaypoint finds no icon for any
			// vehicle and nothing is drawn.
			vehicleGroups = DBProvider.getVehicleGroups(480L);
		} catch (Exception e) {
			e.printStackTrace();
			vehicleGroups = new HashSet<VehicleGroup>();
		}
		
		log.info("vehicleGroups=" + vehicleGroups);
		
	}

	@Override
	public void destroy(JXMapViewer map, RouteForecastModel model) {
		// After this, model and map are null, so init must run again before the painter is used.
		if (mouseListener != null)
			map.removeMouseListener(mouseListener);
		mouseListener = null;
		model.removeModelListener(this);
		this.model = null;
		this.map = null;
	}

	@Override
	public void init(JXMapViewer map, RouteForecastModel model) {
        mouseListener = new PositionLayerMouseListener(map);
        map.addMouseListener(mouseListener);
		this.map = map;
		this.model = model;
		model.addModelListener(this);		
	}
	
	

	@Override
	public void paramsUpdated(Map<Param, Object> params, Param... updatedParams) {

		boolean dateChanged = false;
		boolean vehiclesChanged = false;
		boolean modeChanged = false;
		boolean pointedVehiclesUpdated = false;
		// Label toggling and a new origin request repaint at once; pointed-vehicle changes are
		// handled after the loop so they are applied once.
		for (Param param : updatedParams) {
			if (param == Param.DISPLAY_MODE) 
				modeChanged = true; 
			else if (param == Param.POSITION_PAINT_VEHICLE_LABELS) {
				map.repaint();
			} else if (param == Param.PERIOD_END) 
				dateChanged = true; 
				else if (param == Param.SELECTED_VEHICLES) 
					vehiclesChanged = true; 
						else if (param == Param.POINTED_VEHICLES) {
								pointedVehiclesUpdated = true; 
						}
							else if (param == Param.POSITION_DATA) {
								try {
									// Stale hit boxes are cleared on the Swing event thread before
									// the new positions are stored, so a click cannot match a box
									// from the old data; any exception from the wait is swallowed.
									SwingUtilities.invokeAndWait(new Runnable() {
										@Override
										public void run() {
											vehicleLabelPositions.clear();		
										}
										
									});
									
								} catch (Exception e) {}
 
								positions = (Set<VehiclePosition>) params.get(Param.POSITION_DATA);
								map.repaint();
							} else if (param == Param.GET_ORIGIN_POINT) {
								request = (GDirectionsRequest) params.get(Param.GET_ORIGIN_POINT);
								map.repaint();
				}

		}
		
		if (pointedVehiclesUpdated) {
			// Replaces and repaints only when the new set is non-null and differs by equals, so
			// posting an equal set again causes no repaint.
			if (params.get(Param.POINTED_VEHICLES) != null && !params.get(Param.POINTED_VEHICLES).equals(pointedVehicles)){
				pointedVehicles = (Set<Vehicle>) params.get(Param.POINTED_VEHICLES);
				log.info("this.pointedVehicles=" + pointedVehicles);
				map.repaint();
			}
		}
	}

	 protected boolean distancePainted = true;
	
	Set<VehicleGroup> vehicleGroups; 
	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		// Starting empty means only vehicles drawn in this paint can be clicked.
		vehicleLabelPositions.clear();
		// Kept so paintWaypoint can turn its current translation back into viewer pixels.
		paintBase = g.getTransform();
	    Rectangle viewportBounds = map.getViewportBounds();
        int zoom = map.getZoom();
        Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
        int tileSize = map.getTileFactory().getTileSize(zoom);
        Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize, sizeInTiles.height * tileSize);
        // Wraps the viewport's x into one map width; with a 1024-pixel-wide map, x = -100 becomes
        // 924.
        double vpx = viewportBounds.getX();
        while(vpx < 0) vpx += sizeInPixels.getWidth();
        while(vpx > sizeInPixels.getWidth()) vpx -= sizeInPixels.getWidth();
        Rectangle2D vp2 = new Rectangle2D.Double(
        		vpx, viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
        // same viewport shifted one map width left, for the horizontal wrap-around
        Rectangle2D vp3 = new Rectangle2D.Double(
        		vpx - sizeInPixels.getWidth(), viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
        
        VehiclePosition lastPosition = null;
        if (positions == null) return;
        for(VehiclePosition vehiclePosition : positions) {
        	
        	// A pointed vehicle is not drawn in order but held in lastPosition, which is drawn
        	// after the current entry; positions with no location are skipped.
        	if (pointedVehicles.size() != 0 && pointedVehicles.contains(vehiclePosition.getVehicle())) {
        		lastPosition = vehiclePosition;
        	} else if (vehiclePosition.getPosition() != null) {
	        	
	        	// World pixel at the current zoom; the graphics origin is moved onto it, e.g.
	        	// point (1000, 300) with vp2 at (924, 200) translates by (76, 100).
	        	Point2D point = map.getTileFactory().geoToPixel(vehiclePosition.getPosition().getPosition(), map.getZoom());
	            if (vp2.contains(point))
	            {
	            	int x = (int) (point.getX()-vp2.getX());
	            	int y = (int) (point.getY()-vp2.getY());
	            	g.translate(x, y);
	            	paintWaypoint(g, map, vehiclePosition);
	            	g.translate(-x, -y);
	            }
	            if (vp3.contains(point))
	            {
	            	int x = (int) (point.getX()-vp3.getX());
	            	int y = (int) (point.getY()-vp3.getY());
	            	g.translate(x, y);
	           		paintWaypoint(g, map, vehiclePosition);
	           		g.translate(-x, -y);
	            }
	           	
	            Point2D originPoint = null;
	           	// When an origin is set, a dark green line joins it to every non-pointed vehicle,
	           	// using the unwrapped viewport offset.
	           	if (request != null && request.getOrigin() != null ) {
	           		originPoint = map.getTileFactory().geoToPixel(request.getOrigin().getPoint().getLocation(), map.getZoom());
	           		Point2D positionPoint = map.getTileFactory().geoToPixel(vehiclePosition.getPosition().getPosition(), map.getZoom());
	           		
	                g.setColor(Color.green.darker().darker().darker());
	                g.setStroke(new BasicStroke(2));
	                g.drawLine((int)(originPoint.getX() - viewportBounds.getX()),
	                		(int)(originPoint.getY() - viewportBounds.getY()), 
	                		(int)(positionPoint.getX() - viewportBounds.getX()),
	        	            (int)(positionPoint.getY() - viewportBounds.getY()));
	           	}
	           	
        	}
           	// Once a pointed position has been seen, it is painted at the end of every later
           	// iteration, after that entry's icon.
           	if (lastPosition != null && lastPosition.getPosition() != null) {
        		Point2D point = map.getTileFactory().geoToPixel(lastPosition.getPosition().getPosition(), map.getZoom());
	            if (vp2.contains(point))
	            {
	            	int x = (int) (point.getX()-vp2.getX());
	            	int y = (int) (point.getY()-vp2.getY());
	            	g.translate(x, y);
	            	paintWaypoint(g, map, lastPosition);
	            	g.translate(-x, -y);
	            }
	            if (vp3.contains(point))
	            {
	            	int x = (int) (point.getX()-vp3.getX());
	            	int y = (int) (point.getY()-vp3.getY());
	            	g.translate(x, y);
	           		paintWaypoint(g, map, lastPosition);
	           		g.translate(-x, -y);
	            }
	           	
			}
        	
        }
	}

	private double distance;
	
	private AffineTransform paintBase;
	
	private GDirectionsRequest request;
	
	/**
	 * Expects g already translated to the vehicle's pixel; returns false and draws nothing when
	 * the vehicle's type has no group icon.
	 */
	private boolean paintWaypoint(Graphics2D g, JXMapViewer map, VehiclePosition position) {
		
		// Read on every call so a toggle takes effect on the next repaint.
		Boolean paintLabel = (Boolean) model.getParam(RouteForecastModel.Param.POSITION_PAINT_VEHICLE_LABELS);
		Vehicle vehicle = position.getVehicle();
		
		BufferedImage tractorIcon = null;

		
		if (!vehicleGroups.isEmpty()) 
			for (VehicleGroup group : vehicleGroups) {
				// The first group whose id equals the vehicle's type id supplies the icon.
				if (group.getId() == vehicle.getTypeID()) {
					tractorIcon = group.getIcon();
					break;
				}
			}
	        
		
		if (tractorIcon == null) return false;
		int iconWidth = tractorIcon.getWidth();
		int iconHeight = tractorIcon.getHeight();
		
		
		double iconZoomFactor = 1;
		// Pointed vehicles are drawn 1.4 times larger.
		if (pointedVehicles.contains(vehicle)) iconZoomFactor = 1.4;
		else iconZoomFactor = 1;
		
		
		// For headings strictly between 180 and 360 the icon is drawn unmirrored, centred on the
		// point after a one-pixel shift; otherwise the swapped destination x bounds draw it
		// mirrored horizontally, also centred.
		if (180 < position.getVec()  && position.getVec() < 360) {
	        AffineTransform transformer = AffineTransform.getTranslateInstance(-1, 1);
	        transformer.scale(iconZoomFactor, iconZoomFactor);
			g.translate(-iconWidth*iconZoomFactor/2, -iconHeight*iconZoomFactor/2);
			g.drawImage(tractorIcon, transformer, null);
			g.translate(iconWidth*iconZoomFactor/2, iconHeight*iconZoomFactor/2);
		} else {
			g.drawImage(tractorIcon, (int) (iconWidth*iconZoomFactor/2), (int) (-iconHeight*iconZoomFactor/2), (int) (-iconWidth*iconZoomFactor/2),(int) ( iconHeight*iconZoomFactor/2), 
					0, 0, iconWidth, iconHeight, null);
		}
		
			// Labels start half an icon width right of the centre so they do not cover the icon.
			if (paintLabel != null && paintLabel.booleanValue()) {
            g.translate(0.5*iconWidth, 0);
            VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, position.getVehicle().getName() + " " + 
            		position.getVehicle().getRegNumber());
            g.translate(-0.5*iconWidth, 0);
        }
		
		// A pointed vehicle also gets a detail label with its latest point time, last contact time
		// and speed.
		if (pointedVehicles.contains(vehicle)) {
            g.translate(0.5*iconWidth, 0);
            VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, "ТС: " + position.getVehicle(), 
            		"Время: " + position.getLatestPointDate() ,
            		"Последняя связь: " +  dateFormat.format(position.getLastUpdateTime()),
            		"Cкорость: " + position.getLatestPointVelocity());
            g.translate(-0.5*iconWidth, 0);
			
		}
		
		// The translation added since paint start, divided by the base scale, gives the icon
		// centre in viewer pixels; the box is the unscaled icon plus one pixel on each side, so a
		// 32x32 icon centred at (76, 100) gives Rectangle(59, 83, 34, 34).
		Rectangle r = new Rectangle((int) ((g.getTransform().getTranslateX() - paintBase.getTranslateX()) / paintBase.getScaleX()) - tractorIcon.getWidth()/2 - 1,
				(int) ((g.getTransform().getTranslateY() - paintBase.getTranslateY()) / paintBase.getScaleY()) - tractorIcon.getHeight()/2 - 1,
				tractorIcon.getWidth() +2 , tractorIcon.getHeight() + 2);
		
		// Each put replaces the vehicle's previous box, so when a vehicle is drawn more than once
		// only the last drawing is clickable.
		vehicleLabelPositions.put(vehicle, r);
		
		return true;
	}

	
}
