/*
 * Paints the first route of a directions response on a JXMapViewer as connected line segments and
 * highlights the step the model marks as selected. init registers it as an MModel listener and
 * keeps the map and model. A GDIRECTIONS_RESPONSE update flattens every step of the first route
 * into wrappers holding decoded points and levels, and a GSTEP_SELECTED update records the
 * selection. Both updates repaint. doPaint walks the wrappers in order, choosing normal or
 * selected stroke and color per step and skipping points hidden at the current zoom.
 */
package com.ixvator.admp.map.directions;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.MModelListener;
import com.ixvator.admp.map.MView;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPoint;
import com.ixvator.admp.map.directions.mapping.GRoute;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.map.directions.mapping.GStep;
import com.ixvator.admp.map.directions.mapping.PolylineDecoder;
import com.ixvator.admp.util.GeoLib;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.painter.AbstractPainter;

public class DirectionsResponseMapView extends AbstractPainter<JXMapViewer>
 implements MView, MModelListener {
	private static final Log log = LogFactory
			.getLog(DirectionsResponseMapView.class);

	private static final float thickness = 3.0f;
	private static final Color lineColor = Color.BLUE;
	
	private static final float selectedThickness = 4.0f;
	private static final Color selectedLineColor = Color.RED.darker();

	private GDirectionsResponse response;
	private JXMapViewer map;
	private MModel model;
	
	/**
	 * Compared by reference in doPaint and reset to null whenever a new response arrives.
	 */
	private GStep selectedStep;
	
	/**
	 * Steps of every leg of the first route, in leg order.
	 */
	private GStepWrapper[] steps;
	
	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map_, int width,
			int height) {

		// Nothing is drawn without a response whose status is OK.
		if (response == null || response.getStatus() != GStatus.OK)
			return;

		// figure out the upper left corner of the map
		Rectangle2D mapBounds = GeoLib.getMapBounds(map_);

		// draw the track
		// convert geo-coordinates to pixels
		GeoPosition prevPos = null;
		Point2D pt = null;
		Point2D prevPt = null;
		int xi, yi;
		int zoom = map_.getZoom();
		// A point is drawn only while zoom ≤ maxZoom − level, e.g. with maximum zoom 17 a level-3
		// point shows up to zoom 14 and is skipped from 15.
		int maxZoom = map_.getTileFactory().getInfo().getMaximumZoomLevel();
		Color lineColor = null;
		for (GStepWrapper step: steps) {
			// set stroke/color
			if (step.step == selectedStep) {
				g.setStroke(new BasicStroke(selectedThickness));
				lineColor = selectedLineColor;
			} else {
				g.setStroke(new BasicStroke(thickness));
				lineColor = DirectionsResponseMapView.lineColor;
			}
			
			for (GeoPositionWrapper pw : step.track) {
				// skip points whose level is hidden at the current zoom
				if (zoom > maxZoom - pw.level)
					continue;
				if (prevPos != null) {
					// convert geo-coordinate to world bitmap pixel
					prevPt = map_.getTileFactory().geoToPixel(prevPos, map_.getZoom());
					pt = map_.getTileFactory().geoToPixel(pw.point, map_.getZoom());
					
					// convert world bitmap pixel to
					// a pixel in the current viewport
					xi = (int) (prevPt.getX() - mapBounds.getX());
					// Endpoints go from world pixels to viewport pixels by subtracting the map
					// bounds origin and are truncated to int.
					yi = (int) (prevPt.getY() - mapBounds.getY());
					int x1 = xi;
					int y1 = yi;
					xi = (int) (pt.getX() - mapBounds.getX());
					yi = (int) (pt.getY() - mapBounds.getY());
					int x2 = xi;
					int y2 = yi;
					
					g.setColor(lineColor);
					// The 6-pixel dot is centred on each segment's start, so the last point of the
					// track gets none.
					g.drawLine(x1, y1, x2, y2);
					// make the line look a little fancier
					g.fillOval(x1 - 3, y1 - 3, 6, 6);
				}

				// prevPos changes only for points that pass the zoom filter and carries across
				// steps, so a step's first point joins the previous step's last drawn point in
				// this step's stroke.
				prevPos = pw.point;
			}
		}

	}
	
	/**
	 * Only the first route is used, and iterator().next() throws if an OK response has no routes.
	 * The repaint needs init to have set map.
	 */
	private void setDirectionsResponse(GDirectionsResponse response_) {
		response = response_;
		selectedStep = null;
		if (response != null && response.getStatus() == GStatus.OK) {
			GRoute route = response.getRoutes().iterator().next();
			List<GStepWrapper> slist = new LinkedList<DirectionsResponseMapView.GStepWrapper>();
			for (GLeg leg: route.getLegs()) {
				for (GStep step: leg.getSteps()) {
					slist.add(new GStepWrapper(step));
				}
			}
			steps = slist.toArray(new GStepWrapper[0]);
		}
		map.repaint();
	}

	/**
	 * Keeps the original step for the selection check plus its polyline decoded once, so painting
	 * does not decode again.
	 */
	private class GStepWrapper extends GStep {
		private GeoPositionWrapper[] track;
		private GStep step;
		
		public GStepWrapper(GStep step_) {
			super();
			step = step_;
			List<GPoint> points = PolylineDecoder.decodeLine(step_.getPolyline());
			track = new GeoPositionWrapper[points.size()];
			int index = 0;
			for (GPoint point: points) {
				track[index++] = 
						new GeoPositionWrapper(
								new GeoPosition(
										point.getLat(), 
										point.getLng()),
										point.getLevel());
			}
		}
	}
	private class GeoPositionWrapper {
		int level;
		GeoPosition point;
		
		public GeoPositionWrapper(GeoPosition point_, int level_) {
			super();
			level = level_;
			point = point_;
		}
	}
	
	@Override
	public void destroy(JXMapViewer map_, MModel model_) {
		model_.removeMModelListener(this);
		map = null;
		model = null;
	}

	@Override
	public void init(JXMapViewer map_, MModel model_) {
		model_.addMModelListener(this);
		map = map_;
		model = model_;
	}

	@Override
	public void paramsUpdated(Map<MModel.Param, Object> params,
			MModel.Param... updatedParams) {
		for (MModel.Param param: updatedParams) {
			if (param == MModel.Param.GDIRECTIONS_RESPONSE) {
				setDirectionsResponse((GDirectionsResponse) params.get(MModel.Param.GDIRECTIONS_RESPONSE));
			} else 
			if (param == MModel.Param.GSTEP_SELECTED) {
				// Highlighting needs the very GStep object held in the current response, since
				// doPaint compares by reference.
				selectedStep = (GStep) params.get(MModel.Param.GSTEP_SELECTED);
				if (response != null && selectedStep != null) {
					double minLatitude = 0;
					double maxLatitude = 0;
					double minLongtitude = 0;
					double maxLongtitude = 0;
					minLatitude = Math.min(
							selectedStep.getStartLocation().getLat(),
							selectedStep.getEndLocation().getLat());
					maxLatitude = Math.max(
							selectedStep.getStartLocation().getLat(),
							selectedStep.getEndLocation().getLat());

					minLongtitude = Math.min(
							selectedStep.getStartLocation().getLng(),
							selectedStep.getEndLocation().getLng());
					maxLongtitude = Math.max(
							selectedStep.getStartLocation().getLng(),
							selectedStep.getEndLocation().getLng());
				}
				map.repaint();
			}
		}
	}
}
