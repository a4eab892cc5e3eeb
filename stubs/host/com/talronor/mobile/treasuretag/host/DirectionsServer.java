/*
 * Stand-in for the directions web service behind MapDirections (a server that can't be had
 * here): an HTTP server on 127.0.0.1 that answers a route from origin to destination in two
 * steps, first along the latitude, then along the longitude, in the service's JSON format.
 */
package com.talronor.mobile.treasuretag.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsServer {
	public static final String PATH = "/maps/api/directions/json";
	private final HttpServer server;
	private int requests;

	public DirectionsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::answer);
		server.start();
	}

	/** The address to give MapDirections through its setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public int getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		requests++;
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		String body;
		int code = 200;
		try {
			double[] origin = point(query.get("origin"));
			double[] destination = point(query.get("destination"));
			double[] corner = { destination[0], origin[1] };
			// Each step carries only its start and end locations. The public Directions service
			// also gives each step a distance, a duration, instructions and a polyline, and it
			// requires an API key, which this server never checks.
			body = String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[%s,%s]}]}]}",
					step(origin, corner), step(corner, destination));
		} catch (RuntimeException e) {
			code = 400;
			body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static double[] point(String text) {
		String[] parts = text.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static String step(double[] from, double[] to) {
		return String.format(Locale.US, "{\"start_location\":{\"lat\":%f,\"lng\":%f},\"end_location\":{\"lat\":%f,\"lng\":%f}}",
				from[0], from[1], to[0], to[1]);
	}
}
