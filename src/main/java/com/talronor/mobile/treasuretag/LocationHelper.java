/*
 * Wraps a Play services LocationClient so that callers get connection, location and address events
 * through one LocationHelperCallback. start() connects the client, and onConnected then tells the
 * callback. The callback may then call requestLocationUpdates(), which needs a connected client.
 * Each fix reaches onLocationChanged and is passed straight on to the callback. getAddress() looks
 * up an address on a background thread and delivers it to the callback on the UI thread. stop()
 * removes updates and disconnects, and the same client object is reused by a later start().
 */
package com.talronor.mobile.treasuretag;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Location helper
 * 
 */
public class LocationHelper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	// ***************************************** SUBCLASSES & INTERFACES ****************************************

	public interface LocationHelperCallback {
		void onLocationChanged(Location location);

		void onAddressReceived(Location location, String address);

		void onLocationClientConnected(Bundle connectionHint);
	}

	/**
	 * Runs the address lookup off the UI thread and keeps the location in a field so onPostExecute
	 * can return it together with the address. An AsyncTask runs only once, so getAddress creates
	 * a new instance for each call.
	 */
	private class AddressReceiver extends AsyncTask<Location, Integer, String> {

		private Location currLocation;

		@Override
		protected String doInBackground(Location... params) {
			// Only the first location passed to execute is used.
			currLocation = params[0];
			String address = Utils.getAddress(context, currLocation);
			return address;
		}

		@Override
		protected void onPostExecute(String address) {
			callback.onAddressReceived(currLocation, address);
		}
	}

	// ************************************************* FIELDS *************************************************

	private Context context;
	private LocationClient locationClient;
	private LocationHelperCallback callback;
	private LocationRequest locationRequest;

	// ************************************************ METHODS *************************************************

	public LocationHelper(Context context, LocationHelperCallback callback,	LocationRequest locationRequest) {
		this.context = context;
		this.callback = callback;
		this.locationRequest = locationRequest;
		// The helper serves as both the connection listener and the failure listener for the
		// client.
		locationClient = new LocationClient(context, this, this);
	}

	/**
	 * Stop location updating
	 */
	public void stop() {
		// Updates are removed only while the client is connected, so stop() on a client that never
		// connected does nothing.
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
	}

	/**
	 * Start location updating
	 */
	public void start() {
		if (locationClient == null)
			locationClient = new LocationClient(context, this, this);
		locationClient.connect();
	}

	/**
	 * @return last known location
	 */
	public Location getLastLocation() {
		return locationClient.getLastLocation();
	}

	/**
	 * @return whether the location client is connected
	 */
	public boolean isStarted() {
		return locationClient.isConnected();
	}

	/**
	 * @return locationRequest
	 */
	public LocationRequest getLocationRequest() {
		return locationRequest;
	}

	/**
	 * Request periodic location updates
	 */
	public void requestLocationUpdates() {
		Log.i("LocationHelper", "getCurrentLocation");
		// Updates go to this helper's onLocationChanged, using the request given to the
		// constructor.
		locationClient.requestLocationUpdates(locationRequest, this);
	}

	public void getAddress(Location location) {
		new AddressReceiver().execute(location);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("LocationHelper", "onLocationChanged");
		callback.onLocationChanged(location);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i("LocationHelper", "onConnectionFailed");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("LocationHelper", "onConnected");

		callback.onLocationClientConnected(connectionHint);
	}

	@Override
	public void onDisconnected() {
		Log.i("LocationHelper", "onDisconnected");

	}

}
