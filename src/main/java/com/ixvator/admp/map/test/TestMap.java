/*
 * Launches a map window by hand. main picks one of two setups with the local bareMapKit flag,
 * which is false, so the full MapViewer is initialised against a CFrame and shown at 1024x768,
 * centred on screen. The other branch wires up a bare JXMapKit directly. It uses a custom provider
 * whose cached hybrid tile factory keeps tiles in a subfolder of the map cache directory, centres
 * on the default position at zoom 19 and adds a MapFieldPainter overlay.
 */
package com.ixvator.admp.map.test;

import com.ixvator.admp.map.MapComponent;
import com.ixvator.admp.map.MapFieldPainter;
import com.ixvator.admp.map.MapViewer;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.geo.CacheDirFactory;
import com.ixvator.geo.GoogleHybridTileInfoWorking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.compiere.swing.CFrame;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.mapviewer.CachedTileFactoryGoogle;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

public class TestMap extends JFrame
{
	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog( TestMap.class);
	
    MapComponent map;

    public static void main(String[] args)
    {
    	boolean bareMapKit = false;
    	if (!bareMapKit) {
			MapViewer mapViewer = new MapViewer();

			CFrame frame = new CFrame();
			// init receives the frame before the viewer is added to it.
			mapViewer.init(frame);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(1024, 768);
			frame.getContentPane().add(mapViewer, BorderLayout.CENTER );
			frame.setLocationRelativeTo( null );
			frame.setVisible(true);
    	} else {
			final JXMapKit map = new JXMapKit();
	        map.setDefaultProvider( JXMapKit.DefaultProviders.Custom );
	        // Tiles are cached in the folder named by the tile info, inside the common map cache
	        // directory.
	        final File cacheFolder = CacheDirFactory.getMapCacheDir();
	        TileFactoryInfo mapInfo = new GoogleHybridTileInfoWorking();
	        
	        CachedTileFactoryGoogle tileFactory = new CachedTileFactoryGoogle(
	        		mapInfo, new File(cacheFolder, ((GoogleHybridTileInfoWorking) mapInfo).getCacheFolderName()));
	        
	        map.setTileFactory( tileFactory );
	        map.setCenterPosition(GeoLib.getDefaultCenterPosition());
	        map.setZoom(19);
    		
    		MapFieldPainter fp = new MapFieldPainter(Color.ORANGE.darker(), Color.ORANGE.darker(), Color.ORANGE.darker(), new Font("Dialog", Font.BOLD, 24));
    		// The painter is initialised with the main map before it is installed as that map's
    		// overlay.
    		fp.init(map.getMainMap());
    		map.getMainMap().setOverlayPainter(fp);
    		JFrame frame = new JFrame();
    		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    		frame.setSize(800, 600);
    		frame.getContentPane().add(map,BorderLayout.CENTER);
    	    frame.setVisible(true);
    	}
    }
    
}
