/*
 * Paints points of interest on a JXMapViewer, single points as coloured dots and polygons as
 * translucent filled shapes, and lets the user select, move, rename and delete them with the mouse
 * and a popup menu. Model parameters reach it through paramsUpdated and switch painting, labels,
 * the POI set and creation or editing modes. init must run before any painting or mouse handling,
 * because it sets map, model and popupMenu; destroy removes the listeners again. Each paint
 * rebuilds poiRect, a sorted table of screen hit areas, and the mouse adapter searches that table
 * to find the POI under the cursor. Every save runs on a newly started thread through the helper
 * classes.
 */
package com.ixvator.admp.map;

import com.ixvator.admp.map.controller.PolygonPOIHelper;
import com.ixvator.admp.map.controller.SinglePointPOIHelper;
import com.ixvator.admp.map.data.AbstractPOI;
import com.ixvator.admp.map.data.PolygonPOI;
import com.ixvator.admp.map.data.SinglePointPOI;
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
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

public class POIPainter extends AbstractPainter<JXMapViewer> implements MView, MModelListener, PropertyChangeListener
{
	private static final Log log = LogFactory.getLog(POIPainter.class);
	/**
	 * Radius in pixels of a point dot, so the dot is 10 by 10, the same size as the hit rectangle
	 * stored for it.
	 */
	private static final int poiRadius = 5;
	private Set<AbstractPOI> pois = new HashSet<AbstractPOI>();
	/**
	 * Keys encode screen positions as x times 10000 plus y, so entries sort by x and then by y.
	 * Two shapes whose positions give the same key overwrite each other.
	 */
	private SortedMap<Long, SppRect> poiRect = new TreeMap<Long, SppRect>();
	private MModel model;
	private boolean enabled;
	private boolean paintLabels;
	/**
	 * The POI last chosen by a click; the popup menu actions act on it.
	 */
	private AbstractPOI editingPOI;
	/**
	 * True while editingPOI is being moved. For a point this allows dragging; for a polygon it
	 * stops doPaint from drawing it.
	 */
	private boolean poiPositionEditing;
	private JXMapViewer map;
	private SPPMouseAdapter mouseListener = new SPPMouseAdapter();
	private JPopupMenu popupMenu;

	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height)
	{
		// Returns before poiRect is cleared. mousePressed and mouseClicked also return early while
		// painting is off.
		if (!enabled) return;
		Rectangle viewportBounds = map.getViewportBounds();
		int zoom = map.getZoom();
		Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
		int tileSize = map.getTileFactory().getTileSize(zoom);
		// World size in pixels at this zoom is the tile count times the tile size.
		Dimension sizeInPixels = new Dimension(sizeInTiles.width * tileSize,
				sizeInTiles.height * tileSize);

		// Wraps the viewport x into the world width; for example, with width 1024 a viewport at
		// -100 becomes 924.
		double vpx = viewportBounds.getX();
		while (vpx < 0)
		{
			vpx = vpx + sizeInPixels.getWidth();
		}
		while (vpx > sizeInPixels.getWidth())
		{
			vpx = vpx - sizeInPixels.getWidth();
		}

		Rectangle2D vp2 = new Rectangle2D.Double(vpx, viewportBounds
				.getY(), viewportBounds.getWidth(), viewportBounds.getHeight());

		// Same viewport shifted one world width left, so points near the wrap seam are also drawn
		// on the repeated copy. For example, with vpx 924 and width 1024 this covers -100 to 200,
		// and a point at world x 50 is drawn at screen x 150.
		Rectangle2D vp3 = new Rectangle2D.Double(
				vpx - sizeInPixels.getWidth(), viewportBounds.getY(),
				viewportBounds.getWidth(), viewportBounds.getHeight());

		if (pois != null)
		{
			poiRect.clear();
			for (AbstractPOI p : pois)
			{
				if (p instanceof SinglePointPOI && !p.isDeleted())
				{
					paintSinglePointPOI(g, map, vp2, vp3, (SinglePointPOI) p);
				} else if (p instanceof PolygonPOI && !p.isDeleted()
						&& (!poiPositionEditing || editingPOI != p))
				{
					paintPolygonPOI(g, map, vp2, (PolygonPOI) p);
				}
			}
		}
	}

	private void paintSinglePointPOI(Graphics2D g, JXMapViewer map,
			Rectangle2D vp2, Rectangle2D vp3, SinglePointPOI poi)
	{
		// World pixel at the current zoom; subtracting the viewport origin gives component
		// coordinates.
		Point2D point = map.getTileFactory().geoToPixel(poi.getPoint(),
				map.getZoom());
		if (vp2.contains(point))
		{
			int x = (int) (point.getX() - vp2.getX());
			int y = (int) (point.getY() - vp2.getY());
			g.translate(x, y);
			renderSingplePointPOI(g, map, poi);
			// The +10 offsets keep keys ordered near the edges. For example, a dot at (200, 50)
			// gets key 210*10000+60 = 2100060 and a 10-pixel hit box centred on it.
			poiRect.put((x + 10) * 10000l + (y + 10), new SppRect(new Rectangle(x - 5, y - 5, 10, 10), poi));
			g.translate(-x, -y);
		}
		if (vp3.contains(point))
		{
			int x = (int) (point.getX() - vp3.getX());
			int y = (int) (point.getY() - vp3.getY());
			g.translate(x, y);
			renderSingplePointPOI(g, map, poi);
			poiRect.put((x + 10) * 10000l + (y + 10), new SppRect(new Rectangle(x - 5, y - 5, 10, 10), poi));
			g.translate(-x, -y);
		}
	}

	private void paintPolygonPOI(Graphics2D g, JXMapViewer map, Rectangle2D mapBounds,
			PolygonPOI poi)
	{
		// Outline stroke of 2 pixels, put back to 1 at the end so later painting is unaffected.
		g.setStroke(new BasicStroke(2));
		Polygon polygon = GeoLib.toPolygon(poi.getPoints(), map, mapBounds);
		// When GeoLib returns null the polygon is neither drawn nor registered for hit testing.
		if (polygon != null)
		{
			// Fill uses the POI colour at alpha 100 of 255; the outline is then drawn opaque.
			g.setColor(new Color(poi.getColor().getRed(), poi.getColor().getGreen(),
					poi.getColor().getBlue(), 100));
			g.fill(polygon);
			g.setColor(poi.getColor());
			g.draw(polygon);
			Rectangle2D shapeBounds = polygon.getBounds2D();
			// The key comes from the bottom-right corner of the bounds. For example, x 100, width
			// 50, y 20, height 30 gives 150*10000+50 = 1500050.
			poiRect.put((long)((shapeBounds.getX() + shapeBounds.getWidth()) *10000 + shapeBounds.getY() + shapeBounds.getHeight()), new SppRect(polygon, poi));
			if (paintLabels)
			{
				double x = shapeBounds.getCenterX();
				double y = shapeBounds.getCenterY();
				g.translate(x, y);
				VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName(), poi.getDescription());
				g.translate(-x, -y);
			}
		}
		g.setStroke(new BasicStroke(1));
	}

	/**
	 * Draws at the origin; the caller has already translated g to the point's screen position.
	 */
	private boolean renderSingplePointPOI(Graphics2D g, JXMapViewer map,
			SinglePointPOI poi)
	{
		g.setColor(poi.getColor());
		g.fillOval(-poiRadius, -poiRadius, 2 * poiRadius, 2 * poiRadius);
		if (paintLabels && poi != editingPOI)
		{
			g.translate(poiRadius, 0);
			VehicleLabelPainter.paintLabel(g, Color.BLACK, Color.black, poi.getName());
			g.translate(-poiRadius, 0);
		}
		// Adds four triangles above, below, left and right of the dot, each pointing inward, with
		// tips 6 and bases 12 pixels from the centre, as a move marker.
		if (poi == editingPOI && poiPositionEditing)
		{
			g.setColor(poi.getColor());
			int height = 6;
			int switching = poiRadius - 1;
			g.fillPolygon(new int[]
			{
			-switching, switching, 0
			}, new int[]
			{
			-2 * height, -2 * height, -height
			}, 3);
			g.fillPolygon(new int[]
			{
			-switching, switching, 0
			}, new int[]
			{
			2 * height, 2 * height, height
			}, 3);
			g.fillPolygon(new int[]
			{
			-2 * height, -2 * height, -height
			}, new int[]
			{
			switching, -switching, 0
			}, 3);
			g.fillPolygon(new int[]
			{
			2 * height, 2 * height, height
			}, new int[]
			{
			switching, -switching, 0
			}, 3);
		}
		return true;
	}

	@Override
	public void paramsUpdated(Map<MModel.Param, Object> params, MModel.Param... updatedParams)
	{
		for (MModel.Param param : updatedParams)
		{
			if (param == MModel.Param.POI_PAINTING)
			{
				Boolean enabled = (Boolean) params.get(MModel.Param.POI_PAINTING);
				// A missing value counts as false. Repainting happens only when the unboxed value
				// actually changes.
				if (enabled == null) enabled = new Boolean(false);
				if (this.enabled != enabled)
				{
					this.enabled = enabled;
					map.repaint();
				}
			} else if (param == MModel.Param.POI_LABEL_PAINTING)
			{
				Boolean paintLabels = (Boolean) params.get(MModel.Param.POI_LABEL_PAINTING);
				if (paintLabels == null) paintLabels = new Boolean(false);
				if (this.paintLabels != paintLabels)
				{
					this.paintLabels = paintLabels;
					map.repaint();
				}
			} else if (param == MModel.Param.POIS)
			{
				// Keeps the model's own set object, so POIs added here also go into it.
				pois = (Set<AbstractPOI>) params.get(MModel.Param.POIS);
				log.info("pois=" + pois);
				map.repaint();
			} else if (param == MModel.Param.NEW_SINGLE_POINT_POI && enabled)
			{
				Point clickedPoint = (Point) params.get(MModel.Param.NEW_SINGLE_POINT_POI);
				log.info("clickedPoint=" + clickedPoint);
				newSinglePointPOI(clickedPoint, new Color(0, 0, 255));
			} else if (param == MModel.Param.NEW_POLYGON_POI && enabled)
			{
				newPolygonPOI(new Color(0, 0, 255));
			} else if (param == MModel.Param.EDIT_POLYGON_POI)
			{
				// A null value ends polygon editing. The polygon is saved and released only if it
				// has at least three points; otherwise editingPOI stays set and poiPositionEditing
				// stays true.
				PolygonPOI polygonPOI = (PolygonPOI) model.getParam(MModel.Param.EDIT_POLYGON_POI);
				if (polygonPOI == null && editingPOI != null
						&& editingPOI instanceof PolygonPOI && ((PolygonPOI) editingPOI).getPoints().size() > 2)
				{
					savePOI(editingPOI);
					this.editingPOI = null;
				}
				this.poiPositionEditing = editingPOI != null;
				map.repaint();
			}
		}
	}

	@Override
	public void destroy(JXMapViewer map, MModel model)
	{
		// Unregisters through the parameters, because the fields are cleared here.
		this.map = null;
		model.removeMModelListener(this);
		this.model = null;
		map.removeMouseListener(mouseListener);
		map.removeMouseMotionListener(mouseListener);
		map.removePropertyChangeListener("zoom", this);
		popupMenu = null;
	}

	/**
	 * Registers mouse, zoom and model listeners, then copies the painting flags and the POI set
	 * from the model, treating missing flags as false.
	 */
	@Override
	public void init(JXMapViewer map, MModel model)
	{
		this.map = map;
		map.addMouseListener(mouseListener);
		map.addMouseMotionListener(mouseListener);
		map.addPropertyChangeListener("zoom", this);
		model.addMModelListener(this);
		this.model = model;
		Boolean enabled = (Boolean) model.getParam(MModel.Param.POI_PAINTING);
		this.enabled = enabled != null ? enabled : false;
		Boolean paintLabels = (Boolean) model.getParam(MModel.Param.POI_LABEL_PAINTING);
		this.pois = (Set<AbstractPOI>) model.getParam(MModel.Param.POIS);
		this.paintLabels = paintLabels != null ? paintLabels : false;
		this.popupMenu = initPopup();
	}
	
	/**
	 * Builds a single-point POI with id 0, falling back to blue when no colour is given. It adds
	 * the POI to the shared set, saves it on a background thread and repaints.
	 */
	protected void RGBField(Color newColor, GeoPosition position, String name, String description){
		if (newColor != null) newPOI = new SinglePointPOI(0l, name, description, position, newColor);
		else newPOI = new SinglePointPOI(0l, name, description, position, new Color(0, 0, 255));
		pois.add(newPOI);
		savePOI(newPOI);
		map.repaint();
	}
	
	protected void setUpdatedRGBPoint(Color newColor){
		colorPoint = newColor;
	}
	
	private Color colorPoint = Color.blue;
	SinglePointPOI newPOI;

	private void newSinglePointPOI(Point point, Color color)
	{
		// The model supplies a component pixel, so it is converted to a position before the dialog
		// opens.
		final GeoPosition pointPosition = pixelToGeo(point);
		final POIParamDialog dialog = new POIParamDialog(map, false);
		dialog.setVisible(true);
		final String name = dialog.getName();
		final String description = dialog.getDescription();
		// A null name or description ends creation with no POI added.
		if (name == null || description == null) return;
		// The colour chooser is started later on the event thread with the captured position and
		// texts.
		SwingUtilities.invokeLater(new Runnable()
		{
			
			@Override
			public void run()
			{
				ColorChooser.createAndShowGUI(POIPainter.this, dialog, pointPosition, name, description);
			}
		});
	}

	private void newPolygonPOI(Color color)
	{
		POIParamDialog dialog = new POIParamDialog(map, true);
		dialog.setVisible(true);
		String name = dialog.getName();
		String description = dialog.getDescription();
		if (name == null || description == null) return;
		// Starts with an empty list of positions and the given colour.
		PolygonPOI newPOI = new PolygonPOI(0l, name, description, new LinkedList<GeoPosition>(), color);
		pois.add(newPOI);
		// Set before the parameter, so paramsUpdated finds it already selected when it handles
		// EDIT_POLYGON_POI.
		this.editingPOI = newPOI;
		model.setParam(MModel.Param.EDIT_POLYGON_POI, newPOI);
	}

	/**
	 * Offsets the click from the component centre and adds that to the map centre's world pixel.
	 * For example, centre (5000, 3000), an 800 by 600 component and a click at (500, 100) give
	 * world (5100, 2800).
	 */
	private GeoPosition pixelToGeo(Point point)
	{
		Point2D centerLocation = map.getTileFactory().geoToPixel(
				map.getCenterPosition(), map.getZoom());

		Point pointMapBitmapLocationPoint = new Point(
				(int) (centerLocation.getX() + (point.getX() - map.getBounds().width / 2)),
				(int) (centerLocation.getY() + (point.getY() - map.getBounds().height / 2)));
		return map.getTileFactory().pixelToGeo(
				pointMapBitmapLocationPoint, map.getZoom());
	}

	/**
	 * Holds one hit area per painted shape. shape is set only for polygons; for points it stays
	 * null, and PointInPolygon returns false for null.
	 */
	private static class SppRect{
		public SppRect(Rectangle bounds, SinglePointPOI poi)
		{
			super();
			this.bounds = bounds;
			this.poi = poi;
		}
		
		public SppRect(Polygon polygon, PolygonPOI poi)
		{
			super();
			this.bounds = polygon.getBounds();
			this.poi = poi;
			this.shape = polygon;
		}

		Rectangle bounds;
		AbstractPOI poi;
		Polygon shape;
	}

	private class SPPMouseAdapter extends MouseAdapter
	{
		/**
		 * Set on press and used by drag and release; mapPanParam keeps the pan setting to restore
		 * afterwards.
		 */
		AbstractPOI clickedPOI = null;
		boolean mapPanParam;

		@Override
		public void mousePressed(MouseEvent e)
		{
			if (!enabled) return;
			// A press while the popup is open is ignored, so choosing a menu item leaves
			// clickedPOI unchanged.
			if (POIPainter.this.popupMenu.isVisible())
			{
				return;
			}
			clickedPOI = getClickedPOI(e);
			if (clickedPOI != null && clickedPOI instanceof SinglePointPOI
					&& poiPositionEditing)
			{
				// While a point is moved, map panning is switched off so the drag moves the POI
				// rather than the map; mouseReleased restores it.
				this.mapPanParam = map.isPanEnabled();
				POIPainter.this.map.setPanEnabled(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (!enabled) return;
			AbstractPOI clickedPOI = getClickedPOI(e);
			if (clickedPOI != null)
			{
				// A right click also opens the popup. With either button the POI becomes
				// editingPOI and the event is consumed.
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					POIPainter.this.popupMenu.show(map, e.getPoint().x, e
							.getPoint().y);
				}
				POIPainter.this.setPOIForEditing(clickedPOI);
				map.repaint();
				e.consume();
			} else
			{
				// A click on empty space clears only a single-point selection.
				POIPainter.this.setPOIForEditing(null);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Restores panning and saves the moved point after the drag ends.
			if (clickedPOI != null && clickedPOI instanceof SinglePointPOI
					&& poiPositionEditing)
			{
				POIPainter.this.map.setPanEnabled(mapPanParam);
				savePOI(clickedPOI);
				clickedPOI = null;
			}
			// Cleared so the next drag's first repaint area starts at its own point.
			prevDragPoint = null;
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (clickedPOI != null && clickedPOI instanceof SinglePointPOI
					&& poiPositionEditing)
			{
				((SinglePointPOI) clickedPOI).setPoint(pixelToGeo(e.getPoint()));
				// Repaints only the area around the old and new positions instead of the whole
				// map.
				map.repaint(getUpdateRectangle(e.getPoint()));
			}
		}

		private Point prevDragPoint;

		/**
		 * Covers both points with a 20-pixel margin. For example, previous (100, 100) and current
		 * (110, 95) give x 80, y 75, width 50 and height 45.
		 */
		private Rectangle getUpdateRectangle(Point point)
		{
			if (prevDragPoint == null)
			{
				prevDragPoint = point;
			}
			int delta = 20;
			Rectangle r = new Rectangle(Math.min(point.x, prevDragPoint.x) - delta,
					Math.min(point.y, prevDragPoint.y) - delta, Math.abs(point.x
							- prevDragPoint.x)
							+ 2 * delta, Math.abs(point.y - prevDragPoint.y) + 2 * delta);
			prevDragPoint = point;
			return r;
		}

		// Classifies the edge against the given point; PointInPolygon counts a result of -1 as a crossing.
		public int edgeCrossing(int startX, int startY, int endX, int endY, Point middle)
		{
			// Moves the test point to the origin.
			int ax = startX - middle.x;
			int ay = startY - middle.y;
			int bx = endX - middle.x;
			int by = endY - middle.y;

			// Both ends lie on the same side of the point's horizontal line. The result is 0 if an
			// end is the point itself, and 1 otherwise, except that a horizontal edge on that line
			// gives 0 when its ends lie on opposite sides of x = 0.
			if ((ay ^ by) >= 0)
			{
				return (ax | ay) == 0 || (bx | by) == 0 ? 0
						: (ay | by) != 0 ? 1
								: 1 + ((ax ^ bx) >> 31);
			} else
			{
				// The ends straddle the line, so the sign of the cross product decides. For
				// example, point (0,0) and edge (5,-5) to (5,5) give cross 50 with ay < 0, hence
				// -1, a crossing to the right. A zero cross product gives 0.
				long cross = (long) ax * by - (long) ay * bx;
				return ((((int) (cross >> 32)) ^ ay) >> 31)
						-
						((((int) (-cross >> 32)) ^ ay) >> 31);
			}
		}

		/**
		 * Even-odd test: counts the edges, including the closing edge from the last point to the
		 * first, that return -1, and an odd count means inside. Edges returning 0 are not counted.
		 */
		private boolean PointInPolygon(Polygon data, Point point)
		{
			int side = 0;
			boolean inside = false;
			short number = 0;
			if (data != null)
			{
				for (int i = 0; i < data.npoints; i++)
				{
					if (i < data.npoints - 1)
					{
						side = edgeCrossing(data.xpoints[i], data.ypoints[i],
								data.xpoints[i + 1], data.ypoints[i + 1], point);
					} else
					{
						side = edgeCrossing(data.xpoints[i], data.ypoints[i],
								data.xpoints[0], data.ypoints[0], point);
					}
					if (side == -1)
					{
						number++;
					}
				}
			}
			if (number % 2 != 0)
			{
				inside = true;
			}
			return inside;

		}
		
		/**
		 * Scans keys from the click up to 15 pixels further on. For example, a click at (203, 52)
		 * scans 2030052 to 2180067, which contains a dot's key 2100060. Polygon entries are
		 * matched by their bounding box here.
		 */
		private AbstractPOI getClickedPOIPoint(MouseEvent e){
			long startIndex = (long) (e.getPoint().x * 10000 + e.getPoint().y);
			long maxIndex = (long)((e.getPoint().x + 15) * 10000 + e.getPoint().y + 15);
			SortedMap<Long, SppRect> tail = poiRect.tailMap(startIndex);
			for(Map.Entry<Long, SppRect> entry:tail.entrySet()){
				if (entry.getValue().bounds.contains(e.getPoint())){
					return entry.getValue().poi;
				}
				
				if(entry.getKey() > maxIndex){
					break;
				}
			}
			return null;
		}

		/**
		 * Polygons are tested first by their real outline, in key order, so a polygon wins over a
		 * point lying inside it.
		 */
		private AbstractPOI getClickedPOI(MouseEvent e)
		{
			SortedMap<Long, SppRect> tail = poiRect.tailMap(0l);
			for (Map.Entry<Long, SppRect> entry : tail.entrySet())
			{
				if (PointInPolygon(entry.getValue().shape, e.getPoint()))
				{
					return entry.getValue().poi;
				}
			}
			return getClickedPOIPoint(e);
		}
	}

	/**
	 * The menu acts on editingPOI and does nothing if none is selected.
	 */
	private JPopupMenu initPopup()
	{
		JPopupMenu popup = new JPopupMenu();
		JMenuItem editName = new JMenuItem("Изменить название");
		editName.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (editingPOI == null) return;
				POIParamDialog dialog = new POIParamDialog(map, editingPOI
						.getName(), editingPOI.getDescription(),
						editingPOI instanceof PolygonPOI);
				dialog.setVisible(true);
				String name = dialog.getName();
				String description = dialog.getDescription();
				if (name == null || description == null) return;
				editingPOI.setName(name);
				editingPOI.setDescription(description);
				savePOI(editingPOI);
				if (paintLabels)
				{
					map.repaint();
				}
			}
		});
		// For a polygon, editing is handed to the model through EDIT_POLYGON_POI; for a point, the
		// flag alone enables dragging.
		JMenuItem edit= new JMenuItem("Изменить позицию");

		edit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				log.info("editingPOI=" + editingPOI);
				if (editingPOI == null) return;
				if (editingPOI instanceof PolygonPOI)
				{
					model.setParam(MModel.Param.EDIT_POLYGON_POI, editingPOI);
				}
				poiPositionEditing = true;
				map.repaint();
			}
		});
		JMenuItem delete = new JMenuItem("Удалить");
		delete.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (editingPOI == null) return;
				int result = JOptionPane.showConfirmDialog(map, "Удалить "
						+ (editingPOI instanceof SinglePointPOI ? "точку?"
								: "гео зону?"), "Подтверждение",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION)
				{
					// The POI is only marked deleted, which doPaint skips, and it stays in the
					// set; saving records the deletion.
					editingPOI.delete();
					savePOI(editingPOI);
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
	public void propertyChange(PropertyChangeEvent evt)
	{
		// A zoom change ends single-point editing without repainting.
		if (editingPOI != null && editingPOI instanceof SinglePointPOI)
		{
			this.editingPOI = null;
			this.poiPositionEditing = false;
		}
	}

	/**
	 * Each save starts its own thread, so saves can overlap and finish in any order. Other POI
	 * types are not saved.
	 */
	private void savePOI(final AbstractPOI poi)
	{
		if (poi instanceof SinglePointPOI)
		{
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					SinglePointPOIHelper.savePOI((SinglePointPOI) poi);
				};
			};
			t.start();
		} else if (poi instanceof PolygonPOI)
		{
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					PolygonPOIHelper.savePOI((PolygonPOI) poi);
				};
			};
			t.start();
		}
	}

	/**
	 * Null releases only a single-point selection; a selected polygon stays, because its editing
	 * ends through EDIT_POLYGON_POI.
	 */
	private void setPOIForEditing(AbstractPOI poi)
	{
		if (poi != null)
		{
			editingPOI = poi;
		} else
		{
			if (editingPOI != null && editingPOI instanceof SinglePointPOI)
			{
				this.poiPositionEditing = false;
				this.editingPOI = null;
				map.repaint();
			}
		}
	}
}
