package com.talronor.mobile.treasuretag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Asks the directions web service for a route and hands its points to the handler as message 1
 * with an ArrayList of LatLng under "directionPoints". A failed request sends nothing.
 */
public class MapDirections {

	/** System property naming the service; runs and tests point it at this machine. */
	public static final String SERVICE_URL_PROPERTY = "treasuretag.directions.url";
	private static final String DEFAULT_SERVICE_URL = "https://maps.googleapis.com/maps/api/directions/json";

	private final Handler handler;

	public MapDirections(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Runs off the UI thread; mode is the travel mode, such as "driving".
	 */
	public void getDirectionPoints(final LatLng start, final LatLng end, final String mode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<LatLng> points = readRoute(new JSONObject(request(start, end, mode)));
					Message message = handler.obtainMessage(1);
					Bundle data = new Bundle();
					data.putSerializable("directionPoints", points);
					message.setData(data);
					handler.sendMessage(message);
				} catch (Exception e) {
					Log.e("MapDirections", "no route: " + e);
				}
			}
		}).start();
	}

	private String request(LatLng start, LatLng end, String mode) throws Exception {
		String url = String.format(Locale.US, "%s?origin=%f,%f&destination=%f,%f&sensor=false&units=metric&mode=%s",
				System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL), start.latitude, start.longitude,
				end.latitude, end.longitude, mode);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The route's points: the first step's start, then the end of every step of every leg.
	 */
	private ArrayList<LatLng> readRoute(JSONObject answer) throws Exception {
		if (!"OK".equals(answer.getString("status"))) {
			throw new IllegalStateException(answer.getString("status"));
		}
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		JSONArray legs = answer.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		for (int i = 0; i < legs.length(); i++) {
			JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
			for (int j = 0; j < steps.length(); j++) {
				if (points.isEmpty()) {
					points.add(readPoint(steps.getJSONObject(j).getJSONObject("start_location")));
				}
				points.add(readPoint(steps.getJSONObject(j).getJSONObject("end_location")));
			}
		}
		return points;
	}

	private LatLng readPoint(JSONObject location) throws Exception {
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}
}
