/*
 * What Android itself does for the app, done on Robolectric (the host's part): the BLE feature,
 * an enabled adapter, GPS and network location on, the alarm sound's media info, and binding
 * BluetoothLeService when the app asks for it.
 */
package com.talronor.mobile.treasuretag.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.talronor.mobile.treasuretag.BluetoothLeService;
import com.talronor.mobile.treasuretag.MainActivity;
import com.talronor.mobile.treasuretag.datamodel.Consts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {
	private static ServiceController<BluetoothLeService> service;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A phone with or without Bluetooth LE; Bluetooth and GPS are on.
	 */
	public static void prepare(boolean bluetoothLe) {
		Application app = app();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		addMediaInfo(Consts.HOP_SOUND_URI);
		service = Robolectric.buildService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.get().onBind(null));
	}

	/** Lets the media player open a sound. */
	public static void addMediaInfo(Uri sound) {
		// Every registered sound gets a duration of 1000 ms and no preparation delay, where
		// Android's player takes both from the media itself.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Starts MainActivity as the launcher does. The service it binds is created before the
	 * connection arrives, as Android does for BIND_AUTO_CREATE.
	 */
	public static ActivityController<MainActivity> start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		service.create();
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	/** A location fix from GPS and the network. */
	public static void fix(double latitude, double longitude) {
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// Both providers report the same point with 10 m accuracy, while on a device GPS and
			// network positions usually differ.
			location.setAccuracy(10);
			shadowOf(locationManager).simulateLocation(location);
		}
		idle();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main thread. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for work on other threads (timers, tasks, the network) until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 5000);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		boolean done = condition.getAsBoolean();
		for (long waited = 0; waited < millis && !done; waited += 25) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idle();
			done = condition.getAsBoolean();
		}
		return done;
	}
}
