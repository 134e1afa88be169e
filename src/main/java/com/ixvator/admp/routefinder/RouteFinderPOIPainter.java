/*
 * Draws single-point and polygon POIs on a JXMapViewer and lets the user create, select, drag,
 * edit and delete them. The model drives it: init reads the paint flags and the POI set, and
 * paramsUpdated reacts to later changes, including requests to create or finish editing a POI.
 * Each doPaint rebuilds a sorted map of hit areas that the mouse adapter searches to find the POI
 * under a click. The selected POI lives in editingPOI and is shared by the mouse adapter, popup
 * menu actions, zoom listener and painting code. Changes are saved on background threads through
 * the POI helper classes.
 */
package com.ixvator.admp.routefinder;

import com.ixvator.admp.map.VehicleLabelPainter;
import com.ixvator.admp.util.DBProvider;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

/**
 * POI Painter implementation.
 */
public class RouteFinderPOIPainter extends AbstractPainter<JXMapViewer> implements
        RouteFinderMView, RouteFinderModelListener, PropertyChangeListener {

	private final static Log log = LogFactory.getLog(RouteFinderPOIPainter.class);

	/**
	 * Current POI set, taken from the model; it may be null until the model supplies one, and
	 * doPaint then draws nothing.
	 */
	private Set<RouteFinderAbstractPOI> pois;

	/**
	 * Hit areas from the last paint, keyed by x*10000+y of a point at or past each area's lower
	 * right corner so getClickedPOI can start a tail scan at the click; a later area with the same
	 * key replaces the earlier one.
	 */
	private SortedMap<Long, SppRect> poiRect;

	private RouteFinderModel model;

	/**
	 * Mirror the POI_PAINTING and POI_LABEL_PAINTING model params; a missing param counts as
	 * false.
	 */
	private boolean enabled, paintLabels;

	/**
	 * POI chosen by a click, a menu action or creation; the popup menu actions all act on it.
	 */
	private RouteFinderAbstractPOI editingPOI;

	/**
	 * True while the selected POI's position is being changed: a single point can then be dragged,
	 * and a polygon is left out of doPaint.
	 */
	private boolean poiPositionEditing;

	private JXMapViewer map;

	private SPPMouseAdapter mouseListener;

	private JPopupMenu popupMenu;

	/**
	 * Radius in pixels of a point marker; it also sizes the hit square (2r wide) and the repaint
	 * margin while dragging.
	 */
	private static final int poiRadius = 5;

	private Color poiColor = Color.blue;
	
	private Color polSpeed = Color.gray;
	
	/**
	 * Fill and outline for polygons whose getNumSpeed is not -1; other polygons use poiFillColor
	 * and poiColor.
	 */
	private Color polFillSpeed = new Color(0, 0, 50, 50);
	
	private Color poiFillColor = new Color(0, 0, 255, 100);
	
	private boolean flagSpeed = false;


	public RouteFinderPOIPainter() {
		// A TreeMap is needed because getClickedPOI relies on tailMap and ascending key order.
		poiRect = new TreeMap<Long, SppRect>();
		pois = new HashSet<RouteFinderAbstractPOI>();

		mouseListener = new SPPMouseAdapter();
	}

	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {

		// When painting is disabled poiRect is also left unchanged, so hit testing sees the areas
		// from the last enabled paint.
		if (!enabled) {
			return;
		}

		Rectangle viewportBounds = map.getViewportBounds();
		int zoom = map.getZoom();
		Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
		int tileSize = map.getTileFactory().getTileSize(zoom);
		// Full world size in pixels at this zoom, e.g. 4 by 4 tiles of 256 px give 1024 by 1024.
		Dimension sizeInPixels = new Dimension(
				sizeInTiles.width * tileSize,
				sizeInTiles.height * tileSize);

		// wrap the viewport x into the map width
		double vpx = viewportBounds.getX();
		// Brings the viewport x into the range 0 to map width, e.g. -100 with a 1024 px map
		// becomes 924.
		while (vpx < 0) {
			vpx += sizeInPixels.getWidth();
		}
		while (vpx > sizeInPixels.getWidth()) {
			vpx -= sizeInPixels.getWidth();
		}

		Rectangle2D viewport = new Rectangle2D.Double(
				vpx, viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());
		// Same viewport shifted one map width left (924 becomes -100), so a point near x=0 is
		// still found when the view crosses the map's left edge.
		Rectangle2D wrappedViewport = new Rectangle2D.Double(
				vpx - sizeInPixels.getWidth(), viewportBounds.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());

		if (pois != null) {
			// Hit areas are rebuilt from scratch on each paint, so only what was drawn this time
			// can be clicked.
			poiRect.clear();
			for (RouteFinderAbstractPOI p : pois) {
				// Deleted POIs stay in the set but are neither drawn nor clickable.
				if (p instanceof RouteFinderSinglePointPOI && !p.isDeleted()) {
					paintSinglePointPOI(g, map, viewport, wrappedViewport, (RouteFinderSinglePointPOI) p);
				}
				else if (p instanceof RouteFinderPolygonPOI && !p.isDeleted() && (!poiPositionEditing || editingPOI != p)) {
					paintPolygonPOI(g, map, viewport, (RouteFinderPolygonPOI) p);
				}
			}
		}
	}

	/**
	 * Converts the geo point to world pixels at the current zoom and draws it once for each
	 * viewport that contains it, so a point can appear twice across the wrap edge.
	 */
	private void paintSinglePointPOI(Graphics2D g, JXMapViewer map, Rectangle2D viewport, Rectangle2D wrappedViewport, RouteFinderSinglePointPOI poi) {
		Point2D point = map.getTileFactory().geoToPixel(poi.getPoint(), map.getZoom());
		int x, y;
		if (viewport.contains(point)) {
			x = (int)(point.getX() - viewport.getX());
			y = (int)(point.getY() - viewport.getY());
			// Marker drawing works around the origin, so the graphics are moved to the point and
			// moved back afterwards.
			g.translate(x, y);
			renderSingplePointPOI(g, map, poi);
			// key encodes the lower right corner so getClickedPOI can scan from the click point
			poiRect.put((x + poiRadius*2)*10000L + (y + poiRadius*2), new SppRect(new Rectangle(x - poiRadius, y - poiRadius, poiRadius*2, poiRadius*2), poi));
			g.translate(-x, -y);
		}
		if (wrappedViewport.contains(point)) {
			x = (int)(point.getX() - wrappedViewport.getX());
			y = (int)(point.getY() - wrappedViewport.getY());
			g.translate(x, y);
			renderSingplePointPOI(g, map, poi);
			poiRect.put((x + poiRadius*2)*10000L + (y + poiRadius*2), new SppRect(new Rectangle(x - poiRadius, y - poiRadius, poiRadius*2, poiRadius*2), poi));
			g.translate(-x, -y);
		}
	}

	/**
	 * Polygons are projected through GeoLib against the primary viewport only; when toPolygon
	 * returns null nothing is drawn or registered.
	 */
	private void paintPolygonPOI(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds, RouteFinderPolygonPOI poi) {
		g.setStroke(new java.awt.BasicStroke(2.0f));
		Polygon polygon = GeoLib.toPolygon(poi.getPoints(), map, mapBounds);
		if (polygon != null) {
			// A getNumSpeed of -1 marks an ordinary zone; any other value selects the speed-zone
			// colours.
			if (poi.getNumSpeed() != -1) {
				g.setColor(polFillSpeed);
			}
			else {
				g.setColor(poiFillColor);
			}
			g.fill(polygon);
			if (poi.getNumSpeed() != -1) {
				g.setColor(polSpeed);
			}
			else {
				g.setColor(poiColor);
			}
			g.draw(polygon);

			Rectangle2D shapeBounds = polygon.getBounds2D();

			// Key from the polygon's bounding box lower right corner, truncated to long; hit
			// testing then uses the box, not the exact outline.
			poiRect.put((long) ((shapeBounds.getX() + shapeBounds.getWidth()) * 10000 + shapeBounds.getY() + shapeBounds.getHeight()), new SppRect(polygon, poi));

			if (paintLabels) {
				double x = shapeBounds.getCenterX();
				double y = shapeBounds.getCenterY();
				// Label is placed at the centre of the bounding box and the translation is undone
				// afterwards.
				g.translate(x, y);
				VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName(), poi.getDescription());
				g.translate(-x, -y);
			}
		}
		// Restores the default 1 px stroke so later painters are not affected by the 2 px outline.
		g.setStroke(new java.awt.BasicStroke(1.0f));
	}


	/**
	 * Draws at the origin (callers translate first): a filled dot, a name label to its right
	 * unless it is the selected POI, and, while its position is edited, four triangles around it
	 * whose tips point at the dot 6 px from its centre. Always returns true.
	 */
	private boolean renderSingplePointPOI(Graphics2D g, JXMapViewer map, RouteFinderSinglePointPOI poi) {

		g.setColor(poiColor);
		g.fillOval(-poiRadius, -poiRadius, poiRadius*2, poiRadius*2);

		// The selected POI's label is hidden, keeping the area around it clear for the edit
		// markers.
		if (paintLabels && poi != editingPOI) {
			g.translate(poiRadius, 0);
			VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName());
			g.translate(-poiRadius, 0);
		}


		if (poi == editingPOI && poiPositionEditing) {
			g.setColor(poiColor);
            int[] leftTipX = new int[3];
            leftTipX[0] = -4;
            leftTipX[1] = 4;
            g.fillPolygon(leftTipX, new int[] {-12, -12, -6}, 3);
            int[]  rightTipX = new int[3];
            rightTipX[0] = -4;
            rightTipX[1] = 4;
            g.fillPolygon(rightTipX, new int[] {12, 12, 6}, 3);
            int[] leftTipY = {-12, -12, -6};
            int[] leftTipXs = new int[3];
            leftTipXs[0] = 4;
            leftTipXs[1] = -4;
            g.fillPolygon(leftTipY, leftTipXs, 3);
            int[] rightTipY = {12, 12, 6};
            int[] rightTipXs = new int[3];
            rightTipXs[0] = 4;
            rightTipXs[1] = -4;
            g.fillPolygon(rightTipY, rightTipXs, 3);
		}
		return true;
	}

	@Override
	public void paramsUpdated(Map<RouteFinderModel.Param, Object> params, RouteFinderModel.Param... updatedParams) {
		// Only the listed params are handled; several may arrive in one call and are processed in
		// order.
		for (RouteFinderModel.Param param : updatedParams) {
			if (param == RouteFinderModel.Param.POI_PAINTING) {
				Boolean enabled = (Boolean) params.get(RouteFinderModel.Param.POI_PAINTING);
				if (enabled == null) {
					enabled = new Boolean(false);
				}
				// Compares after unboxing and repaints only when the flag actually changes.
				if (this.enabled != enabled) {
					this.enabled = enabled;
					map.repaint();
				}
			}
			else if (param == RouteFinderModel.Param.POI_LABEL_PAINTING) {
				Boolean paintLabels = (Boolean) params.get(RouteFinderModel.Param.POI_LABEL_PAINTING);
				if (paintLabels == null) {
					paintLabels = new Boolean(false);
				}
				if (this.paintLabels != paintLabels) {
					this.paintLabels = paintLabels;
					map.repaint();
				}
			}
			else if (param == RouteFinderModel.Param.POIS) {
				pois = (Set<RouteFinderAbstractPOI>) params.get(RouteFinderModel.Param.POIS);
                // With no POI set in the model, one is loaded through DBProvider with argument 0
                // and pushed back via setParam; pois itself stays null until the model reports it.
                if (pois == null) {
                    model.setParam(RouteFinderModel.Param.POIS, DBProvider.RouteFindergetPOIsTest(0), true);
                }
				map.repaint();
			}
			else if (param == RouteFinderModel.Param.NEW_SINGLE_POINT_POI) {
				// Requests for a new point are ignored while POI painting is off.
				if (enabled) {
					Point clickedPoint = (Point) params.get(RouteFinderModel.Param.NEW_SINGLE_POINT_POI);
					log.info("clickedPoint=" + clickedPoint);
					newSinglePointPOI(clickedPoint);
				}
			}
			else if (param == RouteFinderModel.Param.NEW_POLYGON_POI) {
				// The param's string form is parsed as an int and widened, e.g. "42" gives 42; a
				// non-numeric value throws NumberFormatException.
				long routeID = Integer.valueOf(model.getParam(RouteFinderModel.Param.NEW_POLYGON_POI).toString());
				newPolygonPOI(routeID, false);
			}
			else if (param == RouteFinderModel.Param.EDIT_POLYGON_POI) {
				RouteFinderPolygonPOI polygonPOI = (RouteFinderPolygonPOI) model.getParam(RouteFinderModel.Param.EDIT_POLYGON_POI);
				// A null param ends polygon editing: the polygon is saved and deselected only with
				// more than two points; with two or fewer it stays selected and position editing
				// stays on.
				if (polygonPOI == null && editingPOI != null && editingPOI instanceof RouteFinderPolygonPOI) {
					if (((RouteFinderPolygonPOI) editingPOI).getPoints().size() > 2) {
						savePOI(editingPOI, false);
						editingPOI = null;
					}
				}
				// Position editing follows whether a POI is still selected.
				poiPositionEditing = editingPOI != null;
				map.repaint();
			}
			else if (param == RouteFinderModel.Param.NEW_POLYGON_SPEED) {
				long routeID = Integer.valueOf(model.getParam(RouteFinderModel.Param.NEW_POLYGON_SPEED).toString());
				newPolygonPOI(routeID, true);
			}
			else if (param == RouteFinderModel.Param.EDIT_POLYGON_SPEED) {
				// Same as EDIT_POLYGON_POI but the save goes the speed-zone way.
				RouteFinderPolygonPOI polygonPOI = (RouteFinderPolygonPOI) model.getParam(RouteFinderModel.Param.EDIT_POLYGON_SPEED);
				if (polygonPOI == null && editingPOI != null && editingPOI instanceof RouteFinderPolygonPOI) {
					if (((RouteFinderPolygonPOI) editingPOI).getPoints().size() > 2) {
						savePOI(editingPOI, true);
						editingPOI = null;
					}
				}
				poiPositionEditing = editingPOI != null;
				log.info("Polygon Speed");
				map.repaint();
			}
		}
	}

	@Override
	public void destroy(JXMapViewer map, RouteFinderModel model) {
		this.map = null;
		model.removeModelListener(this);
		this.model = null;
		map.removeMouseListener(mouseListener);
		map.removeMouseMotionListener(mouseListener);

		map.removePropertyChangeListener("zoom", this);

		popupMenu = null;
	}

	@Override
	public void init(JXMapViewer map, RouteFinderModel model) {
		this.map = map;
		map.addMouseListener(mouseListener);
		map.addMouseMotionListener(mouseListener);

		map.addPropertyChangeListener("zoom", this);

		model.addModelListener(this);
		this.model = model;
		Boolean enabled = (Boolean) model.getParam(RouteFinderModel.Param.POI_PAINTING);
		this.enabled = enabled != null ? enabled : false;
		Boolean paintLabels = (Boolean) model.getParam(RouteFinderModel.Param.POI_LABEL_PAINTING);
		pois = (Set<RouteFinderAbstractPOI>) model.getParam(RouteFinderModel.Param.POIS);
		this.paintLabels = paintLabels != null ? paintLabels : false;
		// Menu is built once per init and reused for every right-click.
		popupMenu = initPopup();
	}

	/**
	 * Turns a screen click into a new point POI from the dialog's values, which are read right
	 * after setVisible returns; a null name or description counts as cancel. The new POI gets id 0
	 * and is added, saved and repainted.
	 */
	private void newSinglePointPOI(Point point) {
		GeoPosition pointPosition = pixelToGeo(point);
		RouteFinderPOIParamDialog dialog = new RouteFinderPOIParamDialog(map, false);
		dialog.setVisible(true);
		String name = dialog.getName();
		String description = dialog.getDescription();
		String statusZID = dialog.getStatusZID();
		String statusTCID = dialog.getStatusTCID();
		String statusExitZID = dialog.getStatusExitZID();
		String statusExitTCID = dialog.getStatusExitTCID();
		String numDoc = dialog.getNumDoc();
		String timeBin = dialog.getTimeOfBin();
		boolean start = dialog.getStart();
		// Start and end flags are stored as "Y" or "N" strings.
		String sta = start ? "Y" : "N";
		boolean end = dialog.getEnd();
		String en = end ? "Y" : "N";
		long routeID = dialog.getRouteID();
		if (name != null && description != null) {
			RouteFinderSinglePointPOI newPOI = new RouteFinderSinglePointPOI(0, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID, numDoc, timeBin, sta, en, routeID, pointPosition);
			log.info("name point = " + newPOI.getName() + ", ID = " + newPOI.getId());
			pois.add(newPOI);
			savePOI(newPOI, false);
			map.repaint();
		}
	}

	/**
	 * Creates an empty polygon POI from the ordinary or speed dialog, selects it and publishes it
	 * to the model under the matching edit param; its points are filled in elsewhere.
	 */
	private void newPolygonPOI(long routeID, boolean flagSpeed) {
		if (!flagSpeed) {
			RouteFinderPOIParamDialog dialog = new RouteFinderPOIParamDialog(map, true);
			dialog.setVisible(true);
			String name = dialog.getName();
			String description = dialog.getDescription();
			String statusZID = dialog.getStatusZID();
			String statusTCID = dialog.getStatusTCID();
			String statusExitZID = dialog.getStatusExitZID();
			String statusExitTCID = dialog.getStatusExitTCID();
			String numDoc = dialog.getNumDoc();
			String timeBin = dialog.getTimeOfBin();
			boolean start = dialog.getStart();
			String sta = start ? "Y" : "N";
			boolean end = dialog.getEnd();
			String en = end ? "Y" : "N";
			// A routeID of 0 means none was passed in, so the dialog's route is used.
			if (routeID == 0 ) {
				routeID = dialog.getRouteID();
			}
			log.info("statusZID = " + statusZID + "statusTCID = " + statusTCID + "statusExitZID = " + statusExitZID + "statusExitTCID = " + statusExitTCID);
			if (name != null && description != null) {
				RouteFinderPolygonPOI newPOI = new RouteFinderPolygonPOI(0, name, description, statusZID, statusExitZID, statusTCID, statusExitTCID, numDoc, timeBin, sta, en, routeID, new LinkedList<GeoPosition>());
				pois.add(newPOI);
				editingPOI = newPOI;
				model.setParam(RouteFinderModel.Param.EDIT_POLYGON_POI, newPOI);
			}
		}
		else {
			RouteFinderPOIParamSpeedDialog dialog = new RouteFinderPOIParamSpeedDialog(map, true);
			dialog.setVisible(true);
			String name = dialog.getName();
			String description = dialog.getDescription();
			long numberSpeed = dialog.getNumSpeed();
			if (routeID == 0 ) {
				routeID = dialog.getRouteID();
			}
			if (name != null && description != null) {
				RouteFinderPolygonPOI newPOI = new RouteFinderPolygonPOI(0, name, description, numberSpeed, routeID, new LinkedList<GeoPosition>());
				pois.add(newPOI);
				editingPOI = newPOI;
				model.setParam(RouteFinderModel.Param.EDIT_POLYGON_SPEED, newPOI);
			}
		}
	}


	/**
	 * Offsets the click from the component centre and adds that to the centre's world pixel, e.g.
	 * centre (5000,3000), size 800x600, click (500,200) gives (5100,2900).
	 */
	private GeoPosition pixelToGeo(Point point) {
		Point2D centerLocation = map.getTileFactory().geoToPixel(map.getCenterPosition(), map.getZoom());
		Point pointMapBitmapLocationPoint = new Point(
				(int) (centerLocation.getX() + (point.getX() - map.getBounds().width / 2)),
				(int) (centerLocation.getY() + (point.getY() - map.getBounds().height / 2)));
		return map.getTileFactory().pixelToGeo(pointMapBitmapLocationPoint, map.getZoom());
	}

	/**
	 * One hit area for getClickedPOI; bounds is what is tested, and shape is set only for
	 * polygons.
	 */
	private static class SppRect {

		Rectangle bounds;

		Polygon shape;

		RouteFinderAbstractPOI poi;

		public SppRect(Rectangle bounds, RouteFinderSinglePointPOI poi) {
			this.bounds = bounds;
			this.poi = poi;
		}
		
		public SppRect(Polygon polygon, RouteFinderPolygonPOI poi) {
			this.bounds = polygon.getBounds();
			this.poi = poi;
			this.shape = polygon;
		}

	}

	/**
	 * Handles selection, the popup and dragging of a selected point; every handler except release
	 * and drag does nothing while painting is off.
	 */
	private class SPPMouseAdapter extends MouseAdapter {

		/**
		 * POI grabbed on press; it is kept only if it is already the selected POI, so the first
		 * click selects and a later press drags.
		 */
		RouteFinderAbstractPOI clickedPOI = null;

		boolean mapPanParam;

		@Override
		public void mousePressed(MouseEvent e) {
			if (!enabled) {
				return;
			}
			clickedPOI = getClickedPOI(e);
			if (clickedPOI != editingPOI) {
				clickedPOI = null;
			}

			if (clickedPOI != null && clickedPOI instanceof RouteFinderSinglePointPOI && poiPositionEditing) {
				// Panning is turned off during the drag so the map doesn't move with the point,
				// and the old setting is restored on release.
				mapPanParam = map.isPanEnabled();
				map.setPanEnabled(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (!enabled) {
				return;
			}
			RouteFinderAbstractPOI clickedPOI = getClickedPOI(e);
			if (clickedPOI != null) {
				// Right button (BUTTON3) also opens the popup; the POI is selected on any button.
				if (e.getButton() == MouseEvent.BUTTON3) {
					popupMenu.show(map, e.getPoint().x, e.getPoint().y);
				}
				setPOIForEditing(clickedPOI);
				map.repaint();
				e.consume();
			}
			else {
				// A click on empty map deselects only a point; a selected polygon stays selected.
				setPOIForEditing(null);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Drop ends a drag: pan is restored and the moved point is saved, using the speed path
			// when getNumSpeed is not -1.
			if (clickedPOI != null && clickedPOI instanceof RouteFinderSinglePointPOI && poiPositionEditing) {
				map.setPanEnabled(mapPanParam);
				if (clickedPOI.getNumSpeed() == -1) {
					savePOI(clickedPOI, false);
				}
				else {
					savePOI(clickedPOI, true);
				}
				clickedPOI = null;
			}
			// Clears the drag anchor so the next drag's repaint area starts fresh.
			prevDragPoint = null;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (clickedPOI != null && clickedPOI instanceof RouteFinderSinglePointPOI && poiPositionEditing) {
				((RouteFinderSinglePointPOI) clickedPOI).setPoint(pixelToGeo(e.getPoint()));
				// Repaints only the area covering old and new positions instead of the whole map.
				map.repaint(getUpdateRectangle(e.getPoint()));
			}
		}

		private Point prevDragPoint;
		/**
		 * Area spans previous and current drag points plus a 20 px margin, e.g. from (100,100) to
		 * (110,95) it is x 80, y 75, width 50, height 45.
		 */
		private Rectangle getUpdateRectangle(Point point) {
			if (prevDragPoint == null) {
				prevDragPoint = point;
			}
			int delta = poiRadius*4;
			Rectangle r = new Rectangle(
					Math.min(point.x, prevDragPoint.x) - delta,
					Math.min(point.y, prevDragPoint.y) - delta,
					Math.abs(point.x - prevDragPoint.x) + delta*2,
					Math.abs(point.y - prevDragPoint.y) + delta*2);
			prevDragPoint = point;
			return r;
		}

		/**
		 * Returns the first area, in key order from the click's key onward, whose bounds contain
		 * the click, or null.
		 */
		private RouteFinderAbstractPOI getClickedPOI(MouseEvent e) {
			// Scans all keys from the click point onwards. Every key lies at or past the lower
			// right corner of its hit area, so any area containing the click has a key in the tail.
			long startIndex = e.getPoint().x * 10000 + e.getPoint().y;
			long maxIndex = Long.MAX_VALUE;
			SortedMap<Long, SppRect> tail = poiRect.tailMap(startIndex);
			for (Map.Entry<Long, SppRect> entry : tail.entrySet()) {
				if (entry.getValue().bounds.contains(e.getPoint())) {
					return entry.getValue().poi;
				}
				if (entry.getKey() > maxIndex) {
					break;
				}
			}
			return null;
		}

	}




	private JPopupMenu initPopup() {
		JPopupMenu popup = new JPopupMenu();

		// Edits the selected POI's attributes, choosing the ordinary or speed dialog by
		// getNumSpeed.
		JMenuItem editName = new JMenuItem("Изменить название");
		editName.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.info("editingPOI=" + editingPOI);
				if (editingPOI == null) {
					return;
				}

				if (editingPOI.getNumSpeed() == -1) {
					RouteFinderPOIParamDialog dialog = new RouteFinderPOIParamDialog(map, editingPOI.getName(), editingPOI.getDescription(), editingPOI.getStatusZID(), editingPOI.getStatusTCID(), editingPOI.getStatusExitZID(), editingPOI.getStatusExitTCID(), editingPOI.getNumDoc(), editingPOI.getTimeBin(), editingPOI.getStart(), editingPOI.getEnd(), editingPOI.getRouteID(), editingPOI instanceof RouteFinderPolygonPOI);
					dialog.setVisible(true);
					String name = dialog.getName();
					String description = dialog.getDescription();
					String statusZID = dialog.getStatusZID();
					String statusTCID = dialog.getStatusTCID();
					String statusExitZID = dialog.getStatusExitZID();
					String statusExitTCID = dialog.getStatusExitTCID();
					String numDoc = dialog.getNumDoc();
					String timeBin = dialog.getTimeOfBin();
					boolean start = dialog.getStart();
					String sta = start ? "Y" : "N";
					boolean end = dialog.getEnd();
					String en = end ? "Y" : "N";
					if (name != null && description != null) {
						editingPOI.setName(name);
						editingPOI.setDescription(description);
						editingPOI.setStatusZID(statusZID);
						editingPOI.setStatusTCID(statusTCID);
						editingPOI.setStatusExitZID(statusExitZID);
						editingPOI.setStatusExitTCID(statusExitTCID);
						editingPOI.setNumDoc(numDoc);
						editingPOI.setTimeBin(timeBin);
						editingPOI.setStart(sta);
						editingPOI.setEnd(en);
						savePOI(editingPOI, false);
						// Only labels show the changed text, so a repaint is needed only when
						// labels are on.
						if (paintLabels) {
							map.repaint();
						}
					}
				}
				else {
					RouteFinderPOIParamSpeedDialog dialog = new RouteFinderPOIParamSpeedDialog(map, editingPOI.getName(), editingPOI.getDescription(), editingPOI.getNumSpeed(), editingPOI.getRouteID(), editingPOI instanceof RouteFinderPolygonPOI);
					dialog.setVisible(true);
					String name = dialog.getName();
					String description = dialog.getDescription();
					long numSpeed = dialog.getNumSpeed();
					if (name != null && description != null) {
						editingPOI.setName(name);
						editingPOI.setDescription(description);
						editingPOI.setNumSpeed(numSpeed);
						savePOI(editingPOI, true);
						if (paintLabels) {
							map.repaint();
						}
					}
				}
			}
		});
		// Starts position editing for the selected POI; a polygon is also published to the model
		// under EDIT_POLYGON_POI.
		JMenuItem edit = new JMenuItem("Изменить позицию");
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.info("editingPOI=" + editingPOI);
				if (editingPOI == null) {
					return;
				}
				if (editingPOI instanceof RouteFinderPolygonPOI) {
					model.setParam(RouteFinderModel.Param.EDIT_POLYGON_POI, editingPOI);
				}
				poiPositionEditing = true;
				map.repaint();
			}
		});
		// Asks for confirmation, then marks the POI deleted, saves it and deselects it; doPaint
		// skips it from then on.
		JMenuItem delete = new JMenuItem("Удалить");
		delete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (editingPOI == null) {
					return;
				}
				int result = JOptionPane.showConfirmDialog(map, "Удалить " + (editingPOI instanceof RouteFinderSinglePointPOI ? "точку?" : "гео зону?"), "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION) {
					editingPOI.delete();
					if(editingPOI.getNumSpeed() == -1) {
						savePOI(editingPOI, false);
					}
					else {
						savePOI(editingPOI, true);
					}
					editingPOI = null;
					map.repaint();
				}
			}
		});

		popup.add(editName);
		popup.add(edit);
		popup.add(delete);

		return popup;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (editingPOI != null && editingPOI instanceof RouteFinderSinglePointPOI) {
			editingPOI = null;
			poiPositionEditing = false;
			log.info("cancel editing point if zoom! poiPositionEditing = " + poiPositionEditing);
		}
	}

	/**
	 * Each save runs on a new thread so the calling thread doesn't wait; polygons pick the speed
	 * or ordinary save from getNumSpeed.
	 */
	private void savePOI(final RouteFinderAbstractPOI poi, final boolean flagSpeed) {
		if (poi instanceof RouteFinderSinglePointPOI) {
			Thread t = new Thread() {
				@Override
				public void run() {
					RouteFinderSinglePointPOIHelper.savePOI((RouteFinderSinglePointPOI) poi);
				}
			};
			t.start();
		}
		else if (poi instanceof RouteFinderPolygonPOI) {
			Thread t = new Thread() {
				@Override
				public void run() {
					if(poi.getNumSpeed() == -1) {
						RouteFinderPolygonPOIHelper.savePOI((RouteFinderPolygonPOI) poi, false);
					}
					else {
						RouteFinderPolygonPOIHelper.savePOI((RouteFinderPolygonPOI) poi, true);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * A non-null POI becomes the selection without changing position editing; null clears only a
	 * selected point, which also re-enables panning and repaints.
	 */
	private void setPOIForEditing(RouteFinderAbstractPOI poi) {
		if (poi != null) {
			editingPOI = poi;
			log.info("point editing = " + editingPOI);
		}
		else if (editingPOI != null && editingPOI instanceof RouteFinderSinglePointPOI) {
			poiPositionEditing = false;
			log.info("cancel editing point! poiPositionEditing = " + poiPositionEditing);
			map.setPanEnabled(true);
			editingPOI = null;
			map.repaint();
		}
	}

}
