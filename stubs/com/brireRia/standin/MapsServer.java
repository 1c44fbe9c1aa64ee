/**
 * Stand-in for the two web services the map screen calls: the directions service that
 * MapService.calculateRoute2 reads as KML (ApplicationSettings.directionsServiceUrl) and the
 * elevation service that Utility's elevation look-ups read as JSON
 * (ApplicationSettings.elevationServiceUrl). The real services cannot be had here, so this small
 * HTTP server on 127.0.0.1 answers in their forms with values it computes:
 * - GET /directions?saddr=LAT,LNG&daddr=LAT,LNG&...: a straight line from saddr to daddr sampled
 *   into ROUTE_POINTS points, as KML GeometryCollection/LineString/coordinates, tuples "lng,lat,0"
 *   separated by single spaces.
 * - GET /elevation?locations=LAT,LNG|LAT,LNG... or ?path=LAT,LNG|LAT,LNG&samples=N (the "|" may
 *   come URL-encoded): {"results":[{"elevation":h,"location":{"lat":..,"lng":..},"resolution":1}],
 *   "status":"OK"}, the path sampled evenly from its first to its last point, with
 *   h = 100 + 1000*|sin(lat)*cos(lng)| (degrees); a request it cannot read gets status
 *   "INVALID_REQUEST" and no results.
 * Start: MapsServer.start(0) (a free port) and set the two ApplicationSettings URLs to
 * directionsUrl and elevationUrl; or from a shell: java -cp CLASSES com.brireRia.standin.MapsServer [port]
 */
package com.brireRia.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapsServer implements Runnable {
	public static final int ROUTE_POINTS = 11;

	private final ServerSocket socket;
	public final String directionsUrl;
	public final String elevationUrl;
	/** Path and query of each request, as sent. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private MapsServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		String base = "http://127.0.0.1:" + socket.getLocalPort();
		directionsUrl = base + "/directions";
		elevationUrl = base + "/elevation";
	}

	public static MapsServer start(int port) throws IOException {
		MapsServer server = new MapsServer(port);
		Thread thread = new Thread(server, "MapsServer");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public static double height(double lat, double lng) {
		return 100 + 1000 * Math.abs(Math.sin(Math.toRadians(lat)) * Math.cos(Math.toRadians(lng)));
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(new Runnable() {
					public void run() {
						answer(client);
					}
				}).start();
			} catch (IOException e) {
				// the server socket was closed
			}
		}
	}

	private void answer(Socket client) {
		try {
			client.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String line = in.readLine();
			for (String header = line; header != null && header.length() > 0; header = in.readLine())
				;
			if (line == null)
				return;	// a connection opened but never used
			String target = line.split(" ")[1];
			requests.add(target);
			String body;
			String type = "application/json";
			int status = 200;
			Map<String, String> q = query(target);
			if (target.startsWith("/directions")) {
				double[] from = point(q.get("saddr"));
				double[] to = point(q.get("daddr"));
				if (from == null || to == null) {
					status = 400;
					body = "";
				} else {
					StringBuilder coords = new StringBuilder();
					for (int i = 0; i < ROUTE_POINTS; i++) {
						double f = i / (ROUTE_POINTS - 1.0);
						coords.append(i > 0 ? " " : "").append(String.format(Locale.US, "%.6f,%.6f,0", from[1] + f * (to[1] - from[1]), from[0] + f * (to[0] - from[0])));
					}
					type = "application/vnd.google-earth.kml+xml";
					body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><Placemark><name>Route</name>"
							+ "<GeometryCollection><LineString><coordinates>" + coords + "</coordinates></LineString></GeometryCollection></Placemark></Document></kml>";
				}
			} else if (target.startsWith("/elevation")) {
				body = elevations(q);
			} else {
				status = 404;
				body = "";
			}
			byte[] bytes = body.getBytes("UTF-8");
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			// a broken request is dropped
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static String elevations(Map<String, String> q) {
		StringBuilder results = new StringBuilder();
		try {
			String list = q.containsKey("path") ? q.get("path") : q.get("locations");
			String[] parts = list.split("\\|");
			double[][] points = new double[parts.length][];
			for (int i = 0; i < parts.length; i++)
				if ((points[i] = point(parts[i])) == null)
					throw new IllegalArgumentException(parts[i]);
			if (q.containsKey("path")) {
				int samples = Integer.parseInt(q.get("samples"));
				double[] a = points[0], b = points[points.length - 1];
				points = new double[samples][];
				for (int i = 0; i < samples; i++) {
					double f = samples > 1 ? i / (samples - 1.0) : 0;
					points[i] = new double[] { a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]) };
				}
			}
			for (double[] p : points)
				results.append(results.length() > 0 ? "," : "").append(String.format(Locale.US,
						"{\"elevation\":%.4f,\"location\":{\"lat\":%.6f,\"lng\":%.6f},\"resolution\":1.0}", height(p[0], p[1]), p[0], p[1]));
		} catch (Exception e) {
			return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		return "{\"results\":[" + results + "],\"status\":\"OK\"}";
	}

	private static Map<String, String> query(String target) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		int at = target.indexOf('?');
		if (at >= 0)
			for (String pair : target.substring(at + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	/** "lat,lng" as {lat, lng}, or null. */
	private static double[] point(String text) {
		try {
			String[] p = text.split(",");
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (Exception e) {
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		MapsServer server = new MapsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("directionsServiceUrl = " + server.directionsUrl);
		System.out.println("elevationServiceUrl = " + server.elevationUrl);
		server.run();
	}
}
