/*
 * Stand-in for Google Play services (not served by any registry here): the old location client. It hands on
 * to Android's LocationManager: connect reports onConnected later on the main thread, updates
 * come from every enabled provider as the request asks, and the last location is the newest fix
 * any provider knows.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager locationManager;
	private final ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();
	private boolean connected;

	/**
	 * failedListener is never stored or called, so onConnectionFailed never fires here, whereas
	 * the library reports unavailable Play services through it.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener listener : requests.values()) {
			locationManager.removeUpdates(listener);
		}
		requests.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * This method has no connected check, unlike the library, which throws IllegalStateException
	 * before onConnected has fired. Priority and fastest interval are ignored here.
	 */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			private int delivered;

			@Override
			public void onLocationChanged(Location location) {
				if (requests.get(listener) != this) {
					return;
				}
				if (++delivered >= request.getNumUpdates()) {
					removeLocationUpdates(listener);
				}
				listener.onLocationChanged(location);
			}
		};
		requests.put(listener, forward);
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = requests.remove(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		}
	}
}
