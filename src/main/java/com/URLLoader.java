/*
 * Reverse-geocodes a point written as POINT(lon lat). Loader requests XML from a reverse-lookup
 * endpoint, reads the whole response into one string and cuts it with plain index searches rather
 * than an XML parser. It returns the text that follows the third '>' up to the next '<'.
 */
package com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class URLLoader {
	public String Loader(String coordinates){
		// Expects "POINT(", then lon, one space, lat, then ")". For example, "POINT(29.8 50.5)"
		// gives lon "29.8" and lat "50.5".
		String lon = coordinates.substring(6, coordinates.indexOf(' '));
	    String lat = coordinates.substring(coordinates.indexOf(' ') + 1, coordinates.indexOf(')'));
	    
	    URL url;
        String answer = null;
        
        // URL and network errors are rethrown as unchecked exceptions carrying the original cause.
        try {
	        // The base URL comes from a system property with a default. lat and lon are appended
	        // as given.
	        String urlstr = System.getProperty("admp.nominatim.url", "http://nominatim.openstreetmap.org/reverse") + "?accept-language=ua&format=xml&lat="+lat+"&lon="+lon+"&zoom=18&addressdetails=1";
			url = new URL(urlstr);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

	        try {
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	answer += new String(line.getBytes(),"UTF-8");
	        }
		        
	        } finally {
		    // The reader is closed even when a read fails.
		    reader.close();
	        }
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        // skip the first three tags and take the text up to the next tag
        String res = answer.substring(answer.indexOf('>') + 1, answer.length());
        String res1 = res.substring(res.indexOf('>') + 1, res.length());
        String res2 = res1.substring(res1.indexOf('>') + 1, res1.length());
        // A missing '>' leaves the text uncut, since -1 + 1 is 0. A missing '<' makes this
        // substring throw.
        String out = res2.substring(0, res2.indexOf('<'));
        
		return out;
	}
}
