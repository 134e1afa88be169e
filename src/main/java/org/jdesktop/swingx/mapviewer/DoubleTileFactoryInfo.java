package org.jdesktop.swingx.mapviewer;

/**
 * Tile factory info of a map made of two layers: the background from getTileUrl (baseURL) and a
 * foreground drawn over it from getTileUrl2 (baseURL2). Used by DoubleCachedTileFactory.
 */
public class DoubleTileFactoryInfo extends TileFactoryInfo {

	private String baseURL2;

	public DoubleTileFactoryInfo(int minimumZoomLevel, int maximumZoomLevel, int totalMapZoom, int tileSize,
			boolean xr2l, boolean yt2b, String baseURL, String baseURL2, String xparam, String yparam, String zparam) {
		super(minimumZoomLevel, maximumZoomLevel, totalMapZoom, tileSize, xr2l, yt2b, baseURL, xparam, yparam, zparam);
		this.baseURL2 = baseURL2;
	}

	/**
	 * The URL of the foreground layer's tile, built like getTileUrl's from baseURL2.
	 */
	public String getTileUrl2(int x, int y, int zoom) {
		return baseURL2 + "&x=" + x + "&y=" + y + "&z=" + zoom;
	}
}
