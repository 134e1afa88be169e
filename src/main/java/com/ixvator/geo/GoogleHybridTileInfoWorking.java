/*
 * A tile source of 512-pixel tiles that reports max zoom 21, guaranteed minimum zoom 3 and cache
 * folder GHybrid. Its constructor passes "hybrid" and a null second URL to DoubleTileFactoryInfo,
 * and getTileUrl is inherited unchanged.
 */
package com.ixvator.geo;

import org.jdesktop.swingx.mapviewer.DoubleTileFactoryInfo;

public class GoogleHybridTileInfoWorking extends DoubleTileFactoryInfo implements AurumTileInfo{
	
		private static final String key = "YOUR_API_KEY";                                                                   
		private static final int max = 21;
		private static final int guaranteedZoom = 3;
	    /**
	     * Not final, so changing it before construction changes the tile size given to every later
	     * instance.
	     */
	    private static int size = 512;

		public GoogleHybridTileInfoWorking() {
			super(1, 19, 21, size, true, true, "hybrid", null, // the server will
																		// provide the
																		// image
					"x", "y", "z");

		}

		@Override
		public String getTileUrl2(int x, int y, int zoom) {

			return null;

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
			return "GHybrid";
		}

}
