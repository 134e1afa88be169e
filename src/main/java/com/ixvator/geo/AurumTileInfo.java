/*
 * Zoom limits and a cache folder name that each tile source reports.
 */
package com.ixvator.geo;

public interface AurumTileInfo {
	public int getMaxZoom();
	public int getGuaranteedMinZoom();
	public String getCacheFolderName();

}
