/*
 * Fetches directions for a GDirectionsRequest from a web directions service and returns them
 * through an AFuture. Each public method starts a worker thread and joins it, so the caller blocks
 * until the worker is done. The worker builds the query from the request's placemarks, reads the
 * JSON answer with Gson, and completes or fails the future. It then writes the response and the
 * decoded points of its first route back onto the request. calculateSaleMan's worker differs: it
 * reads a secure base URL, asks the service to optimize waypoint order and appends a key
 * parameter.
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

public class DirectionsProcessor {
	// for deserialise Google JSON response
	private static class GStatusDeserializer implements JsonDeserializer<GStatus> {
		@Override
		public GStatus deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// Maps the JSON status string to the GStatus constant with exactly that name,
			// case-sensitive, so "OK" gives GStatus.OK. An unknown string yields null rather than
			// an error, and a non-primitive value makes getAsJsonPrimitive throw.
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
	 * Synchronized on the class, so only one calculateRoute or calculateSaleMan call runs at a
	 * time. The join makes the worker's writes visible here: on return the future is settled and
	 * the request updated. An interrupted wait only prints the trace and may return a pending
	 * future.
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
	
	/**
	 * Same blocking start-and-join pattern as calculateRoute, but with the SaleMan worker.
	 */
	public synchronized static AFuture<GDirectionsResponse> calculateSaleMan(GDirectionsRequest request) {
		AFuture<GDirectionsResponse> future = new AFuture<GDirectionsResponse>();
		DirectionsRequestThreadSaleMan requestThread = new DirectionsRequestThreadSaleMan(request, future);
		requestThread.start();
		try {
			requestThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return future;
	}
	
	/**
	 * Worker for calculateSaleMan; run settles the future handed to the constructor at most once.
	 */
	private static class DirectionsRequestThreadSaleMan extends Thread {
		private GDirectionsRequest request;
		private AFuture<GDirectionsResponse> future;
		
		public DirectionsRequestThreadSaleMan(GDirectionsRequest request, AFuture<GDirectionsResponse> future) {
			super("DirectionsRequestThread");
			this.request = request;
			this.future = future;
		}
		
		@Override
		public void run() {
			try {
				BufferedReader br = null;
				// The base URL can be replaced through the admp.directions.secure.url system
				// property; the fixed parameters ask for metric units with Russian region and
				// language.
				String urlString = System.getProperty("admp.directions.secure.url", "https://maps.googleapis.com/maps/api/directions/json") + "?&sensor=false&units=metric&region=ru&language=ru&origin="	+ 
						getGPlacemarkData(request.getOrigin()) + 
						"&destination=" + getGPlacemarkData(request.getOrigin());
				if (request.getWaypoints().size() > 0) {
					log.info("request.getWaypoints().size() = " + request.getWaypoints().size());
					// optimize:true lets the service reorder the waypoints, which then follow
					// separated by "|", so waypoints A, B, C give "optimize:true|A|B|C".
					urlString += "&waypoints=optimize:true|";
					String waypoint;
					for (int i=0; i<request.getWaypoints().size(); i++) {
						waypoint = getGPlacemarkData(request.getWaypoints().get(i));
						log.info("waypoint" + waypoint);
						if (i > 0) 
							urlString += "|";
						urlString += waypoint;
					}
				}
		        log.info("urlString=" + urlString);
				// The key is added after the log call, so the logged URL does not show it.
				urlString += "&key=" + "YOUR_API_KEY";
				URL url = new URL(urlString);
		        InputStream responseStream = url.openStream();
		        br = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
		        
				// create Gson object
		        GsonBuilder gsonBuilder = new GsonBuilder();
		        gsonBuilder.registerTypeAdapter(GStatus.class, new GStatusDeserializer());
				Gson gson = gsonBuilder.create();
				GDirectionsResponse response;
				try {
					// The finally closes the reader even when parsing fails, and the parse error
					// then reaches the catch below.
					response = gson.fromJson(br, GDirectionsResponse.class);
				} finally {
					br.close();
				}
				log.info("response.getStatus()=" + response.getStatus());
				log.info("response.getRoutes().size()=" + response.getRoutes().size());
				
				// The field is copied and cleared before complete, so anything that throws after
				// this point finds no future in the catch and is logged instead.
				AFuture<GDirectionsResponse> f = future;
				log.info(future);
				future = null;
				f.complete(response);
				request.setGDirectionsResponse(response);
				// Only the first route is stored on the request; an answer without one leaves no points.
				request.setPointsRoute(response.getRoutes().isEmpty() ? new ArrayList<Location>() : PolylineDecoder.decodePoly(f.get().getRoutes().get(0).getOverviewPolyline().getPoints()));
			} catch (Exception ex) {
				// Errors before the hand-off, such as a bad URL, an I/O failure or a parse error,
				// fail the future so the caller sees them through it.
				AFuture<GDirectionsResponse> f = future;
				future = null;
				if (f != null) {
					f.fail(ex);
				} else {
					log.error("Failed to process directions response", ex);
				}
			}
		}
	}
	
	
	/**
	 * Worker for calculateRoute: it reads admp.directions.url with a plain http default, sends
	 * waypoints in the given order and adds no key.
	 */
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
					br.close();
				}
				log.info("response.getStatus()=" + response.getStatus());
				log.info("response.getRoutes().size()=" + response.getRoutes().size());
				
				AFuture<GDirectionsResponse> f = future;
				log.info(future);
				future = null;
				f.complete(response);
				request.setGDirectionsResponse(response);
				// These writes happen after the future is completed, so a failure here is only
				// logged.
				request.setPointsRoute(response.getRoutes().isEmpty() ? new ArrayList<Location>() : PolylineDecoder.decodePoly(f.get().getRoutes().get(0).getOverviewPolyline().getPoints()));
			} catch (Exception ex) {
				AFuture<GDirectionsResponse> f = future;
				future = null;
				if (f != null) {
					f.fail(ex);
				} else {
					log.error("Failed to process directions response", ex);
				}
			}
		}
	}
	
	/**
	 * Formats one placemark for the query, and a point wins over the address. The point's
	 * coordinates are written in reverse index order, so [37.6, 55.7] becomes "55.7,37.6".
	 * Otherwise the address is URL-encoded as UTF-8, e.g. "Red Square" becomes "Red+Square". A
	 * null address then makes URLEncoder throw, which the worker turns into a failed future.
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
