/*
 * Runs DirectionsProcessor's route and travelling-salesman calculations after
 * Launcher.useReplacement, on five fixed city coordinates, and compares leg lengths with
 * GeoLib.distance2meters. Places are given either by name or by coordinates through at, and named
 * ones must resolve to the fixed coordinates. The salesman result is checked against a brute-force
 * search over every order of the four waypoints. The not-found case reads the status the future's
 * listener records.
 */
package com.ixvator.admp.map.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GLeg;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GPlacemarkPoint;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.routefinder.Location;
import com.ixvator.admp.util.GeoLib;
import com.ixvator.util.AFuture;

import host.Launcher;

public class DirectionsProcessorTest {

    /**
     * Each position is latitude first, then longitude.
     */
    private static final GeoPosition KIEV = new GeoPosition(50.4501, 30.5234);
    private static final GeoPosition ZHITOMIR = new GeoPosition(50.2547, 28.6587);
    private static final GeoPosition ROVNO = new GeoPosition(50.6199, 26.2516);
    private static final GeoPosition POLTAVA = new GeoPosition(49.5883, 34.5514);
    private static final GeoPosition KHARKOV = new GeoPosition(49.9935, 36.2304);

    @BeforeClass
    public static void pointAtReplacement() throws Exception {
        Launcher.useReplacement();
    }

    /**
     * Gives the placemark a point, so the request carries coordinates and not only a name.
     */
    private static GPlacemark at(GeoPosition position) {
        GPlacemark placemark = new GPlacemark(position.toString());
        GPlacemarkPoint point = new GPlacemarkPoint();
        point.setLocation(position);
        placemark.setPoint(point);
        return placemark;
    }

    private static double metres(GeoPosition a, GeoPosition b) {
        return GeoLib.distance2meters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    private static int total(GDirectionsResponse response) {
        int sum = 0;
        // Only the first route's legs are summed.
        for (GLeg leg : response.getRoutes().get(0).getLegs()) {
            sum += leg.getDistance().getValue();
        }
        return sum;
    }

    @Test
    public void routeThroughThreePlacesHasGreatCircleLegsAndItsOverviewLine() throws Exception {
        GDirectionsRequest request = new GDirectionsRequest();
        // Origin and destination are given by name and the waypoint by coordinates; the overview
        // line must start and end within 1e-5 degrees of KIEV and ROVNO.
        request.setOrigin(new GPlacemark("Киев"));
        request.addWaypoints(at(ZHITOMIR));
        request.setDestination(new GPlacemark("Ровно"));

        GDirectionsResponse response = DirectionsProcessor.calculateRoute(request).getResult();

        assertEquals(GStatus.OK, response.getStatus());
        List<GLeg> legs = response.getRoutes().get(0).getLegs();
        assertEquals(2, legs.size());
        // Legs may differ from GeoLib's distance by at most 200 m.
        assertEquals(metres(KIEV, ZHITOMIR), legs.get(0).getDistance().getValue(), 200);
        assertEquals(metres(ZHITOMIR, ROVNO), legs.get(1).getDistance().getValue(), 200);
        // The line is read from the request, which calculateRoute fills in.
        ArrayList<Location> line = request.getPointsRoute();
        assertEquals(KIEV.getLatitude(), line.get(0).getLatitude(), 1e-5);
        assertEquals(KIEV.getLongitude(), line.get(0).getLongitude(), 1e-5);
        assertEquals(ROVNO.getLatitude(), line.get(line.size() - 1).getLatitude(), 1e-5);
        assertEquals(ROVNO.getLongitude(), line.get(line.size() - 1).getLongitude(), 1e-5);
    }

    @Test
    public void unknownPlaceGivesNotFoundToTheListener() {
        GDirectionsRequest request = new GDirectionsRequest();
        request.setOrigin(new GPlacemark("Нигдеград"));
        request.setDestination(at(ROVNO));
        final AFuture<GDirectionsResponse> future = DirectionsProcessor.calculateRoute(request);
        final GStatus[] told = new GStatus[1];
        // told[0] is checked right after addListener without waiting, so the listener must have
        // run by the time addListener returns.
        future.addListener(() -> told[0] = future.getResult().getStatus());
        assertEquals(GStatus.NOT_FOUND, told[0]);
    }

    @Test
    public void salesmanOrdersFourWaypointsIntoTheShortestRoundTrip() {
        List<GeoPosition> waypoints = Arrays.asList(KHARKOV, ROVNO, POLTAVA, ZHITOMIR);
        GDirectionsRequest request = new GDirectionsRequest();
        request.setOrigin(at(KIEV));
        for (GeoPosition w : waypoints) {
            request.addWaypoints(at(w));
        }

        GDirectionsResponse response = DirectionsProcessor.calculateSaleMan(request).getResult();

        assertEquals(GStatus.OK, response.getStatus());
        // Five legs: out from the origin, three between the four waypoints and back to the origin.
        assertEquals(5, response.getRoutes().get(0).getLegs().size());
        double shortest = Double.MAX_VALUE;
        // 4! = 24 orders; each is scored as the leg out, the three inner legs and the leg home.
        for (List<GeoPosition> order : permutations(waypoints)) {
            double length = metres(KIEV, order.get(0)) + metres(order.get(3), KIEV);
            for (int i = 0; i < 3; i++) {
                length += metres(order.get(i), order.get(i + 1));
            }
            shortest = Math.min(shortest, length);
        }
        // The route may be up to 500 m off the brute-force best.
        assertEquals(shortest, total(response), 500);
        // The route must beat the order the waypoints were given in.
        assertTrue(total(response) < metres(KIEV, KHARKOV) + metres(KHARKOV, ROVNO) + metres(ROVNO, POLTAVA)
                + metres(POLTAVA, ZHITOMIR) + metres(ZHITOMIR, KIEV));
    }

    private static List<List<GeoPosition>> permutations(List<GeoPosition> items) {
        List<List<GeoPosition>> result = new ArrayList<List<GeoPosition>>();
        // An empty list has one order, the empty one, which ends the recursion.
        if (items.isEmpty()) {
            result.add(new ArrayList<GeoPosition>());
            return result;
        }
        for (GeoPosition first : items) {
            List<GeoPosition> rest = new ArrayList<GeoPosition>(items);
            // remove drops the first equal element, so with duplicate positions the count stays n!
            // but some orders repeat.
            rest.remove(first);
            for (List<GeoPosition> tail : permutations(rest)) {
                // Each tail is a new list from the recursive call, so prepending to it changes no
                // other result.
                tail.add(0, first);
                result.add(tail);
            }
        }
        return result;
    }
}
