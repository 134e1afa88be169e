package com.ixvator.geo;

import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

/**
 * Tile Factory Info using the Visicom tile server
 *
 */
public class VisicomTileInfo extends TileFactoryInfo implements AurumTileInfo {
    private final static int max = 18;
    private final static int guaranteedZoom = 3;
    public VisicomTileInfo()
    {
        super(1, 16, max, 256, true, true, // tile size is 256 and x/y orientation is normal
               "http://tms.visicom.ua/1.0.3/world_ru",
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
        // Converts the view's inverted zoom to the server zoom.
        zoom = max - zoom;
        // TMS counts rows from the bottom. With the -1 below, the row is 2^zoom - 1 - y, so y=0 at
        // zoom 2 becomes row 3.
        y=(1<<zoom)-y;// flip y coordinate
        String url = this.baseURL +"/"+zoom+"/"+x+"/"+ (y-1) +".png";
        return url;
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
		return "OpenStreetMaps";
	}
}
