package org.jdesktop.swingx.mapviewer;

import java.awt.geom.Point2D;
import java.io.File;

import org.jdesktop.swingx.mapviewer.util.GeoUtil;

/**
 * Tile factory for the Google tile infos, whose base URL is only the map type ("roadmap",
 * "hybrid"): each tile is one map image the server renders around the tile's centre, at the Google
 * zoom whose world is as wide as this info's world at the tile's zoom. Tiles are kept on disk
 * like CachedTileFactory's.
 */
public class CachedTileFactoryGoogle extends CachedTileFactory {

	private static final String key = "YOUR_API_KEY";

	public CachedTileFactoryGoogle(final TileFactoryInfo info, File cacheFolder) {
		super(new TileFactoryInfo(info.getMinimumZoomLevel(), info.getMaximumZoomLevel(), info.getTotalMapZoom(),
				info.getTileSize(0), info.isXr2l(), info.isYt2b(), info.baseURL, "x", "y", "z") {
			@Override
			public String getTileUrl(int x, int y, int zoom) {
				int size = getTileSize(zoom);
				GeoPosition center = GeoUtil.getPosition(new Point2D.Double((x + 0.5) * size, (y + 0.5) * size), zoom, this);
				int googleZoom = getTotalMapZoom() - zoom + Integer.numberOfTrailingZeros(size / 256);
				return "https://maps.googleapis.com/maps/api/staticmap?center=" + center.getLatitude() + ","
						+ center.getLongitude() + "&zoom=" + googleZoom + "&size=" + size + "x" + size
						+ "&maptype=" + baseURL + "&key=" + key;
			}
		}, cacheFolder);
	}
}
