/*
 * Geocodes a place name and a "lat,lon" string through GeoCoderProcessor after
 * Launcher.useReplacement and checks the single placemark's address and point. getCoordinates
 * lists longitude before latitude, which is why the string check reads index 1 before index 0.
 */
package com.ixvator.admp.map.directions;

import static org.junit.Assert.assertEquals;

import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;

import host.Launcher;

public class GeoCoderProcessorTest {

    @BeforeClass
    public static void pointAtReplacement() throws Exception {
        Launcher.useReplacement();
    }

    @Test
    public void placeNameAndPointAreGeocoded() throws Exception {
        GGeoCoderResponse byName = GeoCoderProcessor.geocode("Днепр").get();
        assertEquals(1, byName.getPlacemarks().size());
        GPlacemark place = byName.getPlacemarks().get(0);
        assertEquals("Днепр, Украина", place.getAddress());
        GeoPosition location = place.getPoint().getLocation();
        assertEquals(48.4647, location.getLatitude(), 1e-9);
        assertEquals(35.0462, location.getLongitude(), 1e-9);
        assertEquals("48.4647,35.0462", place.getPoint().getCoordinates().get(1) + "," + place.getPoint().getCoordinates().get(0));

        // A coordinate string comes back with the place's name both as the response name and as
        // the first placemark's address.
        GGeoCoderResponse byPoint = GeoCoderProcessor.geocode("50.2,28.7").get();
        assertEquals("Житомир, Украина", byPoint.getName());
        assertEquals("Житомир, Украина", byPoint.getPlacemarks().get(0).getAddress());
    }
}
