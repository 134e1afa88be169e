/*
 * Replacement for the outside services the plug-in calls and that can't be reached here: the
 * directions and geocoding services, the reverse geocoder that answers in XML, and the bank's
 * exchange rates. One local HTTP server computes every answer from the request:
 * - directions: legs between the given points, great-circle distance, duration at SPEED_KMH,
 *   straight segments as encoded polylines; with "optimize:true" the waypoints take the order of
 *   the shortest trip from origin over all of them to the destination; a leg between two
 *   countries (the last part of a place's name) crosses the border halfway, its first step
 *   reading "Пересечение границы: <the country entered>";
 * - geocoding: a name looked up in places.csv; "lat,lng" answered with the nearest places;
 * - reverse geocoding (XML): the nearest place;
 * - exchange rates (XML): rates.csv.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;


public class ReplacementServer
{
	/** Speed the durations are computed at. */
	public static final double SPEED_KMH = 60;
	private static final double EARTH_RADIUS_M = 6371000;
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

	/** A known place; also any point given as "lat,lng". */
	static class Place
	{
		final String name;
		final double lat;
		final double lng;

		Place(String name, double lat, double lng)
		{
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}

		JSONObject location()
		{
			return new JSONObject().put("lat", lat).put("lng", lng);
		}
	}

	private final List<Place> places = new ArrayList<Place>();
	private final List<String[]> rates = new ArrayList<String[]>();
	private final ServerSocket server;

	private ReplacementServer() throws IOException
	{
		for (String[] row : readData("/places.csv"))
			places.add(new Place(row[0], Double.parseDouble(row[1]), Double.parseDouble(row[2])));
		rates.addAll(readData("/rates.csv"));
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final Thread accept = new Thread(this::serve, "ReplacementServer");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts a server on a free local port. */
	public static ReplacementServer start() throws IOException
	{
		return new ReplacementServer();
	}

	/** "http://127.0.0.1:port", the address every path above hangs on. */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	private static List<String[]> readData(String resource) throws IOException
	{
		final List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(ReplacementServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
				if (!line.isBlank() && !line.startsWith("#"))
					rows.add(line.split(";"));
		}
		return rows;
	}

	// ---------------------------------------------------------------- directions

	private JSONObject directions(Map<String, String> query)
	{
		final Place origin = resolve(query.get("origin"));
		final Place destination = resolve(query.get("destination"));
		final List<Place> waypoints = new ArrayList<Place>();
		boolean optimize = false;
		final String waypointParam = query.get("waypoints");
		if (waypointParam != null && !waypointParam.isEmpty())
			for (String w : waypointParam.split("\\|"))
			{
				if (w.equals("optimize:true"))
					optimize = true;
				else if (!w.isEmpty())
					waypoints.add(resolve(w));
			}
		if (origin == null || destination == null || waypoints.contains(null))
			return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());

		final int[] order = optimize ? shortestOrder(origin, waypoints, destination) : identity(waypoints.size());
		final List<Place> stops = new ArrayList<Place>();
		stops.add(origin);
		for (int i : order)
			stops.add(waypoints.get(i));
		stops.add(destination);

		final JSONArray legs = new JSONArray();
		for (int i = 0; i + 1 < stops.size(); i++)
		{
			final Place from = stops.get(i), to = stops.get(i + 1);
			final double metres = distance(from, to);
			final JSONArray steps = new JSONArray();
			final String country = country(to);
			if (country.equals(country(from)))
				steps.put(step(from, to, metres, "Двигайтесь к <b>" + to.name + "</b>"));
			else
			{
				// the border halfway: the step up to it names the country entered
				final Place border = new Place(from.name, (from.lat + to.lat) / 2, (from.lng + to.lng) / 2);
				steps.put(step(from, border, metres / 2, "Пересечение границы: " + country));
				steps.put(step(border, to, metres / 2, "Двигайтесь к <b>" + to.name + "</b>"));
			}
			legs.put(new JSONObject()
					.put("start_address", from.name)
					.put("end_address", to.name)
					.put("start_location", from.location())
					.put("end_location", to.location())
					.put("distance", distanceJson(metres))
					.put("duration", durationJson(metres))
					.put("steps", steps));
		}
		final JSONObject route = new JSONObject()
				.put("summary", origin.name + " - " + destination.name)
				.put("legs", legs)
				.put("overview_polyline", new JSONObject().put("points", encode(stops)))
				.put("waypoint_order", new JSONArray(order));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	private static JSONObject step(Place from, Place to, double metres, String instructions)
	{
		return new JSONObject()
				.put("travel_mode", "DRIVING")
				.put("html_instructions", instructions)
				.put("start_location", from.location())
				.put("end_location", to.location())
				.put("polyline", new JSONObject().put("points", encode(Arrays.asList(from, to))))
				.put("distance", distanceJson(metres))
				.put("duration", durationJson(metres));
	}

	/** The country a place lies in: the last part of its name. */
	private static String country(Place p)
	{
		return p.name.substring(p.name.lastIndexOf(',') + 1).trim();
	}

	/**
	 * The order of the waypoints that makes the trip origin, all waypoints, destination the
	 * shortest (Held-Karp over the subsets of waypoints).
	 */
	private static int[] shortestOrder(Place origin, List<Place> waypoints, Place destination)
	{
		final int n = waypoints.size();
		final double[][] best = new double[1 << n][n];
		final int[][] previous = new int[1 << n][n];
		for (double[] row : best)
			Arrays.fill(row, Double.MAX_VALUE);
		for (int i = 0; i < n; i++)
			best[1 << i][i] = distance(origin, waypoints.get(i));
		for (int set = 1; set < 1 << n; set++)
			for (int last = 0; last < n; last++)
			{
				if ((set & 1 << last) == 0 || best[set][last] == Double.MAX_VALUE)
					continue;
				for (int next = 0; next < n; next++)
				{
					if ((set & 1 << next) != 0)
						continue;
					final double length = best[set][last] + distance(waypoints.get(last), waypoints.get(next));
					if (length < best[set | 1 << next][next])
					{
						best[set | 1 << next][next] = length;
						previous[set | 1 << next][next] = last;
					}
				}
			}
		final int all = (1 << n) - 1;
		int last = 0;
		for (int i = 1; i < n; i++)
			if (best[all][i] + distance(waypoints.get(i), destination) < best[all][last] + distance(waypoints.get(last), destination))
				last = i;
		final int[] order = new int[n];
		for (int set = all, k = n - 1; k >= 0; k--)
		{
			order[k] = last;
			final int before = previous[set][last];
			set &= ~(1 << last);
			last = before;
		}
		return order;
	}

	private static int[] identity(int n)
	{
		final int[] order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		return order;
	}

	private static JSONObject distanceJson(double metres)
	{
		return new JSONObject().put("value", Math.round(metres)).put("text", String.format("%.1f км", metres / 1000));
	}

	private static JSONObject durationJson(double metres)
	{
		final long seconds = Math.round(metres / (SPEED_KMH / 3.6));
		final long minutes = Math.round(seconds / 60.0);
		return new JSONObject().put("value", seconds)
				.put("text", minutes >= 60 ? (minutes / 60) + " ч " + (minutes % 60) + " мин" : minutes + " мин");
	}

	/** The encoded polyline format: each coordinate as a delta in 1E-5 degrees, in 5-bit chunks. */
	static String encode(List<Place> points)
	{
		final StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (Place p : points)
		{
			final long lat = Math.round(p.lat * 1e5), lng = Math.round(p.lng * 1e5);
			encodeValue(lat - lastLat, sb);
			encodeValue(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long value, StringBuilder sb)
	{
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20)
		{
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}

	// ---------------------------------------------------------------- geocoding

	private JSONObject geocode(Map<String, String> query)
	{
		final String address = query.getOrDefault("address", "");
		final List<Place> found = new ArrayList<Place>();
		final Matcher m = LAT_LNG.matcher(address);
		if (m.matches())
			found.addAll(nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), 3));
		else
			for (Place p : places)
				if (matches(p, address))
					found.add(p);
		final JSONArray results = new JSONArray();
		for (Place p : found)
			results.put(new JSONObject().put("formatted_address", p.name)
					.put("geometry", new JSONObject().put("location", p.location())));
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	/** A known place by its name (or the start of it), or a point given as "lat,lng"; else null. */
	private Place resolve(String text)
	{
		if (text == null)
			return null;
		final Matcher m = LAT_LNG.matcher(text);
		if (m.matches())
		{
			final double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
			return new Place(nearest(lat, lng, 1).get(0).name, lat, lng);
		}
		for (Place p : places)
			if (matches(p, text))
				return p;
		return null;
	}

	private static boolean matches(Place p, String name)
	{
		return !name.isBlank() && p.name.toLowerCase().startsWith(name.trim().toLowerCase());
	}

	private List<Place> nearest(double lat, double lng, int count)
	{
		final Place point = new Place("", lat, lng);
		final List<Place> sorted = new ArrayList<Place>(places);
		sorted.sort(Comparator.comparingDouble(p -> distance(point, p)));
		return sorted.subList(0, Math.min(count, sorted.size()));
	}

	/** Great-circle distance in metres. */
	static double distance(Place a, Place b)
	{
		final double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
		final double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	// ---------------------------------------------------------------- XML services

	private String reverse(Map<String, String> query)
	{
		final Place p = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), 1).get(0);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reversegeocode><result lat=\"" + p.lat + "\" lon=\"" + p.lng + "\">"
				+ p.name + "</result></reversegeocode>";
	}

	private String exchangeRates()
	{
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><exchangerates>");
		for (String[] r : rates)
			sb.append("<row><exchangerate ccy=\"").append(r[0]).append("\" base_ccy=\"").append(r[1])
					.append("\" buy=\"").append(r[2]).append("\" sale=\"").append(r[3]).append("\"/></row>");
		return sb.append("</exchangerates>").toString();
	}

	// ---------------------------------------------------------------- HTTP
	// A plain HTTP server, one request a connection: the clients send "|" unencoded in the query,
	// which the JDK's own HTTP server refuses as a malformed URI, while the real services take it.

	private void serve()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket client = server.accept();
				final Thread t = new Thread(() -> handle(client), "ReplacementServer-request");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void handle(Socket client)
	{
		try (Socket c = client)
		{
			final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			final String[] requestLine = in.readLine().split(" ");
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
				;
			final String target = requestLine[1];
			final int q = target.indexOf('?');
			final String path = q < 0 ? target : target.substring(0, q);
			int code = 200;
			String type = "text/xml";
			byte[] body;
			try
			{
				final Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
				if (path.equals("/maps/api/directions/json") || path.equals("/maps/api/geocode/json"))
				{
					type = "application/json";
					body = (path.contains("directions") ? directions(query) : geocode(query)).toString(2).getBytes(StandardCharsets.UTF_8);
				}
				else if (path.equals("/reverse"))
					body = reverse(query).getBytes(StandardCharsets.UTF_8);
				else if (path.equals("/p24/accountorder"))
					body = exchangeRates().getBytes(StandardCharsets.UTF_8);
				else
				{
					code = 404;
					body = ("no service at " + path).getBytes(StandardCharsets.UTF_8);
				}
			}
			catch (Exception e)
			{
				code = 400;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			final OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		}
		catch (Exception e)
		{
			// the client went away
		}
	}

	/** The query's parameters, decoded. */
	private static Map<String, String> query(String raw)
	{
		final Map<String, String> params = new HashMap<String, String>();
		for (String pair : raw.split("&"))
		{
			final int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
