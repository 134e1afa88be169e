/*
 * Reads named polygons from a KML-style text file into FieldObject entries. parse checks the first
 * line for the XML declaration, then scans the rest token by token. A name element sets the
 * current name, and a Polygon start turns on coordinate collection. Each coordinate token adds a
 * point unless it jumps too far from the previous one. A Polygon end stores the collected points
 * under the current name and resets for the next polygon. The reader is closed in a finally block
 * whether parsing succeeds or throws.
 */
package com.ixvator.admp.map.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;

public class KMLGeoZoneImport
{
	private static final Log log = LogFactory.getLog( KMLGeoZoneImport.class );

	/**
	 * Parse file.
	 * 
	 * @param file
	 * @return List
	 * @throws ParseException
	 * @throws IOException
	 */
	public static List<FieldObject> parse( File file ) throws ParseException, IOException
	{
		// The reader uses the platform default charset, not the encoding declared in the file.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		
		Pattern pointPattern = Pattern.compile("(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)" );
		
		String line = null;
		boolean formatChecked = false;
		List<GeoPosition> points = new LinkedList<GeoPosition>();
		List<FieldObject> filds = new LinkedList<FieldObject>();
		String name = null;
		String privName = null;
		boolean flagCoordinates = false;
		double priv_lat = 0;
		double priv_lon = 0;
		boolean flagNoPoint = true;
		try {
		while ((line = br.readLine()) != null)
		{
			if (!formatChecked)
			{
				// Only the first line is tested, case-insensitively, and it is not parsed any
				// further; a file whose declaration is not on line one fails with offset 0.
				if (line.toLowerCase().indexOf( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".toLowerCase() ) == -1 )
					throw new ParseException( "Incorrect file format", 0);
				
				formatChecked = true;
			}
			else
			{
				String[] splitString = null;
				try{
					// A line whose first tag is <name is kept whole, so a name with spaces stays
					// one token; any other line is split on whitespace. A line with no '<' makes
					// substring throw, and the catch falls back to splitting.
					if (line.substring(line.indexOf( '<' ),line.indexOf( '>' )).equals("<name"))
					{
					    splitString = new String[1];
						splitString[0] = line;
					}
					else
						splitString = line.split("\\s+");
				} catch(Exception e) {
					splitString = line.split("\\s+");
				}
				for(String string:splitString) {
				if(string!=null) {
				// Tokens of seven characters or fewer are skipped, so a bare pair such as 1.0,2.0
				// is ignored while 30.5,50.4 is read.
				if(string.length()>7) {
				
				try{
				    if (string.substring(string.indexOf( '<' ),string.indexOf( '>' )).equals("<name"))
				    {
				    	privName = name;
				        // Drops the last seven characters, the length of </name>, so "
				        // <name>Field A</name>" gives "Field A". The name before it is kept in
				        // privName.
				        name = string.substring(string.indexOf( '>' )+1, string.length()-7);
				    }
				} catch(Exception e) {}
				try{
				    if (string.substring(string.indexOf( '<' ),string.indexOf( '>' )).equals("<Polygon"))
				    {
				        flagCoordinates = true;
				    }
				} catch(Exception e) {}
				if (flagCoordinates) {
					Matcher matcher = pointPattern.matcher(string);
					// Only the first pair in a token counts. It must be two signed or unsigned
					// decimals separated by a comma, as in "30.5,50.4,0".
					if (matcher.find())
					{
						double longitude = Double.parseDouble(matcher.group(1));
						double latitude = Double.parseDouble(matcher.group(2));
						// When either previous coordinate is zero, as at the start, the jump test
						// is skipped. Otherwise a point is kept only when both its latitude and
						// its longitude differ from the previous point's by less than 3, so after
						// 50.0,30.0 a point at 54.0,30.1 is dropped.
						if(priv_lat!=0 && priv_lon!=0) {
							if (priv_lat - latitude > -3 && priv_lat - latitude < 3 ) {
								flagNoPoint = true;
							} else flagNoPoint = false;
							if (flagNoPoint && priv_lon - longitude > -3 && priv_lon - longitude < 3 ) {
								flagNoPoint = true;
							} else flagNoPoint = false;
						}
						// The previous point is updated even when the new one is dropped, and it
						// is not reset between polygons.
						priv_lat=latitude;
						priv_lon=longitude;
						if(flagNoPoint) {
							points.add(new GeoPosition(latitude, longitude));
						}
					}
				}
				try{
				    if (string.substring(string.indexOf( '<' ),string.indexOf( '>' )).equals("</Polygon"))
				    {
				    	// A polygon with fewer than three kept points is discarded, and so is one
				    	// whose name equals the name read just before it.
				    	if(points!=null && points.size()>2) {
				    		if(privName == null || !privName.equals(name)) {
								// A copy is stored because the shared points list is cleared below
								// for the next polygon.
								List<GeoPosition> point = new LinkedList<GeoPosition>();
								point.addAll(points);
								filds.add(new FieldObject(name, point));		
				    		}
				    	}
				    	points.clear();
				        flagCoordinates = false;
				    }
				} catch(Exception e) {}
				
				}}}
			}
		}
		} finally {
			br.close();
		}

		log.info("filds = "+filds.size());
		
		return filds;
	}
	
	private static List<GeoPosition> killPoints( List<GeoPosition> pointList )
	{
		GeoPosition previous = null;
		
		for (Iterator<GeoPosition> it = pointList.iterator(); it.hasNext();)
		{
			GeoPosition point = it.next();
			
			if (point.equals(previous))
			{
				it.remove();
				continue;
			}
			previous = point;
		}

		GeoPosition[] points = pointList.toArray(new GeoPosition[0]);
		boolean deleted = false;

		double tangentMetricThreshold = 1.0;
		double minDistanceMetricFound = 100;
		do
		{
		minDistanceMetricFound = 100;
		deleted = false;
		GeoPosition p1 = null, p2 = null, p3 = null;
		int point2Index = -1, point3Index = -1;
		// fetch the last two points
		for (int i = points.length-1; i >= 0; i--)
			if (null != points[i])
			{
				if (null == p2)
				{
					p2 = points[i];
					point2Index = i;
				}
				else if(null == p1)
				{
					p1 = points[i];
					break;
				}
			}
		for (int i = 0; i < points.length; i++)
		{
			if (null != points[i])
			{
				// filling p1, p2, p3
				if (null == p1)
					p1 = points[i];
				else if (null == p2)
				{
					p2 = points[i];
					point2Index = i;
				}
				else if (null == p3)
				{
					p3 = points[i];
					point3Index = i;
				}
				else // analyze line
				{
					double dlat1 = p2.getLatitude() - p1.getLatitude(); //delta latitude
					double dlon1 = p2.getLongitude() - p1.getLongitude(); //delta longitude
					double dlat2 = p3.getLatitude() - p2.getLatitude(); //delta latitude
					double dlon2 = p3.getLongitude() - p2.getLongitude(); //delta longitude
					double dd1 = dlat1/(dlon1 == 0 ? 0.000000001 : dlon1); // tangent of the first line
					double dd2 = dlat2/(dlon2 == 0 ? 0.000000001 : dlon2); // tangent of the second line
					double distanceMetric = Math.abs(dlat1 - dlat2) + Math.abs(dlon1 - dlon2);
					minDistanceMetricFound = Math.min(minDistanceMetricFound, distanceMetric);
					double tangentMetric = Math.abs(dd1 - dd2);
					if(tangentMetric < 0.2 || (distanceMetric < 0.001 && tangentMetric < tangentMetricThreshold))
					{
						points[point2Index] = null; // delete element
						
						point2Index = point3Index;
						p2 = p3;
						p3 = null;
						deleted = true;
					} 
					else // roll one point
					{
						p1 = p2; // prev point
						p2 = p3;
						point2Index = point3Index;
						p3= null;
						point3Index = -1;
					}
				}
			}
		}

		tangentMetricThreshold += 5;
		}
		while(minDistanceMetricFound < 0.001 && tangentMetricThreshold < 70);
		List<GeoPosition> list = new LinkedList<GeoPosition>();
		for (int i = 0; i < points.length; i++) 
			if (null != points[i])
				list.add(points[i]);
		return list;
	}
}
