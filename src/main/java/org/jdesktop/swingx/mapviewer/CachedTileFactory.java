package org.jdesktop.swingx.mapviewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tile factory that loads the tiles of one layer over HTTP and keeps them on disk (FSTileCache:
 * cacheFolder/zoom/x_y), so a tile once loaded is read from disk afterwards.
 */
public class CachedTileFactory extends AbstractTileFactory {

	private final FSTileCache diskCache;

	/** Tiles being downloaded, by URL, so that the downloaded bytes can be stored under their x, y and zoom. */
	private final Map<String, Tile> loading = new ConcurrentHashMap<String, Tile>();

	public CachedTileFactory(TileFactoryInfo info, File cacheFolder) {
		super(info);
		diskCache = new FSTileCache(cacheFolder);
		setTileCache(new TileCache() {
			@Override
			public void put(URI uri, byte[] bimg, BufferedImage img) {
				super.put(uri, bimg, img);
				Tile tile = loading.remove(uri.toString());
				if (tile != null)
					diskCache.put(uri, tile.getX(), tile.getY(), tile.getZoom(), bimg);
			}
		});
	}

	/**
	 * Takes the tile from the disk cache when it is there, else downloads it.
	 */
	@Override
	protected synchronized void startLoading(Tile tile) {
		BufferedImage image = diskCache.get(null, tile.getX(), tile.getY(), tile.getZoom());
		if (image != null) {
			tile.image = new SoftReference<BufferedImage>(image);
			tile.setLoaded(true);
			return;
		}
		loading.put(tile.getURL(), tile);
		super.startLoading(tile);
	}
}
