/*
 * Imports an OziExplorer track point file as a single unnamed FieldObject. parse checks the header
 * on the first line, reads one latitude/longitude pair from each matching later line and closes
 * the reader. It then passes the whole list through killPoints, which drops repeated points and
 * thins out points that lie on nearly straight runs.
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

public class OziExplorerGeoZoneImport
{
	private static final Log log = LogFactory.getLog( OziExplorerGeoZoneImport.class );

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
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		
		// Each pair must be preceded by two whitespace characters and followed by a comma and more
		// text. The digits carry no sign, so a line with a negative coordinate does not match and
		// is skipped. Group 1 is latitude and group 2 is longitude.
		Pattern pointPattern = Pattern.compile("\\s\\s(\\d+\\.\\d+),\\s\\s(\\d+\\.\\d+),.+" );
		
		String line = null;
		boolean formatChecked = false;
		List<GeoPosition> points = new LinkedList<GeoPosition>();
		
		try
		{
		while ((line = br.readLine()) != null)
		{
			if (!formatChecked)
			{
				if (line.toLowerCase().indexOf( "OziExplorer Track Point File Version 2.1".toLowerCase() ) == -1 )
					throw new ParseException( "Incorrect file format", 0);
				
				formatChecked = true;
			}
			else
			{
				Matcher matcher = pointPattern.matcher(line);
				if (matcher.find())
				{
					double latitude = Double.parseDouble(matcher.group(1));
					double longitude = Double.parseDouble(matcher.group(2));
					
					points.add(new GeoPosition(latitude, longitude));
					log.info("import point "+latitude+" --- "+longitude);
				}
			}
		}
		}
		finally
		{
			br.close();
		}
		points = killPoints(points);
		
		List<FieldObject> filds = new LinkedList<FieldObject>();
		filds.add(new FieldObject("", points));
		
		return filds;
	}
	
	private static List<GeoPosition> killPoints( List<GeoPosition> pointList )
	{
		GeoPosition previous = null;
		
		// First removes, in place in the given list, each point equal to the one directly before
		// it.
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
		System.out.println("-----------------------------------------------");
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
					// Example with (lat,lon) points p1 (0,0), p2 (1,1) and p3 (2,2.1): the slopes
					// are 1 and about 0.909, and their difference of 0.091 is below 0.2, so p2 is
					// removed.
					double dlat1 = p2.getLatitude() - p1.getLatitude(); //delta latitude
					double dlon1 = p2.getLongitude() - p1.getLongitude(); //delta longitude
					double dlat2 = p3.getLatitude() - p2.getLatitude(); //delta latitude
					double dlon2 = p3.getLongitude() - p2.getLongitude(); //delta longitude
					double dd1 = dlat1/(dlon1 == 0 ? 0.000000001 : dlon1); // tangent of the first line
					double dd2 = dlat2/(dlon2 == 0 ? 0.000000001 : dlon2); // tangent of the second line
					double distanceMetric = Math.abs(dlat1 - dlat2) + Math.abs(dlon1 - dlon2);
					minDistanceMetricFound = Math.min(minDistanceMetricFound, distanceMetric);
					double tangentMetric = Math.abs(dd1 - dd2);
					// A near-straight bend always loses its middle point. A sharper bend loses it
					// only when the two steps nearly match in size and the tangent difference is
					// below a limit that grows by 5 each pass.
					if (tangentMetric < 0.2 || (distanceMetric < 0.001 && tangentMetric < tangentMetricThreshold))
					{
						points[point2Index] = null; // delete element
						
						point2Index = point3Index;
						p2 = p3;
						// After a removal p1 stays, so the next test spans the gap left by the
						// removed point.
						p3 = points[i];
						point3Index = i;
						deleted = true;
					} 
					else // roll one point
					{
						log.info("tangentMetric=" + tangentMetric + " distanceMetric=" + distanceMetric);
						p1 = p2; // prev point
						p2 = p3;
						point2Index = point3Index;
						p3 = points[i];
						point3Index = i;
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
		log.info("list.size()=" + list.size());
		return list;
	}
}
