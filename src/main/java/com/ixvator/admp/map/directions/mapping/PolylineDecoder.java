/*
 * Decodes polylines in the Google encoded polyline format into GPoint lists, attaching to each
 * point a level read from the polyline's level string.
 */
package com.ixvator.admp.map.directions.mapping;

import java.util.LinkedList;
import java.util.List;

public class PolylineDecoder {

    /**
     * Декодирует закодированные точки полилинии.
     * @param polyline полилиния с закодированными точками и уровнями
     * @return список точек с уровнями
     */
    public static List<GPoint> decodeLine(GPolyline polyline) {
        String encoded = polyline.getPoints();
        String levelString = polyline.getLevels();
        int len = encoded.length();
        int index = 0;
        List<GPoint> array = new LinkedList<GPoint>();
        double lat = 0;
        double lng = 0;
        int levelPointIndex = 0;

        // Each pass reads two variable-length numbers, a latitude delta then a longitude delta, so
        // a string that ends partway through a number throws StringIndexOutOfBoundsException.
        while (index < len) {

            int b;
            int shift = 0;
            int result = 0;

            do {
                // Each char minus 63 gives a 6-bit chunk: the low 5 bits are value bits placed at
                // increasing shifts, and bit 0x20 means another chunk follows; e.g. '_' (95) gives
                // 32, meaning zero value bits and continue, while '?' (63) gives 0 and ends the
                // number.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);

            // The lowest bit carries the sign: an odd result is negated through bitwise not of the
            // rest, so 3 gives -2 and 4 gives 2.
            int dlat = (((result & 1) > 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;

            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                
                shift += 5;
            } while (b >= 0x20);

            int dlng = (((result & 1) > 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            int pointLevel = 0;
            if (levelString != null && levelPointIndex < levelString.length()) {
                pointLevel = levelString.charAt(levelPointIndex) - 63;
                levelPointIndex++;
            }

            // Latitude and longitude are running sums of deltas in units of 1e-5 degrees, e.g. a
            // sum of 3850000 becomes 38.5; points beyond the level string's length get level 0.
            array.add(new GPoint(lat * 1E-5, lng * 1E-5, pointLevel));
        }

        return array;

    }

    /**
     * Декодирует закодированные уровни полилинии.
     * @param levelString закодированные уровни
     * @return список уровней
     */
    private static List<Integer> decodeLevels(String levelString) {

        // Turns every char of the level string into its value minus 63, in order; the string must
        // not be null.
        List<Integer> levels = new LinkedList<Integer>();
        int levelPointIndex = 0;

        while (levelPointIndex < levelString.length()) {
            int pointLevel = levelString.charAt(levelPointIndex) - 63;
            levels.add(pointLevel);
            levelPointIndex++;
        }

        return levels;
    }
}
