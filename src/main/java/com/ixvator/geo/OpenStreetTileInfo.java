/*
 * Describes the OpenStreetMap tile server to the map viewer: 256-pixel tiles, viewer zoom levels 1
 * to 16 of an 18-level map, and PNG tile URLs.
 */
package com.ixvator.geo;

import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

/**
 * Tile Factory Info using the OpenStreetMap tile server
 *
 */
public class OpenStreetTileInfo extends TileFactoryInfo implements AurumTileInfo {
    private final static int max = 18;
    private final static int guaranteedZoom = 3;
    public OpenStreetTileInfo()
    {
        super(1, 16, max, 256, true, true, // tile size is 256 and x/y orientation is normal
               "http://tile.openstreetmap.org",
                "x",
                "y",
                "z");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTileUrl(int x, int y, int zoom)
    {
        // The viewer's zoom counts the other way from the server's, so it is flipped: viewer zoom
        // 1 asks for server zoom 17.
        zoom = max - zoom;
        return this.baseURL + "/" + zoom + "/" + x + "/" + y + ".png";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGuaranteedMinZoom()
    {
        return guaranteedZoom;
    }
    public int getMaxZoom()
    {
        return max;
    }
	@Override
	public String getCacheFolderName() {
		return "OSM";
	}
}
