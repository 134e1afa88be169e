/*
 * Builds two kinds of tile URL for a 256-pixel source with zoom 1 to 20, matching the two base
 * URLs passed to the parent. Both URL methods first turn the library zoom into server zoom, then
 * pick a host digit 0..3 from the x and y difference through the gg table. getTileUrl also appends
 * a suffix from galileo, while getTileUrl2 uses a fixed one. getCacheFolderName2 gives a second
 * folder name beside the interface's GSat.
 */
package com.ixvator.geo;

import org.jdesktop.swingx.mapviewer.DoubleTileFactoryInfo;

public class GoogleSatTileInfo extends DoubleTileFactoryInfo implements AurumTileInfo {
	private static final int GOOGLE_SAT_VERSION = 115;
	private static final int GOOGLE_MAP_TEXT_VERSION = 169000000;
	private static final int max = 20;
	private static final int guaranteedZoom = 5;

	public GoogleSatTileInfo() {
		super(1, max, max, 256, true, true, "http://khm0.google.com/kh/v=" + GOOGLE_SAT_VERSION,
				"http://mt0.google.com/vt/lyrs=h@" + GOOGLE_MAP_TEXT_VERSION + "&hl=ru",
				"x", "y", "z");

	}

	@Override
	public String getTileUrl(int x, int y, int zoom) {
		// Turns library zoom into server zoom: with max 20, zoom 0 becomes 20 and zoom 5 becomes
		// 15.
		zoom = max - zoom;
		byte j = 0;
		/*
		 * Пределаем под схему нумерации координат тайлов Google, где точка
		 * отсчёта вверх-лево, у нас вверх-право
		 */
		if (x % 2 == 1) {
			// Java's % keeps the sign, so the result is wrapped into 0..3; for example x=1, y=0
			// gives -3, then 1.
			int i = ((y - x - 2) % 4);
			if (i < 0) {
				i = i + 4;
			}
			j = gg[i]; // 0-3
		} else {

			int i = ((y - x) % 4);
			if (i < 0) {
				i = i + 4;
			}

			j = gg[i];
		}
		// Keeps the host digit within 0..3 whatever gg holds.
		if (j > 3 || j < 0) {
			j = 0;
		}
		final String url = "http://khm" + j + ".google.com/kh/v="
				+ ((GoogleSatTileInfo.GOOGLE_SAT_VERSION)) + "&x=" + x + "&y=" + y
				+ "&z=" + zoom + "&s=" + galileo(x, y);
		
		return url;
	}
	@Override
	public String getTileUrl2(int x, int y, int zoom) {
		zoom = max - zoom;
	
		byte j = 0;

		/*
		 * Пределаем под схему нумерации координат тайлов Google, где точка
		 * отсчёта вверх-лево, у нас вверх-право
		 */

		if (x % 2 == 1) {
			int i = ((y - x - 2) % 4);
			if (i < 0) {
				i = i + 4;
			}
			j = gg[i]; // 0-3

		} else {

			int i = ((y - x) % 4);
			if (i < 0) {
				i = i + 4;
			}

			j = gg[i];
		}
		
		
		System.out.println("j="+j);
		if (j > 3 || j < 0) {
			j = 0;
		}	
		// Unlike getTileUrl, no version follows lyrs=h@ and the suffix does not depend on the
		// coordinates.
		final String url = "http://mt" + j + ".google.com/vt/lyrs=h@"
				 + "&x=" + x + "&y=" + y
				+ "&z=" + zoom + "&s=" + "Ga";
			
		return url;
	}

	private static final String[] g = { "", "G", "Ga", "Gal", "Gali", "Galil", "Galile", "Galileo" };
	private static final byte[] gg = { 0, 1, 2, 3 };

	/**
	 * Indexes g by the same coordinate difference, but modulo 8 and with odd x shifted by 4; for
	 * example x=2, y=5 gives index 3, "Gal".
	 */
	public static String galileo(int x, int y) {
		String res = null;

		/*
		 * Пределаем под схему нумерации координат тайлов Google, где точка
		 * отсчёта вверх-лево, у нас вверх-право
		 */
		if (x % 2 == 1) {
			int i = ((y - x - 4) % 8);
			if (i < 0) {
				i = i + 8;
			}
			res = g[i];
		} else {
			int i = ((y - x) % 8);
			if (i < 0) {
				i = i + 8;
			}
			res = g[i];
		}
		return res;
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
		return "GSat";
	}

	public String getCacheFolderName2() {
		return "GSatTitle";
	}
}
