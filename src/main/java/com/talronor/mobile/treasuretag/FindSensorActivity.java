/*
 * Shows a lost sensor's last known position on a map and helps the user get back to it. The
 * activity gets the sensor and its lost record from the Engine by the intent's id. It draws a
 * radius circle and a marker there, and starts location updates only after the first camera
 * change. Each fix is turned into an address before the user's marker is drawn on the UI thread. A
 * directions request goes out with the static handler, and addPolyline redraws the map with a red
 * route line. When the Engine reports this same sensor connected, a found marker appears and the
 * screen closes three seconds later.
 */
package com.talronor.mobile.treasuretag;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.talronor.mobile.treasuretag.datamodel.BLEEngineObserver;
import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindSensorActivity extends FragmentActivity implements LocationHelper.LocationHelperCallback, BLEEngineObserver {
	/**
	 * Intervals in milliseconds for location updates: at most one a second, normally one every
	 * five seconds (5 × 1000).
	 */
	final private int FASTEST_INTERVAL = 1000;
	final private int UPDATE_INTERVAL = FASTEST_INTERVAL * 5;
	final private int MARKERS_PADDING_FROM_EDGE = 100;
	/**
	 * Delay between showing the found marker and closing the screen.
	 */
	final private int FOUND_TIME = 3 * 1000; // in milliseconds
	private GoogleMap mMap;
	private LatLng mTreasuretagLocation;
	private Location mMyLocation;
	private Marker mTreasuretagMarker;
	private Marker mMyLocationMarker;
	private Marker mTreasuretagFoundMarker;
	/**
	 * True until the camera has once been fitted around both the tag marker and the user's marker.
	 */
	private boolean autoMapCenter = true;
	private Sensor mSensor;
	private LostSensor mLostSensor;
	private LocationHelper locationHelper;
	/**
	 * Lets the tag's info window open by itself on the first draw only; later redraws keep the
	 * state the user left it in.
	 */
	private boolean preciosShownAtFirstTime = false;
	private Timer foundTimer;
	private TreasuretagMarkerInfoWindow mTreasuretagMarkerInfoWindow;

	/**
	 * Static, so it outlives one activity instance; onCreate points it at the current instance
	 * each time.
	 */
	private static MapDirectionHandler mHandler = new MapDirectionHandler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Engine.getInstance().addObserver(this);
		// A missing id gives -1, and the lookups below then rely on the Engine finding both a
		// sensor and a lost record for it.
		long sensorId = getIntent().getLongExtra("id", -1);
		mSensor = Engine.getInstance().getSensorById(sensorId);
		mLostSensor = Engine.getInstance().getLost(mSensor.getAddress());

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
		// Created here but not started; the first camera change in setUpMap starts it, and
		// onRestart starts it again.
		locationHelper = new LocationHelper(this, this, locationRequest);

		mTreasuretagLocation = new LatLng(mLostSensor.getLatitude(), mLostSensor.getLongitude());
		setContentView(R.layout.activity_find_sensor);
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// Location updates are first started from inside setUpMap, so without a map no fix
				// is tracked until the activity restarts.
				setUpMap();
			}
		}
		mHandler.setActivity(this);
	}

	@Override
	protected void onStop() {
		// Pairs with onRestart so that location updates stop while the screen is hidden.
		locationHelper.stop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		locationHelper.start();
	}

	@Override
	protected void onPause() {
		// NFC is subscribed only between onResume and onPause, so tag intents arrive through
		// onNewIntent only while this screen is in front.
		Engine.getInstance().stopSubscribeNfc(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Engine.getInstance().startSubscribeNfc(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the Engine so that no Bluetooth callbacks reach a destroyed activity.
		Engine.getInstance().removeObserver(this);
		super.onDestroy();
	}

	/**
	 * The product metersPerPixel * widthInPixels starts at the equator length for any width. Each
	 * pass halves it and adds one level until it is at most 400 m: 40075004 halved 16 times is
	 * about 611 m, and 17 times about 306 m, so the result is 18.
	 */
	private int calculateZoomLevel(int screenWidth) {
		double equatorLength = 40075004; // in meters
		double widthInPixels = screenWidth;
		double metersPerPixel = equatorLength / widthInPixels;
		int zoomLevel = 1;
		while ((metersPerPixel * widthInPixels) > 400) {
			metersPerPixel /= 2;
			++zoomLevel;
		}
		return zoomLevel;
	}

	/**
	 * This is where we can add markers or lines, add listeners or move the
	 * camera.
	 *
	 * This should only be called once and when we are sure that {@link #mMap}
	 * is not null.
	 */
	private void setUpMap() {
		mMap.setMyLocationEnabled(true);
		mTreasuretagMarkerInfoWindow = new TreasuretagMarkerInfoWindow(this, getLayoutInflater(), mSensor, mLostSensor);
		mMap.setInfoWindowAdapter(mTreasuretagMarkerInfoWindow);
		addTreasuretagRadius(false);
		showTreasuretag();

		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition arg0) {
				// The listener removes itself, so tracking is started by the first camera change
				// only.
				locationHelper.start();
				mMap.setOnCameraChangeListener(null);
			}
		});
	}

	private void showTreasuretag() {

		// showing treasuretag with proper zoom level
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Centres the camera on the tag's last known point, at the zoom that calculateZoomLevel
		// gives for the screen width in pixels.
		CameraPosition camPos = CameraPosition.builder().target(mTreasuretagLocation).zoom(calculateZoomLevel(size.x))
				.build();
		CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
		mMap.moveCamera(camUpdate);
	}

	private void resetMap() {
		// Info window state is read before clear(), because clear() removes the markers. The tag
		// marker must already exist; my location's marker may not, before its first address.
		boolean showTreasuretagInfoWindow = mTreasuretagMarker.isInfoWindowShown();
		boolean showMyLocationInfoWindow = mMyLocationMarker != null && mMyLocationMarker.isInfoWindowShown();
		mMap.clear();
		addTreasuretagRadius(showTreasuretagInfoWindow);
		// Passes an empty title; locationChanged sets the address again on the next fix that
		// brings a non-empty one.
		addMyLocationMarker(showMyLocationInfoWindow, "");
		// clear() removed the found marker too, so it is redrawn only if the sensor was already
		// found.
		if (mTreasuretagFoundMarker != null) {
			addFoundMarker();
		}
	}

	private void addTreasuretagRadius(boolean showInfoWindow) {
		int color = getResources().getColor(R.color.MapRadiusRed);
		// The radius in meters comes from Consts; the stroke and the fill share one colour from
		// resources.
		mMap.addCircle(new CircleOptions().center(mTreasuretagLocation).radius(Consts.TREASURETAG_RADIUS).strokeWidth(1).strokeColor(color)
				.fillColor(color));
		mTreasuretagMarker = mMap.addMarker(new MarkerOptions().position(mTreasuretagLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).anchor(0.5f, 1.0f));
		// Every clear() drops the old marker objects, so each new marker must be registered with
		// the adapter again under its kind.
		mTreasuretagMarkerInfoWindow.addMarker(mTreasuretagMarker, TreasuretagMarkerInfoWindow.TREASURETAG_MARKER);
		// Opens the window if it was open before a redraw, or on the very first draw.
		if (showInfoWindow || !preciosShownAtFirstTime) {
			preciosShownAtFirstTime = true;
			mTreasuretagMarker.showInfoWindow();
		}
	}

	private void addFoundMarker() {
		mTreasuretagFoundMarker = mMap.addMarker(new MarkerOptions().position(mTreasuretagLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).anchor(0.5f, 1.0f));
		mTreasuretagMarkerInfoWindow.addMarker(mTreasuretagFoundMarker, TreasuretagMarkerInfoWindow.TREASURETAG_FOUND_MARKER);
		mTreasuretagFoundMarker.showInfoWindow();
	}

	private void addMyLocationMarker(boolean showInfoWindow, String address) {
		// Reads the helper's last location, not the fix that locationChanged received.
		mMyLocation = locationHelper.getLastLocation();
		final LatLng myLocation = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
		// Each call adds a new marker and replaces the field; older markers are removed only by
		// mMap.clear() in resetMap.
		mMyLocationMarker = mMap.addMarker(new MarkerOptions().title(address).position(myLocation).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).anchor(0.5f, 1.0f));
		mTreasuretagMarkerInfoWindow.addMarker(mMyLocationMarker, TreasuretagMarkerInfoWindow.MY_LOCATION_MARKER);
		if (showInfoWindow) {
			mMyLocationMarker.showInfoWindow();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		final Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Intents that carry no NFC tag extra are ignored.
		if (tagFromIntent != null) {
			new NdefReaderTask(this).execute(tagFromIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.find_sensor, menu);
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		mMyLocation = location;
		// Only stores the fix and asks for its address; the marker is updated when
		// onAddressReceived comes back.
		locationHelper.getAddress(location);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_directions: {
				// With no fix yet, the item is still reported as handled, but no route is
				// requested.
				if (mMyLocation != null) {
					final LatLng myPosition = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
					final MapDirections md = new MapDirections(mHandler);
					// Requests a driving route from the user's point to the tag, sent through the
					// static handler.
					md.getDirectionPoints(myPosition, mTreasuretagLocation, "driving");
				}
				handled = true;
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	public void addPolyline(final ArrayList<LatLng> directionPoint) {
		final PolylineOptions rectLine = new PolylineOptions().width(3).color(Color.RED);

		for (int i = 0; i < directionPoint.size(); i++) {
			rectLine.add(directionPoint.get(i));
		}
		// Clearing first drops any earlier route and redraws the markers, so only the newest line
		// stays on the map.
		resetMap();
		mMap.addPolyline(rectLine);
	}

	@Override
	public void onLocationClientConnected(Bundle connectionHint) {
		locationHelper.requestLocationUpdates();
	}

	@Override
	public void onAddressReceived(final Location location, final String address) {
		// Marker and camera work is posted to the UI thread, whatever thread delivers the address.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				locationChanged(location, address);
			}
		});
	}

	private void locationChanged(Location location, String address) {
		final LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		// Fixes that arrive while the helper is stopped are ignored.
		if (locationHelper.isStarted()) {
			if (mMyLocationMarker == null) {
				addMyLocationMarker(false, address);
			} else {
				mMyLocationMarker.setPosition(myLocation);
				// An empty address keeps the previous title instead of blanking it.
				if (!address.equals("")) {
					mMyLocationMarker.setTitle(address);
				}
				// Hiding and showing again makes an open info window show the new position and
				// title.
				if (mMyLocationMarker.isInfoWindowShown()) {
					mMyLocationMarker.hideInfoWindow();
					mMyLocationMarker.showInfoWindow();
				}
			}
			// Runs once, the first time both markers exist: the camera fits both with 100 px
			// padding, and after that the user's panning is left alone.
			if (autoMapCenter) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(mTreasuretagMarker.getPosition());
				builder.include(mMyLocationMarker.getPosition());
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), MARKERS_PADDING_FROM_EDGE);
				mMap.animateCamera(cu);
				autoMapCenter = false;
			}
		}
	}

	@Override
	public void onSensorDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// do nothing
	}

	@Override
	public void onScanFinished() {
		// do nothing
	}

	@Override
	public void onConnectionStateChange(String address) {
		Sensor sensor = Engine.getInstance().getSensorByAddress(address);
		// Compares by reference, so this relies on the Engine returning the same Sensor object for
		// the address; changes on any other sensor are ignored.
		if (sensor == mSensor && mSensor.isConnected()) {
			sensorFound();
		}
	}

	private void sensorFound() {
		addFoundMarker();
		// A repeated connection restarts the three-second countdown instead of leaving two timers
		// running.
		if (foundTimer != null) {
			foundTimer.cancel();
			foundTimer = null;
		}
		if (foundTimer == null) {
			foundTimer = new Timer();
		}
		foundTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer's own thread once FOUND_TIME has passed.
				finish();
			}
		}, FOUND_TIME);
	}

	@Override
	public void onErrorOccurred(Sensor sensor, String errorTitle, String errorMessage) {
		// do nothing
	}

	@Override
	public void onServicesDiscovered(String address) {
		// do nothing
	}

	@Override
	public void onBatteryLevelRead(String sensorAddress, int batteryLevel, int prevBatteryLevel) {
		// do nothing
	}

	@Override
	public void onBluetoothStateChanged(boolean isBluetoothEnable) {
		// Losing Bluetooth closes the screen; turning it on does nothing here.
		if (isBluetoothEnable != true) {
			finish();
		}
	}

	@Override
	public void onRssiRead(String address, int rssi, int prevRssi) {
		// do nothing
	}

	@Override
	public void onConnectionTimeout(Sensor sensor) {
		// do nothing
	}

	@Override
	public void onBluetoothServiceConnected(boolean isReady) {
		// do nothing
	}

	@Override
	public void onPlayingProgressChanged(Sensor sensor) {
		// do nothing
	}

	@Override
	public void onSensorUpdated(Sensor sensor) {
		// do nothing
	}

	@Override
	public void onBluetoothInteractionStateChanged(Sensor sensor, boolean isBleUsing) {
		// do nothing
	}

	@Override
	public void onSensorRemoved(Sensor sensor) {
		// do nothing
	}
}
