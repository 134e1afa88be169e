/*
 * Geographic helpers for map views: mapping tile indices to latitude/longitude bounds, choosing a
 * zoom level that covers a box, measuring path length and enclosed area on a sphere, and
 * projecting GeoPositions into screen polygons. Each moveMapToFitPoints* variant builds the
 * latitude/longitude bounding box of its points, reads viewport size, maximum zoom and guaranteed
 * zoom from its own model, then calls moveMapToFit. That method picks the zoom through
 * getZoomFactorToCover and the box centre, and passes both to a MoveMapParamListener that calls
 * the model's setMapLocation. Larger zoom numbers here mean a wider view.
 */
package com.ixvator.admp.util;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.data.VisicomTile;
import com.ixvator.admp.routefinder.RouteFinderModel;
import com.ixvator.admp.routeforecast.RouteForecastModel;
import com.ixvator.admp.routetask.RouteTaskModel;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class GeoLib {

    private static final Log log = LogFactory.getLog(GeoLib.class);
    /**
     * The polygon builders return null for lists of this many points or fewer, so at least three
     * points are needed.
     */
    private static final int triangleSize = 2;

    /**
     * Returns a zoom where a larger number shows a larger area; guaranteedZoomLevel acts as a
     * lower bound and the result is never below 1.
     */
    public static int getZoomFactorToCover(
            double viewportWidth, double viewportHeight,
            double boundingBoxLatitudeLength, double boundingBoxLongtitudeLength,
            int maxZoom, int guaranteedZoomLevel) {
        // A box under 0.001 degrees on both axes, such as a single point, skips the calculation
        // and uses guaranteedZoomLevel directly.
        if ((boundingBoxLatitudeLength < 0.001) && (boundingBoxLongtitudeLength < 0.001)) {
            return guaranteedZoomLevel;
        } else {

            double tile = 256d;
            // Only a viewport of zero width and zero height hits this branch; if just one side is
            // zero, the Math.max below treats it as one tile.
            if ((0 == viewportHeight) && (0 == viewportWidth)) {
                log.error("Viewport size is not defined!");
                return maxZoom;
            } else {
                //get number of tiles in lat viewport
                double tilesVertically = Math.max(1d, viewportHeight / tile);
                double tilesHorizontally = Math.max(1d, viewportWidth / tile);

                // Degrees of the box that each 256-pixel tile must cover on each axis.
                double tileLatitudeDimension = boundingBoxLatitudeLength / tilesVertically;
                double tileLongtitudeDimension = boundingBoxLongtitudeLength / tilesHorizontally;

                //get (double) base 2 log
                double zla = Math.log((double) 180 / tileLatitudeDimension) / Math.log(2d);
                // Number of halvings of 180 degrees needed to reach one tile's span; a zero span
                // on one axis makes this infinite, and the Math.max below then picks the other
                // axis.
                double zlo = Math.log((double) 180 / tileLongtitudeDimension) / Math.log(2d);

                double zoomLatitude = (double) maxZoom - Math.round(zla);
                // Latitude rounds but longitude rounds up. Example: viewport 512x256, box 1.0 by
                // 2.0 degrees, maxZoom 17 gives one tile vertically and two horizontally, both 1.0
                // degree each; log2(180)≈7.49 yields 17-7=10 and 17-8=9.
                double zoomLongtitude = (double) maxZoom - Math.ceil(zlo);

                // The larger of the two zoom values wins, so both axes fit (10 in the example
                // above).
                int result = (int) Math.max(zoomLatitude, zoomLongtitude);
                if (result < 1) {
                    result = 1;
                }
                result = Math.max(result, guaranteedZoomLevel);
                return result;
            }
        }
    }

    public static GeoPosition getDefaultCenterPosition() {
        return new GeoPosition(50, 30); //center of Ukraine
    }

    /**
     * Treats the world as a plain grid of 2^(maxZ-z) tiles per axis, 360 degrees wide and 180
     * high. Example: maxZ=17, z=16 gives 180 by 90 degree tiles, so x=1, y=0 spans latitude 90 to
     * 0 and longitude 0 to 180.
     */
    public static VisicomTile getVisicomTile(int x, int y, int z, int maxZ) {
        double longTileSize = 360d / Math.pow(2, maxZ - z);
        double latTileSize = 180d / Math.pow(2, maxZ - z);
        double lat1, lon1, lat2, lon2;
        // lat1 is the tile's north edge and lon1 its west edge; the second corner lies one tile
        // south and east.
        lat1 = (getLat(y, z, maxZ));
        lon1 = (getLon(x, z, maxZ));
        lat2 = (lat1 - latTileSize);
        lon2 = (lon1 + longTileSize);

        if (lat2 > 90d) {
            lat2 = lat1 - latTileSize;
        }
        // When the east edge would pass 180 degrees, the second longitude is taken one tile west
        // of lon1 instead.
        if (lon2 > 180d) {
            lon2 = lon1 - longTileSize;
        }
        return new VisicomTile(lat1, lon1, lat2, lon2);
    }

    /**
     * Row 0 starts at latitude 90, and each row moves 180/2^(maxZ-z) degrees south.
     */
    public static double getLat(int y, int z, int maxZ) {
        return 90 - ((180 * (double) y) / Math.pow(2, maxZ - z));
    }

    /**
     * Column 0 starts at longitude -180, and each column moves 360/2^(maxZ-z) degrees east.
     */
    public static double getLon(int x, int z, int maxZ) {
        return (360 * (double) x) / Math.pow(2, maxZ - z) - 180d;
    }

    // *******************************************************************************
    public static Rectangle2D getMapBounds(JXMapViewer map) {
        //-- Get view port (holder)
        Rectangle viewportBounds = map.getViewportBounds();
        //-- Get zoom
        int zoom = map.getZoom();
        //-- Get map size
        Dimension sizeInTiles = map.getTileFactory().getMapSize(zoom);
        //-- Get tile size
        int tileSize = map.getTileFactory().getTileSize(zoom);
        //-- Get actual map size
        Dimension sizeInPixels
                = new Dimension(sizeInTiles.width * tileSize, sizeInTiles.height * tileSize);
        // Shifts the viewport x by whole world widths into the range 0..world width. For a
        // 1024-pixel-wide world, x=-100 becomes 924 and x=1100 becomes 76.
        double vpx = viewportBounds.getX();
        //-- Handle "going-round-the-world".
        while (vpx < 0) {
            vpx += sizeInPixels.getWidth();
        }
        while (vpx > sizeInPixels.getWidth()) {
            vpx -= sizeInPixels.getWidth();
        }
        Rectangle2D vp2 = new Rectangle2D.Double(
                vpx,
                viewportBounds.getY(),
                viewportBounds.getWidth(),
                viewportBounds.getHeight());
        //-- Handle possible "round-the-world" rectangle
        Rectangle2D vp1 = new Rectangle2D.Double(
                //-- Translate to west
                vpx - sizeInPixels.getWidth(),
                viewportBounds.getY(),
                viewportBounds.getWidth(),
                viewportBounds.getHeight());
        return vp2;
    }


    //        integrating triangles step by step
    public static double getArea(List<GeoPosition> data) {
        double minLon, minLat;
        minLon = 180;
        minLat = 180;
        // minLat starts at 180, above any valid latitude, so the first point always replaces it.
        for (GeoPosition p : data) {
            minLon = Math.min(minLon, p.getLongitude());
            minLat = Math.min(minLat, p.getLatitude());
        }

        List<GeoPosition> h = new ArrayList<GeoPosition>(data.size());
        double totalS = 0;
        for (int i = 0; i < data.size(); i++) {
            GeoPosition A, B;
            if (i == 0) {
                A = data.get(data.size() - 1);
            } else {
                A = data.get(i - 1);
            }
            B = data.get(i);
            double latA = A.getLatitude();
            double lonA = A.getLongitude();
            double latB = B.getLatitude();
            double lonB = B.getLongitude();
            // a and b are east-west widths of the edge's longitude span, measured along minLat and
            // along the lower endpoint's latitude.
            double a = Math.abs(distance2meters(minLat,
                    lonA,
                    minLat,
                    lonB)); //south
            double b = Math.abs(distance2meters(Math.min(latA, latB),
                    lonA,
                    Math.min(latA, latB),
                    lonB)); //south
            // h_local is the north-south distance from minLat up to the lower endpoint, and c is
            // the height between the two endpoints.
            double h_local = Math.abs(distance2meters(minLat,
                    minLon,
                    Math.min(latA, latB),
                    minLon)); //west
            double c = Math.abs(distance2meters(Math.max(latA, latB),
                    minLon,
                    Math.min(latA, latB),
                    minLon)); //west
            double s = 0.5 * (a + b) * h_local + 0.5 * b * c;
            // A non-finite strip is only logged; it still goes into the sum below.
            if (Double.isNaN(s) || s == Double.NEGATIVE_INFINITY || s == Double.POSITIVE_INFINITY) {
                log.info("NAN");
                log.info("data=" + data);
                log.info("A=" + A);
                log.info("B=" + B);
                log.info("minLat=" + minLat);
                log.info("minLon=" + minLon);
            }

            // Edges running east add and edges running west subtract; a purely north-south edge
            // has signum 0 and adds nothing. The division by 10^6 turns square metres into square
            // kilometres.
            double signumS = Math.signum(lonB - lonA);
            totalS += signumS * s / 1000000;

        }
        return Math.abs(totalS);
    }

    /**
     * Sums the great-circle lengths of consecutive segments in metres without closing the path;
     * lists with fewer than two points give 0. Each segment's endpoints are logged at info level.
     */
    public static double getDistance(List<GeoPosition> data) {
        if (data.size() < 2) {
            return 0;
        }
        double minLon, minLat;
        minLon = 180;
        minLat = 180;
        for (GeoPosition p : data) {
            minLon = Math.min(minLon, p.getLongitude());
            minLat = Math.min(minLat, p.getLatitude());
        }

        double distance = 0;
        for (int i = 1; i < data.size(); i++) {
            GeoPosition A, B;
            A = data.get(i - 1);
            B = data.get(i);
            double latA = A.getLatitude();
            double lonA = A.getLongitude();
            double latB = B.getLatitude();
            double lonB = B.getLongitude();
            distance += Math.abs(distance2meters(latA,
                    lonA,
                    latB,
                    lonB));
            log.info("latA=" + latA + " lonA=" + lonA + " latB=" + latB + " lonB=" + lonB);


        }
        return distance;
    }

    /**
     * 180/Math.PI approx = 57.295780181884766
     */
    public static double distance2meters(double lat_a, double lng_a, double lat_b, double lng_b) {
        // Dividing degrees by this value converts them to radians.
        double pk = 57.295780181884766;
        double a1 = lat_a / pk;
        double a2 = lng_a / pk;
        double b1 = lat_b / pk;
        double b2 = lng_b / pk;

        // t1+t2 expands cos(a1)cos(b1)cos(a2-b2), so sumT is the spherical law of cosines term,
        // the cosine of the central angle.
        double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
        double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
        double t3 = Math.sin(a1) * Math.sin(b1);
        double sumT = t1 + t2 + t3;
        // Rounding can push the cosine slightly past ±1, where acos returns NaN; overshoots under
        // 1e-6 are clamped, larger ones are not.
        if (sumT > 1 && sumT - 1 < 1e-6) {
            sumT = 1;
        }
        if (sumT < -1 && Math.abs(sumT + 1) < 1e-6) {
            sumT = -1;
        }
        double tt = Math.acos(sumT);
        // An exact ±1 for two different points means an angle of 0 or pi was returned, so the
        // inputs are logged.
        if ((sumT == 1 || sumT == -1)
                && (lat_a != lat_b || lng_a != lng_b)) {
            log.info("WARNING! sumT=" + sumT);
            log.info("lat_a=" + lat_a + " lng_a=" + lng_a);
            log.info("lat_b=" + lat_b + " lng_b=" + lng_b);
            log.info("t1=" + t1 + " "
                    + " t2=" + t2 + " "
                    + " t3=" + t3
                    + " sum=" + (t1 + t2 + t3));
            log.info("tt=" + tt);
        }
        // Central angle times a sphere radius in metres; one degree along a meridian gives about
        // 0.017453 × 6371210 ≈ 111199 m.
        return 6371210 * tt;
    }

    public static void moveMapToFitPoints(Collection<GeoPosition> points, final MModel model,
            boolean ifErrorMoveToDefaultPosition) {
        // Start values lie beyond any real coordinate, so the first point always sets all four
        // bounds.
        double minLatitude = 100;
        double maxLatitude = -100;
        double minLongtitude = 180;
        double maxLongtitude = -180;
        // For no points, the map moves to the default centre at zoom 12 only when the flag is set;
        // otherwise nothing happens.
        if (points == null || points.size() == 0) {
            if (ifErrorMoveToDefaultPosition) {
                model.setMapLocation(12, GeoLib.getDefaultCenterPosition());
            }
            return;
        }

        for (GeoPosition p : points) {
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongtitude = Math.min(minLongtitude, p.getLongitude());
            maxLongtitude = Math.max(maxLongtitude, p.getLongitude());
        }

        Rectangle2D mapViewport = model.getMapViewportBounds();
        Integer maxZoom = (Integer) model.getParam(MModel.Param.MAP_MAX_ZOOM);
        Integer guaranteedZoom = (Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
        // Without a known viewport or either zoom parameter, the map is left where it is.
        if (mapViewport == null || maxZoom == null || guaranteedZoom == null) {
            return;
        }
        MoveMapParamListener listener = new MoveMapParamListener() {

            @Override
            public void viewChanged(GeoPosition centerPosition, int zoom) {
                model.setMapLocation(zoom, centerPosition);
            }
        };

        moveMapToFit(listener, minLatitude, maxLatitude,
                minLongtitude, maxLongtitude,
                ifErrorMoveToDefaultPosition, mapViewport,
                maxZoom, guaranteedZoom);
    }

    /**
     * Same steps as moveMapToFitPoints, but it reads its parameters from and moves a
     * RouteFinderModel.
     */
    public static void moveMapToFitPointsRouteFinder(Collection<GeoPosition> points,
            final RouteFinderModel model,
            boolean ifErrorMoveToDefaultPosition) {
        double minLatitude = 100;
        double maxLatitude = -100;
        double minLongtitude = 180;
        double maxLongtitude = -180;
        if (points == null || points.size() == 0) {
            if (ifErrorMoveToDefaultPosition) {
                model.setMapLocation(12, GeoLib.getDefaultCenterPosition());
            }
            return;
        }

        for (GeoPosition p : points) {
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongtitude = Math.min(minLongtitude, p.getLongitude());
            maxLongtitude = Math.max(maxLongtitude, p.getLongitude());
        }

        Rectangle2D mapViewport = model.getMapViewportBounds();
        Integer maxZoom = (Integer) model.getParam(RouteFinderModel.Param.MAP_MAX_ZOOM);
        Integer guaranteedZoom = (Integer) model.getParam(RouteFinderModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
        if (mapViewport == null || maxZoom == null || guaranteedZoom == null) {
            return;
        }
        MoveMapParamListener listener = new MoveMapParamListener() {

            @Override
            public void viewChanged(GeoPosition centerPosition, int zoom) {
                model.setMapLocation(zoom, centerPosition);
            }
        };

        moveMapToFit(listener, minLatitude, maxLatitude,
                minLongtitude, maxLongtitude,
                ifErrorMoveToDefaultPosition, mapViewport,
                maxZoom, guaranteedZoom);
    }

    /**
     * Same steps as moveMapToFitPoints, but it reads its parameters from and moves a
     * RouteTaskModel.
     */
    public static void moveMapToFitPointsRouteTask(Collection<GeoPosition> points, 
            final RouteTaskModel model,
            boolean ifErrorMoveToDefaultPosition) {
        double minLatitude = 100;
        double maxLatitude = -100;
        double minLongtitude = 180;
        double maxLongtitude = -180;
        if (points == null || points.size() == 0) {
            if (ifErrorMoveToDefaultPosition) {
                model.setMapLocation(12, GeoLib.getDefaultCenterPosition());
            }
            return;
        }

        for (GeoPosition p : points) {
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongtitude = Math.min(minLongtitude, p.getLongitude());
            maxLongtitude = Math.max(maxLongtitude, p.getLongitude());
        }

        Rectangle2D mapViewport = model.getMapViewportBounds();
        Integer maxZoom = (Integer) model.getParam(RouteTaskModel.Param.MAP_MAX_ZOOM);
        Integer guaranteedZoom = (Integer) model.getParam(RouteTaskModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
        if (mapViewport == null || maxZoom == null || guaranteedZoom == null) {
            return;
        }
        MoveMapParamListener listener = new MoveMapParamListener() {

            @Override
            public void viewChanged(GeoPosition centerPosition, int zoom) {
                model.setMapLocation(zoom, centerPosition);
            }
        };

        moveMapToFit(listener, minLatitude, maxLatitude,
                minLongtitude, maxLongtitude,
                ifErrorMoveToDefaultPosition, mapViewport,
                maxZoom, guaranteedZoom);
    }
    
    /**
     * Receives the centre and zoom chosen by moveMapToFit; the wrappers above use it to forward
     * both to their model's setMapLocation.
     */
    public static interface MoveMapParamListener {

        void viewChanged(GeoPosition centerPosition, int zoom);
    }

    public static void moveMapToFit(final MoveMapParamListener listener,
            double minLatitude, double maxLatitude,
            double minLongtitude, double maxLongtitude,
            boolean ifErrorMoveToDefaultPosition,
            Rectangle2D mapViewport,
            int maxZoom, int guaranteedZoom) {
        int zoomFactor = getZoomFactorToCover(mapViewport.getWidth(), mapViewport.getHeight(),
                maxLatitude - minLatitude, maxLongtitude - minLongtitude,
                maxZoom, guaranteedZoom);
        // The centre is the box midpoint. For points (50, 30) and (50.5, 31) it is (50.25, 30.5).
        GeoPosition centerPosition = new GeoPosition(minLatitude + (maxLatitude - minLatitude) / 2,
                minLongtitude + (maxLongtitude - minLongtitude) / 2);
        // With the flag set, a centre of exactly (0, 0) is taken as missing data and replaced by
        // the default centre at zoom 12.
        if (ifErrorMoveToDefaultPosition && centerPosition.getLatitude() == 0 && centerPosition.getLongitude() == 0) {
            centerPosition = GeoLib.getDefaultCenterPosition();
            zoomFactor = 12;
        }
        listener.viewChanged(centerPosition, zoomFactor);
    }

    /**
     * Fits an explicit box instead of a point list and never falls back to the default position.
     * Both zoom parameters must be set in the model, since unboxing a null Integer throws
     * NullPointerException.
     */
    public static void moveMapToFitDest(double minLatitude, final double maxLatitude,
            double minLongtitude, double maxLongtitude, MModel mmodel) {
        final MModel model = mmodel;
        Rectangle2D mapViewport = model.getMapViewportBounds();
        int maxZoom = (Integer) model.getParam(MModel.Param.MAP_MAX_ZOOM);
        int guaranteedZoom = (Integer) model.getParam(MModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
        MoveMapParamListener listener = new MoveMapParamListener() {

            @Override
            public void viewChanged(GeoPosition centerPosition, int zoom) {
                model.setMapLocation(zoom, centerPosition);
            }
        };

        moveMapToFit(listener, minLatitude, maxLatitude,
                minLongtitude, maxLongtitude,
                false, mapViewport,
                maxZoom, guaranteedZoom);
    }

    //------------
    public static Polygon toPolygon(List<GeoPosition> points, final JXMapViewer map, final Rectangle2D mapBounds) {
        if (points == null || points.size() <= triangleSize) {
            return null;
        }

        int i = 0;
        int[] xpoints = new int[points.size()];
        int[] ypoints = new int[points.size()];
        for (GeoPosition p : points) {
            Point2D point = map.getTileFactory().geoToPixel(p, map.getZoom());
            xpoints[i] = (int) (point.getX() - mapBounds.getX());
            ypoints[i] = (int) (point.getY() - mapBounds.getY());
            i++;
        }
        Polygon polygon = new Polygon(xpoints, ypoints, points.size());
        return polygon;
    }

    /**
     * Like toPolygon, but it skips a point whose pixel position equals the one before it, so the
     * polygon may hold fewer vertices than the input.
     */
    public static Polygon toPolygon5(List<GeoPosition> points, final JXMapViewer map, final Rectangle2D mapBounds) {
        if (points == null || points.size() <= triangleSize) {
            return null;
        }

        int i = 0;
        int size = 0;
        int[] xpoints = new int[points.size()];
        int[] ypoints = new int[points.size()];
        int x = 0;
        int y = 0;
        int x1 = 0;
        int y1 = 0;
        for (GeoPosition p : points) {
            Point2D point = map.getTileFactory().geoToPixel(p, map.getZoom());
            // The previous position is remembered only when both of its coordinates are non-zero.
            if (x1 != 0 && y1 != 0) {
                x = x1;
                y = y1;
            }
            x1 = (int) (point.getX() - mapBounds.getX());
            y1 = (int) (point.getY() - mapBounds.getY());
            if (x != x1 || y != y1) {
                xpoints[i] = (int) (point.getX() - mapBounds.getX());
                ypoints[i] = (int) (point.getY() - mapBounds.getY());
                i++;
            }
           
            
        }
        // Only the first i array slots are filled, so i is passed as the vertex count.
        Polygon polygon = new Polygon(xpoints, ypoints, i);
        return polygon;
    }
    
    /**
     * Reduces the path to a triangle through the first, middle and last points; for seven points
     * these are indices 0, 3 and 6.
     */
    public static Polygon toPolygon10(List<GeoPosition> points, final JXMapViewer map, final Rectangle2D mapBounds) {
        if (points == null || points.size() <= triangleSize) {
            return null;
        }

        int i = 0;
        int[] xpoints = new int[3];
        int[] ypoints = new int[3];
        Point2D point = map.getTileFactory().geoToPixel(points.get(0), map.getZoom());
        xpoints[i] = (int) (point.getX() - mapBounds.getX());
        ypoints[i] = (int) (point.getY() - mapBounds.getY());
        point = map.getTileFactory().geoToPixel(points.get(points.size() / 2), map.getZoom());
        xpoints[1] = (int) (point.getX() - mapBounds.getX());
        ypoints[1] = (int) (point.getY() - mapBounds.getY());
        point = map.getTileFactory().geoToPixel(points.get(points.size() - 1), map.getZoom());
        xpoints[2] = (int) (point.getX() - mapBounds.getX());
        ypoints[2] = (int) (point.getY() - mapBounds.getY());        
        Polygon polygon = new Polygon(xpoints, ypoints, 3);
        return polygon;
    }
    
    
    //---------------------------------
    
    
  public static void moveMapToFitPointsRouteForecast(Collection<GeoPosition> points,
            final RouteForecastModel model,
            boolean ifErrorMoveToDefaultPosition) {
        // Same steps as moveMapToFitPoints, but it reads its parameters from and moves a
        // RouteForecastModel.
        double minLatitude = 100;
        double maxLatitude = -100;
        double minLongtitude = 180;
        double maxLongtitude = -180;
        if (points == null || points.size() == 0) {
            if (ifErrorMoveToDefaultPosition) {
                model.setMapLocation(12, GeoLib.getDefaultCenterPosition());
            }
            return;
        }

        for (GeoPosition p : points) {
            minLatitude = Math.min(minLatitude, p.getLatitude());
            maxLatitude = Math.max(maxLatitude, p.getLatitude());
            minLongtitude = Math.min(minLongtitude, p.getLongitude());
            maxLongtitude = Math.max(maxLongtitude, p.getLongitude());
        }

        Rectangle2D mapViewport = model.getMapViewportBounds();
        Integer maxZoom = (Integer) model.getParam(RouteForecastModel.Param.MAP_MAX_ZOOM);
        Integer guaranteedZoom = (Integer) model.getParam(RouteForecastModel.Param.MAP_GUARANTEED_ZOOM_LEVEL);
        if (mapViewport == null || maxZoom == null || guaranteedZoom == null) {
            return;
        }
        MoveMapParamListener listener = new MoveMapParamListener() {

            @Override
            public void viewChanged(GeoPosition centerPosition, int zoom) {
                model.setMapLocation(zoom, centerPosition);
            }
        };

        moveMapToFit(listener, minLatitude, maxLatitude,
                minLongtitude, maxLongtitude,
                ifErrorMoveToDefaultPosition, mapViewport,
                maxZoom, guaranteedZoom);
    }    
}
