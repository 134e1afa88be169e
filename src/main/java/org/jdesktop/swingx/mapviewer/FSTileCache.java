/*
 * Stores raw tile image bytes as files under a base folder, one subfolder per zoom level, and
 * reads them back as images. The file path depends only on zoom and tile coordinates, not on the
 * URI, so two layers need two separate base folders.
 */
package org.jdesktop.swingx.mapviewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

public class FSTileCache  {

	private File baseDir;
	
		
	public FSTileCache(File baseDir) {
		this.baseDir = baseDir;
	}
	
	/**
	 * Stops without writing if the zoom folder cannot be created; write errors are logged, not
	 * thrown.
	 */
	public void put(URI uri, int x, int y, int z, byte[] bimg) {
		File tileFile = getTileFile(uri, x, y, z);
		if (!tileFile.getParentFile().exists()) {
			boolean mkdirResult = tileFile.getParentFile().mkdirs();
			if (mkdirResult == false) {
				log("Cannot create folder "+tileFile.getParentFile().getAbsolutePath());
				return ;
			}
		}
		// An existing file is deleted and written again, so the newest download replaces it.
		if (tileFile.exists())
			tileFile.delete();
		
		try {
			tileFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tileFile, false);
			try {
				fos.write(bimg);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			log("Cannot create tile file "+tileFile.getAbsolutePath() +" Error:"+e.getMessage());
		} catch (IOException e) {
			log("Cannot write data into tile file "+tileFile.getAbsolutePath() +" Error:"+e.getMessage());
		}
		
	}
	
	private File getTileFile(URI uri, int x, int y, int z) {
		File zoomDir = new File(baseDir, String.valueOf(z));
		// Example: zoom 5, x 3, y 7 maps to baseDir/5/3_7.
		File tileFile = new File(zoomDir, String.valueOf(x)+"_"+y);
		return tileFile;
	}
	/**
	 * Returns null when the file is missing or cannot be read; ImageIO.read also gives null when
	 * no reader can decode the file.
	 */
	public BufferedImage get(URI uri, int x, int y, int z) {
		File tileFile = getTileFile(uri, x, y, z);
		if (tileFile.exists())
			try {
				return ImageIO.read(tileFile);
			} catch (IOException e) {
				log("Error loading tile image "+e.getMessage()+" file="+tileFile.getAbsolutePath());
			}
		return null;
	}

	private static void log(String message) {
		System.err.println(message);
	}
	
	
}
