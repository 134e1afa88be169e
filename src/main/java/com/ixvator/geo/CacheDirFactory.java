/*
 * Chooses the folder for cached map tiles from the os.name system property: one path when the name
 * contains "win", another when it contains "mac", and a path under java.io.tmpdir otherwise.
 */
package com.ixvator.geo;

import java.io.File;

import org.jdesktop.swingx.mapviewer.FileUtil;

public class CacheDirFactory {
	public static File getMapCacheDir(){
        File cacheFolder=null;

        if(System.getProperty("os.name").toLowerCase().indexOf("win")>-1){
        cacheFolder = new File(FileUtil.convertToAbsolutePath("%APPDATA%\\aurum-soft.com\\mapcache"));
        }
        else if (System.getProperty("os.name").toLowerCase().indexOf("mac")>-1){
       	 cacheFolder = new File(FileUtil.convertToAbsolutePath("$HOME/Library/Application Support/aurum-soft.com/mapcache"));
        }
        else{
       	 cacheFolder = new File(FileUtil.convertToAbsolutePath("${java.io.tmpdir}/aurum-soft.com/mapcache"));
       	
        }
        // If the chosen folder is not writable, the java.io.tmpdir path is used instead and
        // returned without a second check.
        if (!FileUtil.isDirectoryWritable(cacheFolder)) {
       	 cacheFolder = new File(FileUtil.convertToAbsolutePath("${java.io.tmpdir}/aurum-soft.com/mapcache"));
       	 	
            
        }
		return cacheFolder;
		
	}

}
