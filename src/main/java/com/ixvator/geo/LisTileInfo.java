package com.ixvator.geo;

import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

/**
 * Tile factory that downloads images from a local GeoServer
 */

public class LisTileInfo extends TileFactoryInfo implements AurumTileInfo{
	private static final int max = 22;
	private static final int guaranteedZoom = 1;

	// Сдесь настройки для geoserver
	public LisTileInfo() {

	super(1, 20, max, 256, true, true, "http://localhost:8080/geoserver/gwc/service/kml/rivne:rivne_groupe/x", "x", "y",
				"z");

	}

	/*
	 * THis class is about simple maths. It receives tile coordinates and
	 * pointing system (x,y - here top left corner is pointed at when y=0) and
	 * returns a boundary box specified in angular coordinates. Here tile2lon
	 * and tile2lat calculate longtitude and lattitude/
	 */

	class BoundingBox {
		double ymin, ymax, xmin, xmax;
	}

	/**
	 * Latitude falls as y grows, so ymin holds the tile's northern edge and ymax its southern
	 * edge.
	 */
	BoundingBox tile2boundingBox(int x, int y, int zoom) {
		BoundingBox bb = new BoundingBox();
		bb.ymin = tile2lat(y, zoom);
		bb.ymax = tile2lat(y + 1, zoom);
		bb.xmin = tile2lon(x, zoom);
		bb.xmax = tile2lon(x + 1, zoom);
		return (bb);
	}

	static double tile2lon(int x, int z) {
		// Standard tile-to-longitude mapping. For example, x=1 at z=1 gives 0 degrees.
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	static double tile2lat(int y, int z) {
		// Inverse Web Mercator for the tile's top edge. y=0 gives about 85.05 degrees, the
		// projection's limit.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * Interface method implementation
	 * 
	 * @param x
	 *            Tile x coordinate
	 * @param y
	 *            Tile y coordinate
	 * @param zoom
	 *            Tile zoom
	 */
	@Override

	public String getTileUrl(int x, int y, int zoom) {
		// Converts the view's inverted zoom to the tile zoom, then asks GeoServer for that tile's
		// area by WMS bounding box.
		zoom = max - zoom;

		BoundingBox bb = tile2boundingBox(x, y, zoom);

		// Converts degrees to spherical Mercator metres for EPSG:900913. 20037508.34 is half the
		// world's width, so 180 degrees maps to it.
		double xmin = 20037508.34*bb.xmin /  180.0;
		double ymin = Math.log (Math.tan((90.0 + bb.ymin) * Math.PI / 360.0)) / (Math.PI / 180.0);
		ymin = 20037508.34 * ymin / 180.0;
		double xmax = 20037508.34*bb.xmax /  180.0;
		double ymax = Math.log (Math.tan((90.0 + bb.ymax) * Math.PI / 360.0)) / (Math.PI / 180.0);
		ymax = 20037508.34 * ymax / 180.0;
		
			
	// BBOX order is minx, miny, maxx, maxy, hence ymax (south) comes before ymin (north).
	String url =
	"http://localhost:8080/geoserver/gwc/service/wms?LAYERS=rivne%3Arivne_groupe&FORMAT=image%2Fpng&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&SRS=EPSG%3A900913&BBOX="
		+ xmin + "," + ymax + "," + xmax + "," + ymin + "&WIDTH=256&HEIGHT=256";
	
		

		System.out.println("url = " + url);
		
		
		return url;
	}

	@Override
	public int getGuaranteedMinZoom() {
		return guaranteedZoom;
	}

	@Override
	public int getMaxZoom() {
		return max;
	}

	@Override
	public String getCacheFolderName() {
		return "Lis";
	}
}
