/*
 * Fetches directions for a GDirectionsRequest on a worker thread and returns an AFuture that is
 * already settled when calculateRoute returns, unless the wait is interrupted. The worker builds
 * the query from origin, destination and waypoints in the given order. It reads the JSON answer
 * with a Gson set up to map the status string onto GStatus and completes the future. It then
 * stores the first route's decoded points and the response on the request. Failures before the
 * future is settled fail it; later ones are only logged.
 */
package com.ixvator.admp.map.directions;

import com.ixvator.admp.map.directions.mapping.GDirectionsRequest;
import com.ixvator.admp.map.directions.mapping.GDirectionsResponse;
import com.ixvator.admp.map.directions.mapping.GPlacemark;
import com.ixvator.admp.map.directions.mapping.GStatus;
import com.ixvator.admp.routefinder.Location;
import com.ixvator.admp.routefinder.PolylineDecoder;
import com.ixvator.util.AFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectionsProcessorSaleMan {
	// for deserialise Google JSON response
	private static class GStatusDeserializer implements JsonDeserializer<GStatus> {
		@Override
		public GStatus deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// Returns the GStatus whose name equals the string exactly; any other string gives
			// null.
			String received = json.getAsJsonPrimitive().getAsString();
			for (GStatus s : GStatus.values()) {
				if (received.equals(s.name())) {
					return s;
				}
			}
			return null;
		}
	}
	
	private static final Log log = LogFactory
			.getLog(DirectionsProcessor.class);
	
	/**
	 * Class-level synchronization lets only one call run at a time; join means the request is
	 * updated before the future is returned.
	 */
	public synchronized static AFuture<GDirectionsResponse> calculateRoute(GDirectionsRequest request) {
		AFuture<GDirectionsResponse> future = new AFuture<GDirectionsResponse>();
		DirectionsRequestThread requestThread = new DirectionsRequestThread(request, future);
		requestThread.start();
		try {
			requestThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return future;
	}
	
	private static class DirectionsRequestThread extends Thread {
		private GDirectionsRequest request;
		private AFuture<GDirectionsResponse> future;
		
		public DirectionsRequestThread(GDirectionsRequest request, AFuture<GDirectionsResponse> future) {
			super("DirectionsRequestThread");
			this.request = request;
			this.future = future;
		}
		
		@Override
		public void run() {
			try {
				BufferedReader br = null;
				// The base URL comes from the admp.directions.url system property, with a plain
				// http default.
				String urlString = System.getProperty("admp.directions.url", "http://maps.googleapis.com/maps/api/directions/json") + "?&sensor=false&units=metric&region=ru&language=ru&origin="	+ 
									getGPlacemarkData(request.getOrigin()) + 
									"&destination=" + getGPlacemarkData(request.getDestination());
				if (request.getWaypoints().size() > 0) {
					log.info("request.getWaypoints().size() = " + request.getWaypoints().size());
					urlString += "&waypoints=";
					String waypoint;
					for (int i=0; i<request.getWaypoints().size(); i++) {
						waypoint = getGPlacemarkData(request.getWaypoints().get(i));
						log.info("waypoint" + waypoint);
						// The "|" goes only before the second and later waypoints, so A, B give
						// "&waypoints=A|B".
						if (i > 0) 
							urlString += "|";
						urlString += waypoint;
					}
				}
			        log.info("urlString=" + urlString);
					
				URL url = new URL(urlString);
		        InputStream responseStream = url.openStream();
		        br = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
		        
				// create Gson object
		        GsonBuilder gsonBuilder = new GsonBuilder();
		        gsonBuilder.registerTypeAdapter(GStatus.class, new GStatusDeserializer());
				Gson gson = gsonBuilder.create();
				
				GDirectionsResponse response;
				try {
					response = gson.fromJson(br, GDirectionsResponse.class);
				} finally {
					// Closing in finally releases the stream even when Gson throws.
					br.close();
				}
				log.info("response.getStatus()=" + response.getStatus());
				log.info("response.getRoutes().size()=" + response.getRoutes().size());
				
				// Clearing the field before complete keeps the catch from failing a future that
				// was already completed.
				AFuture<GDirectionsResponse> f = future;
				log.info(future);
				future = null;
				f.complete(response);
				request.setPointsRoute(response.getRoutes().isEmpty() ? new ArrayList<Location>() : PolylineDecoder.decodePoly(f.get().getRoutes().get(0).getOverviewPolyline().getPoints()));
				request.setGDirectionsResponse(response);
			} catch (Exception ex) {
				// A null copy means the future was already handed off, so the error can only be
				// logged.
				AFuture<GDirectionsResponse> f = future;
				future = null;
				if (f != null) {
					f.fail(ex);
				} else {
					log.error("route processing failed", ex);
				}
			}
		}
	}
	
	/**
	 * A point gives its coordinates in reverse index order, e.g. [37.6, 55.7] becomes "55.7,37.6";
	 * otherwise the address is URL-encoded as UTF-8.
	 */
	private static String getGPlacemarkData(GPlacemark placemark) throws UnsupportedEncodingException {
		String result = null;
		if (placemark.getPoint() != null) {
			result = placemark.getPoint().getCoordinates().get(1) + "," +
					 placemark.getPoint().getCoordinates().get(0);
		} else {
			result = URLEncoder.encode(
					placemark.getAddress(), "UTF-8"); 
		}
		
		log.info("result=" + result + " for address=" + placemark.getAddress());
		return result;
	}
}
