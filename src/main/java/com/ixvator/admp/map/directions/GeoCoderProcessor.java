/*
 * Geocodes an address off the calling thread: each geocode call creates an AFuture, starts a new
 * GeoCoderThread holding the request, the future and an optional model, and returns the future at
 * once. The thread builds a query URL and reads the JSON answer. It turns the first result, or
 * every result when a model is given, into GPlacemark objects carrying a GeoPosition. It settles
 * the future with complete on success or with fail on any exception reaching the outer catch. The
 * two geocode overloads differ only in whether the model is passed on.
 */
package com.ixvator.admp.map.directions;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.map.directions.mapping.GGeoCoderResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GPlacemarkPoint;
import com.ixvator.util.AFuture;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.json.JSONObject;

public class GeoCoderProcessor {

    private static final Log log = LogFactory.getLog(GeoCoderProcessor.class);

    /**
     * Асинхронное геокодирование. Сведения о местоположении будут считаны с Google API.
     * @param request - адрес для геокодирования
     * @param model - если не null, в ответ попадают все найденные адреса, иначе только первый
     */
    public static synchronized AFuture<GGeoCoderResponse> geocode(String request, MModel model) {
        // The synchronized lock covers only creating and starting the thread; the lookup itself
        // runs afterwards on that thread, so several geocodings can be in flight at once and
        // callers must take the result from the returned future.
        AFuture<GGeoCoderResponse> future = new AFuture<GGeoCoderResponse>();
        GeoCoderThread thread = new GeoCoderThread(request, future, model);
        thread.start();
        return future;
    }
    
    /**
     * Асинхронное геокодирование. Сведения о местоположении будут считаны с Google API.
     * @param request - адрес для геокодирования
     */
    public static synchronized AFuture<GGeoCoderResponse> geocode(String request) {
        AFuture<GGeoCoderResponse> future = new AFuture<GGeoCoderResponse>();
        GeoCoderThread thread = new GeoCoderThread(request, future);
        thread.start();
        return future;
    }

    private static class GeoCoderThread extends Thread {

        private String request;
        private AFuture<GGeoCoderResponse> future;
        /**
         * Only checked for null in run: a non-null model makes the response carry every result
         * instead of only the first.
         */
        private MModel model;
        
        public GeoCoderThread(String request, AFuture<GGeoCoderResponse> future, MModel model) {
            super("GeoCoderThread");
            this.future = future;
            this.request = request;
            this.model = model;
        }
        
        /**
         * Leaves model null, so the response holds only the first result.
         */
        public GeoCoderThread(String request, AFuture<GGeoCoderResponse> future) {
            super("GeoCoderThread");
            this.future = future;
            this.request = request;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = null;
                String address = request;

                // The endpoint can be overridden with the admp.geocoder.url system property; the
                // query asks for Russian-language results and carries the address as given.
                final String url = System.getProperty("admp.geocoder.url", "http://maps.googleapis.com/maps/api/geocode/json");
                Map<String, String> params = Maps.newHashMap();
                params.put("language", "ru");
                params.put("sensor", "false");
                params.put("address", address);

                final String fullUrl = url + '?' + JsonReader.encodeParams(params);

                log.info("url = " + fullUrl);

                JSONObject json = JsonReader.read(fullUrl);

                // An empty or missing results array makes this throw, which lands in the outer
                // catch and fails the future, so no match shows up as a failure rather than an
                // empty response. The response name is always the first result's
                // formatted_address.
                JSONObject json1 = json.getJSONArray("results").getJSONObject(0);
                GGeoCoderResponse response = new GGeoCoderResponse();
                response.setName(json1.getString("formatted_address"));

                GPlacemark place = new GPlacemark();
                place.setAddress(json1.getString("formatted_address"));
                json1 = json1.getJSONObject("geometry");
                json1 = json1.getJSONObject("location");
                // GeoPosition takes latitude first, so y holds lat and x holds lng; e.g. lat
                // 55.75, lng 37.62 becomes GeoPosition(55.75, 37.62).
                double x, y;
                x = json1.getDouble("lng");
                y = json1.getDouble("lat");
                List<GPlacemark> placemarks = new ArrayList<GPlacemark>();

                GPlacemarkPoint placemarkPoint = new GPlacemarkPoint();
                placemarkPoint.setLocation(new GeoPosition(y, x));
                place.setPoint(placemarkPoint);
                log.info("place = " + place.getAddress() + " point = " + place.getPoint().getLocation());

                // With a model, every result becomes a fresh placemark, so three results give
                // three entries and the first-result place built above is not added; without one,
                // only that place is added. If parsing fails partway through the loop, the entries
                // already added are kept and the response still completes.
                if (model != null) {
                    List<GPlacemark> places = new ArrayList<GPlacemark>();
                    try {
                        for (int i = 0; i < json.getJSONArray("results").length(); i++) {
                            JSONObject json2 = json.getJSONArray("results").getJSONObject(i);
                            GGeoCoderResponse resp = new GGeoCoderResponse();
                            resp.setName(json2.getString("formatted_address"));

                            GPlacemark place1 = new GPlacemark(json2.getString("formatted_address"));
                            json2 = json2.getJSONObject("geometry");
                            json2 = json2.getJSONObject("location");

                            x = json2.getDouble("lng");
                            y = json2.getDouble("lat");

                            GPlacemarkPoint placemarkPoint1 = new GPlacemarkPoint();
                            placemarkPoint1.setLocation(new GeoPosition(y, x));
                            place1.setPoint(placemarkPoint1);

                            places.add(place1);
                            placemarks.add(place1);
                        }
                    } catch (Exception e) {}
                }
                else placemarks.add(place);

                response.setPlacemarks(placemarks);

                // The field is read into a local and cleared before the future is settled, so the
                // thread drops its reference to it whichever way run ends.
                AFuture<GGeoCoderResponse> f = future;
                future = null;
                f.complete(response);
            } catch (Exception exception) {
                AFuture<GGeoCoderResponse> f = future;
                future = null;
                f.fail(exception);
            }
        }

    }
}
