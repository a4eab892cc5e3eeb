package com.talronor.mobile.treasuretag.datamodel;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.talronor.mobile.treasuretag.BluetoothLeService;
import com.talronor.mobile.treasuretag.LocationHelper;
import com.talronor.mobile.treasuretag.MainActivity;
import com.talronor.mobile.treasuretag.R;
import com.talronor.mobile.treasuretag.Utils;
import com.talronor.mobile.treasuretag.database.TreasuretagDatabaseHelper;
import com.talronor.mobile.treasuretag.datamodel.BluetoothActionItem.ACTION_TYPE;
import com.talronor.mobile.treasuretag.datamodel.Sensor.PlayMode;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
 * Process-wide singleton that also serves as callback target for location results,
 * connection-queue events and action-queue events. Almost every public method assumes init has
 * already set appContext, dbHelper and locationHelper, and many also need bluetoothLeService to be
 * bound.
 */
public class Engine implements LocationHelper.LocationHelperCallback, ConnectionQueue.ConnectionQueueListener,
		BluetoothActionQueue.BluetoothActionListener {

	/**
	 * Created lazily by getInstance and never replaced, so every caller shares the same sensor
	 * lists and queues.
	 */
	private static Engine instance = null;
	/**
	 * Monitor used only by getInstance so that concurrent first calls create a single Engine.
	 */
	private static Object locker = new Object();
	private Context appContext;
	private TreasuretagDatabaseHelper dbHelper;
	private Thread playingProgressThread;
	private Timer scanLostSensorsTimer;
	/**
	 * True only after the bound service's initialize() succeeded; observers receive the same value
	 * in onBluetoothServiceConnected.
	 */
	private boolean isBluetoothServiceReady = false;
	private LocationHelper locationHelper;
	/**
	 * Receives connect requests from the action queue and calls back onStartConnection and
	 * onConnectionTimeout; every path that ends or drops a connection removes the sensor from it.
	 */
	private ConnectionQueue connectionQueue;
	/**
	 * Runs GATT actions one at a time per sensor; every completion broadcast must call
	 * runNextAction(sensor), otherwise that sensor's later actions never start.
	 */
	private BluetoothActionQueue bleActionQueue;

	/**
	 * Bridges the asynchronous bindService call in init to the rest of the engine: sensors can
	 * only be given BluetoothDevice objects and connected once the service instance is available.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder, so the service must be bound
			// in-process, as init does.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// When initialize fails, sensors are neither configured nor connected, but observers
			// are still informed below with false.
			if (!bluetoothLeService.initialize()) {
				isBluetoothServiceReady = false;
			} else {
				isBluetoothServiceReady = true;
				configureSensors();
			}
			// Observers are notified after configureSensors has queued any connects, so they see
			// the readiness flag together with sensors that already hold devices.
			for (BLEEngineObserver observer : observers) {
				observer.onBluetoothServiceConnected(isBluetoothServiceReady);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// After this, any call that dereferences bluetoothLeService (connect, disconnect,
			// scanning, reading RSSI) fails until the service binds again.
			bluetoothLeService = null;
		}
	};

	// broadcast receiver handles results from service
	private final BroadcastReceiver bluetoothLeReceiver = new BroadcastReceiver() {
		// Dispatches on the action string and unpacks the extras the service attaches; a missing
		// gattStatus extra reads as 0, the value of BluetoothGatt.GATT_SUCCESS, so it is treated
		// as success downstream.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Scan results are forwarded with RSSI and raw scan record; deviceDiscovered also
			// reconnects known sensors that should be connected.
			if (action.equals("com.talronor.mobile.treasuretag.ACTION_SENSOR_DISCOVERED")) {
				BluetoothDevice discoveredDevice = intent
						.getParcelableExtra("discoveredDevice");
				// A missing rssi extra becomes 0 rather than a real signal reading.
				int rssi = intent
						.getIntExtra("rssi", 0);
				byte[] scanRecord = intent
						.getByteArrayExtra("scanRecord");
				deviceDiscovered(discoveredDevice, rssi, scanRecord);
			} else if (action.equals("com.talronor.mobile.treasuretag.ACTION_STOP_SCAN")) {
				scanningFinished();
			} else if (action
					.equals("com.talronor.mobile.treasuretag.ACTION_READ_REMOTE_RSSI")) {
				// Reports a remote RSSI read for a connected sensor, identified by its address
				// string rather than by a device object.
				String address = intent
						.getStringExtra("sensorAddress");
				int rssi = intent
						.getIntExtra("rssi", 0);
				rssiRead(address, rssi);
			} else if (action
					.equals("com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTED")) {
				String address = intent
						.getStringExtra("sensorAddress");
				deviceConnected(address);
			} else if (action
					.equals("com.talronor.mobile.treasuretag.ACTION_GATT_DISCONNECTED")) {
				String address = intent
						.getStringExtra("sensorAddress");
				deviceDisconnected(address);
			} else if (action.equals("com.talronor.mobile.treasuretag.ACTION_DATA_AVAILABLE")) {
				String sensorAddress = intent
						.getStringExtra("sensorAddress");
				String characteristicUuid = intent
						.getStringExtra("uuidCharacteristic");
				// notificationSource distinguishes characteristic notifications from completed
				// read requests; only the latter advance the action queue in characteristicRead.
				boolean notificationSource = intent.getBooleanExtra(
						"notificationSource", false);
				int status = intent
						.getIntExtra("gattStatus", 0);
				characteristicRead(sensorAddress, characteristicUuid,
						notificationSource, status);
			} else if (action
					.equals("com.talronor.mobile.treasuretag.ACTION_GATT_SERVICES_DISCOVERED")) {
				String sensorAddress = intent
						.getStringExtra("sensorAddress");
				int status = intent
						.getIntExtra("gattStatus", 0);
				servicesDiscovered(sensorAddress, status);
			} else if (action.equals("com.talronor.mobile.treasuretag.ACTION_DATA_WRITE")) {
				String sensorAddress = intent
						.getStringExtra("sensorAddress");
				String characteristicUuid = intent
						.getStringExtra("uuidCharacteristic");
				int status = intent
						.getIntExtra("gattStatus", 0);
				characteristicWrote(sensorAddress, characteristicUuid, status);
			} else if (action.equals("com.talronor.mobile.treasuretag.ACTION_DESCRIPTOR_WRITE")) {
				String sensorAddress = intent
						.getStringExtra("sensorAddress");
				String descriptorUuid = intent
						.getStringExtra("uuidDescriptor");
				int status = intent
						.getIntExtra("gattStatus", 0);
				descriptorWrote(sensorAddress, descriptorUuid, status);
			} else if (action
					.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// System bond broadcasts carry both states; a missing extra becomes 0, which
				// matches none of the BluetoothDevice bond constants, so bondStateChanged does no
				// bonded-state work for it.
				final int bondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE,
						0);
				final int previousBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
						0);
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The device extra is dereferenced without a check, so this branch assumes the
				// system always supplies EXTRA_DEVICE.
				final String sensorAddress = device.getAddress();
				bondStateChanged(sensorAddress, bondState, previousBondState);
			} else if (action
					.equals("com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTION_STATE_ERROR")) {
				// The default is STATE_DISCONNECTED, and connectionErrorOccurred tears the sensor
				// down whichever state arrives.
				int newState = intent.getIntExtra("connectionState",
						BluetoothProfile.STATE_DISCONNECTED);
				int status = intent
						.getIntExtra("gattStatus", 0);
				String sensorAddress = intent
						.getStringExtra("sensorAddress");
				connectionErrorOccurred(sensorAddress, newState, status);
			} else if (action
					.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// BluetoothAdapter.ERROR as the default matches neither STATE_ON nor STATE_OFF, so
				// bluetoothStateChanged ignores it.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				bluetoothStateChanged(state);
			}else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
				// A system-level ACL link to a known sensor is answered by queueing a GATT connect
				// through the overload of deviceConnected that takes a device.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				deviceConnected(device);	
			}
		
		}
	};

	/**
	 * Vector gives synchronised single calls, but iteration elsewhere is not locked, so code such
	 * as the progress thread copies it before looping.
	 */
	private Vector<Sensor> sensors = new Vector<Sensor>();
	/**
	 * Mirror of the database's lost-sensor rows, matched by sensor address; addLostSensor and
	 * removeLostSensor keep both sides in step.
	 */
	private Vector<LostSensor> lostSensors = new Vector<LostSensor>();

	/**
	 * Plain ArrayList, notified in registration order; addObserver prevents duplicates, so each
	 * observer gets every event once.
	 */
	private ArrayList<BLEEngineObserver> observers = new ArrayList<BLEEngineObserver>();
	/**
	 * LostSensor records waiting for a location fix and address; onAddressReceived fills in the
	 * address and then empties the list.
	 */
	private ArrayList<LostSensor> currentLostSensors = new ArrayList<LostSensor>();
	private BluetoothLeService bluetoothLeService;

	private MediaPlayer mediaPlayer;

	private NfcAdapter mNfcAdapter;

	/**
	 * Private so that getInstance is the only way to create an Engine; both queues receive this
	 * engine as their listener.
	 */
	private Engine() {
		connectionQueue = new ConnectionQueue(this);
		bleActionQueue = new BluetoothActionQueue(this);
	}

	/**
	 * Lazy creation with a second null check inside the lock so that two threads racing on the
	 * first call do not both construct an Engine.
	 */
	public static Engine getInstance() {
		if (instance == null) {
			synchronized (locker) {
				if (instance == null) {
					instance = new Engine();
				}
			}
		}
		return instance;
	}

	public Context getContext() {
		return appContext;
	}

	public void init(Context context) {
		// A second init while already initialised is ignored; close sets appContext back to null
		// so init can run again.
		if (appContext != null) {
			return;
		}
		appContext = context;
		addApplicationNotification();
		mNfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
		// The player is prepared once with the default sound; a failure to load it is only logged,
		// and later alerts still use this player.
		mediaPlayer = new MediaPlayer();
		try {
			Uri defaultSoundUri = Consts.HOP_SOUND_URI;
			mediaPlayer.setDataSource(context, defaultSoundUri);
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// bind to bluetooth service
		Intent gattServiceIntent = new Intent(appContext,
				BluetoothLeService.class);
		// Binding is asynchronous, so sensors get their BluetoothDevice and queued connects later,
		// in onServiceConnected, not during init.
		appContext.bindService(gattServiceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		appContext.registerReceiver(bluetoothLeReceiver,
				getGattUpdateIntentFilter());
		// Any helper left from an earlier init is closed before a fresh one is opened.
		if (dbHelper != null) {
			dbHelper.close();
		}
		dbHelper = new TreasuretagDatabaseHelper(appContext);
		try {
			dbHelper.createDataBase();
			dbHelper.openDataBase();
		} catch (IOException e) {
			// A failure to create the database ends the app with an Error, because every later
			// sensor operation needs dbHelper.
			throw new Error("Unable to create database");
		} catch (SQLException sqle) {
			throw sqle;
		}
		// Both lists are reloaded from the database so the in-memory state equals the stored state
		// after every init.
		sensors.clear();
		lostSensors.clear();
		sensors.addAll(dbHelper.getSensors());
		lostSensors.addAll(dbHelper.getLostSensors());
		// One balanced-power fix per request (setNumUpdates(1)) is enough, because each disconnect
		// only needs the position at which the tag was lost.
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(1000);
		locationRequest.setNumUpdates(1);
		locationHelper = new LocationHelper(appContext, this, locationRequest);
		// The thread must exist before any alert can be played, because playRemoteAlert
		// synchronises on it.
		playingProgressThread = getProgressAnimatorThread();
		playingProgressThread.start();
		startScanningForLost();
		// Loaded sensors start as not connected and as already set up, since only configured
		// sensors are stored; real connection state arrives through the broadcasts.
		for (int i = 0; i < sensors.size(); i++) {
			sensors.get(i).setConnected(false);
			sensors.get(i).setSetup(true);
		}
	}

	/**
	 * Posts a notification with id 0 and FLAG_NO_CLEAR, so the user cannot swipe it away; tapping
	 * it opens this app's system settings page.
	 */
	private void addApplicationNotification() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		resultIntent.setData(Uri.parse("package:"+appContext.getPackageName()));
		Utils.addNotification(
				appContext,
				0,
				appContext.getText(R.string.AppNotificationContentText)
						.toString(),
				appContext.getText(R.string.app_name).toString()
						+ " "
						+ appContext.getText(R.string.AppNotificationTitleText)
								.toString(), resultIntent, false,
				Notification.FLAG_NO_CLEAR);
	}

	/**
	 * Builds the animation thread that advances play progress; it uses its own Thread object as
	 * the monitor shared with playRemoteAlert.
	 */
	private Thread getProgressAnimatorThread() {
		Thread thread;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock is held for the thread's whole life and released only inside wait,
				// which is the only point where playRemoteAlert can take it to notify.
				synchronized (playingProgressThread) {
					while (true) {
						try {
							// One tick every 30 ms, so a sensor going from 0 to 100 finishes a
							// play after about 100 × 30 ms = 3 s unless it is stopped earlier.
							playingProgressThread.wait(30);
							boolean playing = false;
							// Iterates over a copy so that sensors added or removed on other
							// threads do not break the loop.
							for (Sensor sensor : new ArrayList<Sensor>(sensors)) {
								if (sensor.getPlayMode() != PlayMode.NOT_PLAYING) {
									sensor.setProgress(sensor.getProgress() + 1);
									playing = true;
									playingProgressChanged(sensor);
								}
								// Runs even for sensors not playing; on reaching 100 the play
								// ends, the sensor's notification is cancelled and observers see
								// progress 0.
								if (sensor.getProgress() >= 100) {
									Utils.cancelNotification(appContext, sensor);
									sensor.setPlayMode(PlayMode.NOT_PLAYING);
									sensor.setProgress(0);
									playingProgressChanged(sensor);
								}
							}
							// With nothing playing, the thread sleeps until notified instead of
							// polling every 30 ms.
							if (!playing) {
								playingProgressThread.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

		});
		return thread;
	}

	/**
	 * Attaches a BluetoothDevice from the service to every loaded sensor and queues a connect for
	 * those whose stored flag says they should be connected.
	 */
	private void configureSensors() {
		for (Sensor sensor : sensors) {
			BluetoothDevice bleDevice = bluetoothLeService
					.getRemoteDevice(sensor);
			sensor.setBluetoothDevice(bleDevice);
			if (sensor.shouldConnect()) {
				connect(sensor);
			}

		}
	}

	/**
	 * Runs in a fixed order: lost records of unconfigured sensors are removed while the sensor
	 * list still exists, because removeLostSensor looks the sensor up by address.
	 */
	public void close() {
		if (appContext == null) {
			return;
		}
		// Lost records of sensors that were never set up are dropped so they do not outlive the
		// session.
		for (Sensor sensor : sensors) {
			if (!sensor.isSetup()) {
				removeLostSensor(sensor.getAddress());
			}
		}
		if (bluetoothLeService != null) {
			bluetoothLeService.close();
		}
		// Unbinding happens after the service's own close, so the service releases its connections
		// before the engine detaches from it.
		appContext.unbindService(serviceConnection);
		stopScanningForLost();

		if (dbHelper != null) {
			dbHelper.close();
		}

		if (sensors != null) {
			sensors.clear();
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		if (bluetoothLeReceiver != null) {
			appContext.unregisterReceiver(bluetoothLeReceiver);
		}
		// Clearing appContext lets a later init run its full setup again.
		appContext = null;
		observers.clear();
		playingProgressThread = null;
	}

	/**
	 * Returns the live Vector, not a copy; changes made by the caller alter the engine's state
	 * directly.
	 */
	public List<Sensor> sensors() {
		return sensors;
	}

	/**
	 * Indexes that are too large are ignored; a negative index is passed on to elementAt.
	 */
	public void removeSensor(int entryNo) {
		if (entryNo < sensors.size()) {
			removeSensor(sensors.elementAt(entryNo));
		}
	}

	/**
	 * Always removes index 0, because each removal shifts the rest down; exceptions from one
	 * removal are discarded and the loop continues.
	 */
	public void removeAll() {
		while (!sensors.isEmpty()) {
			try {
				removeSensor(0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Linear search over the sensor list; returns null when no sensor has that id.
	 */
	public Sensor getSensorById(long id) {
		for (Sensor elem : sensors) {
			if (elem.getId() == id) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive comparison of address strings; every broadcast handler finds its
	 * sensor through this method and treats null as an unknown device.
	 */
	public Sensor getSensorByAddress(String address) {
		for (Sensor elem : sensors) {
			if (elem.getAddress().equals(address)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Returns the first lost record whose sensor address matches, or null.
	 */
	public LostSensor getLost(String address) {
		for (LostSensor elem : lostSensors) {
			if (elem.getSensorAddress().equals(address)) {
				return elem;
			}
		}
		return null;
	}

	public void removeSensor(Sensor sensor) {
		// An ongoing play is stopped and shown as stopped before the sensor disappears from the
		// list, so observers still see the final progress change.
		if (sensor.getPlayMode() != PlayMode.NOT_PLAYING) {
			sensor.setProgress(0);
			sensor.setPlayMode(PlayMode.NOT_PLAYING);
			playingProgressChanged(sensor);
		}

		// Must run before removeDevice: removeLostSensor finds the database row through
		// getSensorByAddress, which no longer finds the sensor once removeDevice has taken it out
		// of the list.
		removeLostSensor(sensor.getAddress());
		removeDevice(sensor);
		// forget remote device; if is connected
		if (sensor.isConnected() && sensor.isNokiaSensor()
				&& sensor.isSetup() && sensor.isNokiaSensorByColor()) {
			// A connected, configured sensor that passes both vendor checks is sent a
			// software-reset write instead of having its GATT closed right away.
			setSWReset(sensor);
		} else {
			if (sensor.getBluetoothGatt() != null) {
				sensor.getBluetoothGatt().close();
				sensor.setBluetoothGatt(null);
			}
		}
	}

	/**
	 * Removes the sensor from the list, the database and both queues, and deletes its custom icon;
	 * observers are notified even if sensor is null.
	 */
	private void removeDevice(Sensor sensor) {
		if (sensor != null) {
			sensors.remove(sensor);
			dbHelper.removeSensor(sensor);
			connectionQueue.removeConnection(sensor);
			bleActionQueue.removeAll(sensor.getAddress());
			Utils.removeCustomIcon(appContext, sensor.getCustomSensorIcon());
		}
		for (BLEEngineObserver observer : observers) {
			observer.onSensorRemoved(sensor);
		}
	}

	public void removeLostSensor(String address) {
		// remove lost
		if (lostSensors.remove(getLost(address))) {
			// Runs only if a lost record for this address actually existed; the database row is
			// found through the Sensor with that address.
			dbHelper.removeLostSensor(getSensorByAddress(address));
		}
	}

	/*
	 * saves changes already in collection and notify observers
	 */
	public void addSensorToDb(Sensor sensor) {
		// Only configured sensors are saved to the database, but observers are always told about
		// the update.
		if (sensor.isSetup()) {
			dbHelper.addSensor(sensor);	
		}
		for (BLEEngineObserver observer : observers) {
			observer.onSensorUpdated(sensor);	
		}		
	}

	/*
	 * add only to collection
	 */
	public void addSensors(ArrayList<Sensor> sensors) {
		// Adds sensors to the list only; each one must already have a BluetoothDevice, because
		// getBondState is read on it.
		this.sensors.addAll(sensors);
		for (Sensor sensor : sensors) {
			// A system-level bond that already exists is removed, so that the app itself drives
			// bonding later through bondSensor.
			if (sensor.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
				Utils.unpairDevice(sensor.getBluetoothDevice());
			}
		}
	}

	/*
	 * add only to collection
	 */
	public void addSensor(Sensor sensor) {
		// A missing device is resolved through the bound service, so this needs bluetoothLeService
		// to be connected.
		if (sensor.getBluetoothDevice() == null) {
			sensor.setBluetoothDevice(bluetoothLeService
					.getRemoteDevice(sensor));
		}
		sensors.add(sensor);
		if (sensor.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			Utils.unpairDevice(sensor.getBluetoothDevice());
		}
	}

	/*
	 * update data base and link loss alert; call it after updating a
	 * sensor added to collection
	 */
	public void updateSensor(Sensor sensor) {
		// Saves the sensor and then queues a link-loss write, so a change to the sensor's alert
		// setting reaches the tag when it has discovered services.
		dbHelper.updateSensor(sensor);
		setAlertLinkLoss(sensor);
	}

	/*
	 * update db only without calling observers...
	 */
	public void updateOnlyDb(Sensor sensor) {
		// Saves to the database only, with no observer notification and no GATT write; used for
		// flag changes such as shouldConnect.
		dbHelper.updateSensor(sensor);
	}
	
	/*
	 * update data base and add to collection
	 */
	public void addLostSensor(LostSensor lostSensor) {
		// Appends to the list and inserts a row; callers call removeLostSensor first so that one
		// address never has two records.
		lostSensors.add(lostSensor);
		dbHelper.addLostSensor(lostSensor);
	}

	public void updateLostSensor(LostSensor lostSensor) {
		dbHelper.updateLostSensor(lostSensor);
	}
	
	/**
	 * Lists every service broadcast handled by bluetoothLeReceiver, plus the system bond,
	 * adapter-state and ACL-connected broadcasts.
	 */
	private static IntentFilter getGattUpdateIntentFilter() {
		final IntentFilter bleIntentFilter = new IntentFilter();
		bleIntentFilter
				.addAction("com.talronor.mobile.treasuretag.ACTION_SENSOR_DISCOVERED");
		bleIntentFilter
				.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_SERVICES_DISCOVERED");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_STOP_SCAN");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTED");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_DISCONNECTED");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_READ_REMOTE_RSSI");
		bleIntentFilter
				.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTION_STATE_ERROR");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_DATA_AVAILABLE");
		bleIntentFilter
				.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_SERVICES_DISCOVERED");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_DATA_WRITE");
		bleIntentFilter.addAction("com.talronor.mobile.treasuretag.ACTION_DESCRIPTOR_WRITE");
		bleIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		bleIntentFilter
				.addAction("com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTION_STATE_ERROR");
		bleIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bleIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);		
		return bleIntentFilter;
	}

	/**
	 * Ignores an observer that is already registered, so the same observer never receives an event
	 * twice.
	 */
	public void addObserver(BLEEngineObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Removing an observer that is not registered has no effect.
	 */
	public void removeObserver(BLEEngineObserver observer) {
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}

	/**
	 * Scans for the fixed time Consts.SCANNING_FOR_NEW_SENSORS_TIME; needs the service to be
	 * bound, and the result is the service's return value.
	 */
	public boolean startScanning() {
		return bluetoothLeService.startScanning(Consts.SCANNING_FOR_NEW_SENSORS_TIME);
	}

	/**
	 * The result arrives later as ACTION_READ_REMOTE_RSSI and is handled by rssiRead.
	 */
	public void readSensorRssi(Sensor sensor) {
		bluetoothLeService.readRemoteRssi(sensor);
	}

	/*
	 * @param sensor
	 * 
	 * connect to the sensor; only adds connect action to the queue
	 */
	public void connect(Sensor sensor) {
		// The wish to connect is saved even if the sensor is already connected, so it survives
		// restarts and marks the sensor for automatic reconnection.
		sensor.setShouldConnect(true);
		updateOnlyDb(sensor);
		if (!sensor.isConnected()) {
			// Clearing this flag lets the next alert-level write completion run
			// configureDeviceAfterConnection once for this new connection.
			sensor.setSetupAfterConnection(false);
			bleActionQueue.addAction(new BluetoothActionItem(sensor,
					ACTION_TYPE.Connect));
		}
	}

	/*
	 * @param sensor
	 * 
	 * disconnect from the sensor and notify observers
	 */
	public void disconnectRemote(Sensor sensor, boolean manualDisconnect) {
		// A null sensor is ignored; the connected flag is cleared locally right away instead of
		// waiting for the disconnected broadcast.
		if (sensor != null) {
			disconnect(sensor, manualDisconnect);
			sensor.setConnected(false);
			for (BLEEngineObserver observer : observers) {
				observer.onConnectionStateChange(sensor.getAddress());
			}
		}

	}

	/*
	 * drop queued actions and disconnect through the service
	 */
	private void disconnect(Sensor sensor, boolean manualDisconnect) {
		// Only a manual disconnect of a configured sensor clears shouldConnect; automatic
		// disconnects keep it set so that scanning reconnects the sensor later.
		if (sensor.isSetup() && manualDisconnect) {
			sensor.setShouldConnect(false);
		}
		// Pending connects and actions are dropped first so that nothing restarts the link after
		// the service disconnects it.
		connectionQueue.removeConnection(sensor);
		bleActionQueue.removeAll(sensor.getAddress());
		bluetoothLeService.disconnect(sensor);
	}

	/*
	 * @param sensor
	 * 
	 * plays an alert on the sensor; adds write action to the queue and
	 * notifies playing progress thread in order to start animation
	 */
	public void playRemoteAlert(Sensor sensor, int value) {
		// The play mode is set first and the state is read under the thread's lock, so the
		// thread either sees the mode or waits for this notify.
		playAlert(sensor, value);
		if (value == Consts.IMMEDIATE_MEDIUM_ALERT || value == Consts.IMMEDIATE_NOT_DEFINED_ALERT) {
			synchronized (playingProgressThread) {
				// A thread in timed wait(30) wakes up by itself, so a notify is only needed when
				// it sits in the untimed wait() it enters when nothing is playing.
				if (playingProgressThread.getState() == Thread.State.WAITING) {
					playingProgressThread.notify();
				}
			}
		}
	}

	/**
	 * Plays the alert sound on the phone through the shared MediaPlayer prepared in init.
	 */
	public void playPhoneAlert(Sensor sensor) {
		Utils.playAlertOnPhone(appContext, mediaPlayer, sensor);
	}

	/*
	 * @param sensor
	 * 
	 * stops alert on remote sensor; adds new write action to the queue and
	 * resets the progress
	 */
	public void stopRemoteAlert(Sensor sensor) {
		// Queues a write of IMMEDIATE_NO_ALERT, which also sets the play mode to NOT_PLAYING, and
		// then shows progress 0 to observers.
		setImmediateAlert(sensor, Consts.IMMEDIATE_NO_ALERT);
		sensor.setProgress(0);
		playingProgressChanged(sensor);
	}

	/*
	 * @param sensor
	 * 
	 * play alert on the sensor; adds new write action to the queue unless
	 * the alert is played on the phone
	 */
	private void playAlert(Sensor sensor, int value) {
		// Progress restarts at 0 for every new play; the value chooses the mode:
		// IMMEDIATE_MEDIUM_ALERT rings the tag, IMMEDIATE_NOT_DEFINED_ALERT marks the phone as
		// ringing.
		Log.e("play", "setImmediateAlert");
		if (sensor != null) {
			sensor.setProgress(0);
			if (value == Consts.IMMEDIATE_MEDIUM_ALERT) {
				sensor.setPlayMode(PlayMode.FIND_ME_TAG);
			} else if (value == Consts.IMMEDIATE_NOT_DEFINED_ALERT) {
				sensor.setPlayMode(PlayMode.FIND_ME_PHONE);
			}
			// The phone-side value is never written to the tag; every other value is sent as an
			// immediate-alert write.
			if (value != Consts.IMMEDIATE_NOT_DEFINED_ALERT) {
				// setImmediateAlert
				setImmediateAlert(sensor, value);
			}
		}
	}

	/*
	 * @param sensor
	 * 
	 * @param alertLevel
	 * 
	 * add write action to the queue
	 */
	private void setImmediateAlert(Sensor sensor, int alertLevel) {
		// The play mode follows the level written: medium means the tag is ringing, no-alert means
		// stopped; other levels keep the current mode.
		if (alertLevel == Consts.IMMEDIATE_MEDIUM_ALERT) {
			sensor.setPlayMode(PlayMode.FIND_ME_TAG);
		} else if (alertLevel == Consts.IMMEDIATE_NO_ALERT) {
			sensor.setPlayMode(PlayMode.NOT_PLAYING);
		}

		if (sensor != null) {
			// Nothing is queued until the GATT has discovered services; before that the mode has
			// changed but the tag does not ring.
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic immediateAlertLevelCharact = getImmediateAlertCharacteristic(sensor);
				if (immediateAlertLevelCharact != null) {
					// The alert level is written as a single byte.
					immediateAlertLevelCharact.setValue(new byte[] { (byte) alertLevel });
					// The write is sent without a response.
					immediateAlertLevelCharact
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					bleActionQueue.addCharacteristic(sensor,
							immediateAlertLevelCharact, ACTION_TYPE.Write);
				}
			}
		}
	}

	@Override
	public void onLocationClientConnected(Bundle bundle) {
		// Asks for updates only once the location client is connected, which happens after
		// locationHelper.start in deviceDisconnected.
		locationHelper.requestLocationUpdates();
	}

	/**
	 * Every lost record waiting for a position gets the same fix, and the address lookup started
	 * here later completes them through onAddressReceived.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// get address...
		locationHelper.getAddress(location);
		// Each record is saved with its coordinates and marked fixed, and observers get the
		// matching Sensor, which is null if it was removed meanwhile.
		for (LostSensor lostSensor : currentLostSensors) {
			lostSensor.setLatitude(location.getLatitude());
			lostSensor.setLongitude(location.getLongitude());
			lostSensor.setLocationFixed(true);
			updateLostSensor(lostSensor);
			Sensor sensor = getSensorByAddress(lostSensor.getSensorAddress());
			for (BLEEngineObserver observer : observers) {
				observer.onSensorUpdated(sensor);
			}
		}
	}

	/*
	 * device discovered or updated
	 */
	private void deviceDiscovered(BluetoothDevice bluetoothDevice, int rssi,
			byte[] scanRecord) {
		// Observers see every scan result, including devices that are not known sensors.
		for (BLEEngineObserver observer : observers) {
			observer.onSensorDiscovered(bluetoothDevice, rssi, scanRecord);
		}

		// A known, configured sensor that should be connected but is not gets a connect queued as
		// soon as a scan sees it; this is how lost tags reconnect.
		Sensor sensor = getSensorByAddress(bluetoothDevice.getAddress());
		if (sensor != null && sensor.shouldConnect() && !sensor.isConnected()
				&& sensor.isSetup()) {
			connect(sensor);
		}
	}

	private void scanningFinished() {
		for (BLEEngineObserver observer : observers) {
			observer.onScanFinished();
		}
	}

	/**
	 * RSSI reads for unknown addresses are dropped; observers get both the new and the previous
	 * value, for example 70 after 60, so they can tell whether signal grew or shrank.
	 */
	private void rssiRead(String address, int rssi) {
		Sensor sensor = getSensorByAddress(address);
		if (sensor != null) {
			int prevRssi = sensor.getRssi();
			sensor.setRssi(rssi);
			for (BLEEngineObserver observer : observers) {
				observer.onRssiRead(address, rssi, prevRssi);
			}
		}
	}

	/*
	 * connected gatt server
	 */
	private void deviceConnected(String address) {
		// Connects for addresses that are not in the sensor list are ignored.
		Sensor sensor = getSensorByAddress(address);
		if (sensor == null) {
			return;
		}
		// update sensor
		sensor.setShouldConnect(true);
		// The flags are reset so a sensor that timed out or was out of range counts as reachable
		// again.
		sensor.setConnected(true);
		sensor.setCannotConnect(false);
		sensor.setOutOfRange(false);
		// The connect is complete, so its entry leaves the connection queue.
		connectionQueue.removeConnection(sensor);
		for (BLEEngineObserver observer : observers) {
			observer.onConnectionStateChange(sensor.getAddress());
		}
		// remove loss sensor if is the case
		removeLostSensor(sensor.getAddress());
	}
	
	/**
	 * Reacts to the system ACL-connected broadcast by queueing a GATT connect for a known sensor.
	 */
	protected void deviceConnected(BluetoothDevice device) {
		Sensor sensor = getSensorByAddress(device.getAddress());
		if (sensor != null) {
			connect(sensor);
		}
	}

	/**
	 * A GATT state error is handled like an automatic disconnect, so shouldConnect stays set and
	 * the sensor can reconnect later.
	 */
	private void connectionErrorOccurred(String sensorAddress, int newState,
			int status) {
		Log.e("Engine", "connectionErrorOccurred newState: " + newState
				+ " status: " + status);
		Sensor sensor = getSensorByAddress(sensorAddress);
		if (sensor == null) {
			return;
		}
		// Clearing the flag first means observers never see the sensor as connected during the
		// teardown.
		sensor.setConnected(false);
		disconnectRemote(sensor, false);
		// A fresh BluetoothDevice is fetched from the service for the next connect attempt.
		sensor.setBluetoothDevice(bluetoothLeService.getRemoteDevice(sensor));
		for (BLEEngineObserver observer : observers) {
			observer.onConnectionStateChange(sensorAddress);
		}
	}

	/**
	 * Closes any GATT, drops queued work and marks the sensor disconnected before queueing a new
	 * connect; used when service discovery or a required write fails.
	 */
	private void reconnect(Sensor sensor) {
		if (sensor.getBluetoothGatt() != null) {
			sensor.getBluetoothGatt().close();
			sensor.setBluetoothGatt(null);
		}
		connectionQueue.removeConnection(sensor);
		bleActionQueue.removeAll(sensor.getAddress());
		sensor.setConnected(false);
		connect(sensor);
	}

	/*
	 * try to pair the sensor
	 */
	private void bondSensor(Sensor sensor) {
		// Queues a link-loss alert-level write of LINK_LOSS_HIGH_ALERT; its completion is what
		// starts configureDeviceAfterConnection in characteristicWrote.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic linkLossAlertLevelCharact = getLinkLossAlertCharacteristic(sensor);
				if (linkLossAlertLevelCharact != null) {
					// The write only happens after services are known; a missing link-loss
					// characteristic reports an error to observers and queues nothing.
					linkLossAlertLevelCharact.setValue(new byte[] { Consts.LINK_LOSS_HIGH_ALERT });
					bleActionQueue.addCharacteristic(sensor,
							linkLossAlertLevelCharact, ACTION_TYPE.Write);
				} else {
					broadcastError(sensor, ERROR_TYPE.FAILURE_CHARACTERISTIC);
				}
			}
		}
	}

	/*
	 * services discovered: bond the sensor on success, otherwise reconnect
	 */
	private void servicesDiscovered(String address, int status) {
		// Discovery results for unknown addresses are ignored.
		Sensor sensor = getSensorByAddress(address);
		if (sensor == null) {
			return;
		}
		// Advances the queue whatever the status, because the discovery step has finished in
		// either case.
		bleActionQueue.runNextAction(sensor);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A short 200 ms pause blocks the broadcast thread before observers and the first
			// write see the new services.
			Utils.sleep(200);
			for (BLEEngineObserver observer : observers) {
				observer.onServicesDiscovered(address);
			}
			bondSensor(sensor);
		} else {
			// Failed discovery leads to a full reconnect instead of continuing with incomplete
			// services.
			reconnect(sensor);
		}
	}

	/*
	 * bond state changed
	 */
	private void bondStateChanged(String address, int bondState,
			int previousBondState) {

		// Every bond change refreshes observers; only a change to BOND_BONDED does more work.
		Log.e("Engine", "bondStateChanged from "+previousBondState+" to "+bondState+" address: "+address);	
		
		Sensor sensor = getSensorByAddress(address);
		if (sensor != null) {

			for (BLEEngineObserver observer : observers) {
				observer.onSensorUpdated(sensor);
			}			
			// When bonding ends, a pending alert-level write held back by canRunAlertLevelAction
			// may now go ahead.
			if (bondState == BluetoothDevice.BOND_BONDED) {
				// run a pending alert level write
				BluetoothActionItem lastAction = bleActionQueue
						.getNextAction(sensor);
				// Only a next action that writes the alert-level characteristic is started here;
				// other next actions keep waiting.
				if (lastAction != null && lastAction.getCharacteristic() != null) {
					if (lastAction
							.getCharacteristic()
							.getUuid()
							.toString()
							.equalsIgnoreCase(
									Consts.CHARACTERISTIC_ALERT_LEVEL)) {
						bleActionQueue.runNextAction(sensor);
					}
				}
				// Configured sensors passing both vendor checks have their application flag read
				// again after bonding.
				if(sensor.isSetup() && sensor.isNokiaSensor() && sensor.isNokiaSensorByColor())
					checkRemoteNokiaApplicationFlag(sensor);
				// resume actions stopped while bonding
				Log.e("Engine - bondStateChanged","check for stopped action call");
				// Resumes actions stopped by canRunAlertLevelAction while a sensor was bonding.
				bleActionQueue.checkForStoppedActions();
			}
		}
	}

	private void characteristicWrote(String address, String characteristicUuid,
			int status) {
		Sensor sensor = getSensorByAddress(address);
		// The queue moves on before the outcome is handled, so the next write can start while this
		// one is processed.
		bleActionQueue.runNextAction(sensor);
		if (sensor != null) {
			// An unconfigured sensor is dropped as soon as the limit of configured sensors is
			// reached.
			if (sensor != null && !sensor.isSetup() && !canConfigureNext()) {
				disconnectRemote(sensor, true);
			} else {
				// The first alert-level write after a connection, for a sensor that is configured
				// or waiting for setup, starts the post-connection configuration; the cleared
				// setupAfterConnection flag keeps it to once per connection.
				if (characteristicUuid
						.equalsIgnoreCase(Consts.CHARACTERISTIC_ALERT_LEVEL)
						&& !sensor.isSetupAfterConnection()
						&& (sensor.isRequestSetup() || sensor.isSetup())) {
					configureDeviceAfterConnection(address);
				} else if (characteristicUuid
						.equalsIgnoreCase(Consts.CHARACTERISTIC_TREASURETAG_TREASURETAG_APPLICATION_FROM_NOKIA)) {
					applicationNokiaWrote(sensor, status);
				}
			}
		}
	}

	/**
	 * A successful write of the application flag completes first-time setup; a failed one leads to
	 * a reconnect.
	 */
	private void applicationNokiaWrote(Sensor sensor, int status) {
		if (sensor != null) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// setUp nokia sensor finished
				setUpNokiaSensorFinished(sensor);
			} else {
				reconnect(sensor);
			}
		}
	}

	/**
	 * Saves the sensor only the first time, so a repeated write completion does not add it again.
	 */
	private void setUpNokiaSensorFinished(Sensor sensor) {
		if (!sensor.isSetup()) {
			// first time we setUp this nokia sensor...
			sensor.setSetup(true);
			addSensorToDb(sensor);
		}
	}

	/**
	 * Descriptor writes only advance the queue; their outcome is not checked.
	 */
	private void descriptorWrote(String address, String descriptorUuid,
			int status) {
		Sensor sensor = getSensorByAddress(address);
		bleActionQueue.runNextAction(sensor);
	}

	/**
	 * Called from the progress thread as well as from broadcast handlers, so observers receive
	 * progress changes on both threads.
	 */
	protected void playingProgressChanged(Sensor sensor) {
		for (BLEEngineObserver observer : observers) {
			observer.onPlayingProgressChanged(sensor);
		}
	}

	/*
	 * called when sensor was connected... set sensor characteristics..
	 */
	private void configureDeviceAfterConnection(String address) {
		// Reached once per connection, from the alert-level write completion or from
		// saveSensorConfigurationFirstTime.
		Log.e("Engine", "configureDeviceAfterConnection");
		Sensor sensor = getSensorByAddress(address);
		// Marked right away so later alert-level writes in this connection do not start
		// configuration again.
		sensor.setSetupAfterConnection(true);
		// A sensor waiting for first setup goes through setupSensor; a configured one passing both
		// vendor checks first has its application flag read, and every other sensor goes straight
		// to characteristic setup.
		if (!sensor.isSetup() && sensor.isRequestSetup()) {
			// setup sensor
			setupSensor(sensor);
		} else {
			// For those sensors, characteristic setup continues only after the flag read
			// completes, through characteristicRead and checkNokiaApplicationFlag.
			if (sensor.isSetup() && sensor.isNokiaSensor() && sensor.isNokiaSensorByColor()) {
				checkRemoteNokiaApplicationFlag(sensor);
			} else {
				setSensorCharacteristicsAfterConnection(sensor);
			}
		}
		// notify observers
		for (BLEEngineObserver observer : observers) {
			observer.onSensorUpdated(sensor);
		}
	}

	/*
	 * check remote nokia application for sensors
	 */
	private void checkNokiaApplicationFlag(Sensor sensor) {
		// Runs after the application-flag read succeeded: the characteristic being present lets
		// setup go on; otherwise observers get an error and the sensor is disconnected manually.
		BluetoothGattCharacteristic nokiaApplicationCharact = getNokiaApplicationCharacteristic(sensor);
		if (nokiaApplicationCharact != null) {
			setSensorCharacteristicsAfterConnection(sensor);
		} else {
			Log.e("Check nokia application", " missing characteristic");
			broadcastError(sensor, ERROR_TYPE.FAILURE_CHARACTERISTIC);
			disconnectRemote(sensor, true);
		}
	}

	/*
	 * called the first time a sensor is joined; requests its setup
	 */
	public void saveSensorConfigurationFirstTime(Sensor sensor) {
		// Marks the sensor as waiting for setup; configuration runs now only if the sensor has no
		// queued BLE work or its device is currently bonding, otherwise the alert-level write
		// completion starts it.
		sensor.setRequestSetup(true);
		// For sensors passing both vendor checks that are not yet bonded, bonding is started
		// first: by the alert-level write if connected, or by a queued connect otherwise.
		if(!isSensorUsingBle(sensor) || sensor.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDING){
			if (sensor.isNokiaSensor() && sensor.isNokiaSensorByColor()) {
				saveNokiaSensorFirstTime(sensor);
			}
			configureDeviceAfterConnection(sensor.getAddress());
		}
	}

	private void saveNokiaSensorFirstTime(Sensor sensor) {
		int state = sensor.getBluetoothDevice().getBondState();
		if(state != BluetoothDevice.BOND_BONDED){
			if(sensor.isConnected()){
				bondSensor(sensor);
			}else{
				connect(sensor);
			}		
		}
	}

	/**
	 * Counts the sensors marked as set up; it is compared with Consts.MAX_CONFIGURED_SENSORS.
	 */
	private int countConfiguredSensors() {
		int configuredSensors = 0;
		for (Sensor sensor : sensors) {
			if (sensor.isSetup()) {
				configuredSensors++;
			}
		}
		return configuredSensors;

	}

	/**
	 * True while fewer sensors are set up than Consts.MAX_CONFIGURED_SENSORS allows; once the
	 * count reaches the limit, new sensors are disconnected during configuration.
	 */
	public boolean canConfigureNext() {
		return countConfiguredSensors() < Consts.MAX_CONFIGURED_SENSORS;
	}

	/*
	 * set sensors characteristics
	 */
	private void setupSensor(Sensor sensor) {
		// Over the limit, the sensor is disconnected manually, which clears shouldConnect only if
		// it was already set up.
		if (canConfigureNext()) {
			// Sensors passing both vendor checks become set up only after the application-flag
			// write succeeds, whereas others are set up and saved right away.
			if (sensor.isNokiaSensor() && sensor.isNokiaSensorByColor()) {
				setNokiaTreasuretagApplication(sensor);
				readRemoteSensorColor(sensor);
			} else {
				sensor.setSetup(true);
				addSensorToDb(sensor);
			}
			// notify observers
			for (BLEEngineObserver observer : observers) {
				observer.onSensorUpdated(sensor);
			}
			setSensorCharacteristicsAfterConnection(sensor);
		} else {
			disconnectRemote(sensor, true);
		}
	}

	/**
	 * Queues a read of the color characteristic; the value is handled in readSensorColor when
	 * ACTION_DATA_AVAILABLE arrives.
	 */
	private void readRemoteSensorColor(Sensor sensor) {
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic sensorColorCharact = getSensorColorCharacteristic(sensor);					
				bleActionQueue.addCharacteristic(sensor, sensorColorCharact,
						ACTION_TYPE.Read);
			}
		}
	}
	
	/*
	 * read sensor color (it should be called by notification after calling
	 * readRemoteSensorColor)
	 */
	private void readSensorColor(Sensor sensor) {
		// Builds "#" followed by the first four bytes of the value, each formatted by
		// Utils.getHexValue; the value must hold at least four bytes.
		BluetoothGattCharacteristic sensorColorCharact = getSensorColorCharacteristic(sensor);
		String color = "#";
		if (sensorColorCharact != null) {
			color += Utils.getHexValue(sensorColorCharact.getValue()[0]);
			color += Utils.getHexValue(sensorColorCharact.getValue()[1]);
			color += Utils.getHexValue(sensorColorCharact.getValue()[2]);
			color += Utils.getHexValue(sensorColorCharact.getValue()[3]);
		} else {
			// Without the characteristic the color stays "#", which is still saved and shown to
			// observers.
			broadcastError(sensor, ERROR_TYPE.FAILURE_CHARACTERISTIC);
		}
		sensor.setBackgroundColor(color);
		updateOnlyDb(sensor);
		// notify observers
		for (BLEEngineObserver observer : observers) {
			observer.onSensorUpdated(sensor);
		}
	}

	/*
	 * set link loss alert characteristic, battery value characteristic, audio
	 * stopped characteristic, nokia key press characteristic
	 */
	private void setSensorCharacteristicsAfterConnection(Sensor sensor) {
		// link loss
		setAlertLinkLoss(sensor);
		// battery
		setBatteryNotification(sensor);
		// read initial value for battery
		readRemoteBatteryLevel(sensor);
		// Audio-stop and key-press notifications exist only on sensors passing both vendor checks.
		if (sensor.isNokiaSensor() && sensor.isNokiaSensorByColor()) {
			// audio stopped
			setAudioStoppedNotification(sensor, true);
			// sensor key pressed
			setNokiaKeyPressNotification(sensor, true);
			// The default resource color as "#" plus Integer.toHexString of the int; a color of
			// 0xFF336699, for example, gives "#ff336699", compared case-sensitively with the
			// stored color.
			String defaultColor = String.format("#%s",
					Integer.toHexString(appContext.getResources().getColor(
							R.color.DefaultSensorColor)));
			if(sensor.getBackgroundColor().equals(defaultColor)){
				// The color is read from the tag only while the stored color still equals the
				// default.
				readRemoteSensorColor(sensor);
			}
		}
	}

	/*
	 * set alert link loss
	 */
	public void setAlertLinkLoss(Sensor sensor) {
		// Writes LINK_LOSS_HIGH_ALERT if the sensor's alert setting is on, otherwise
		// LINK_LOSS_NO_ALERT; a missing link-loss characteristic reports an error.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic linkLossAlertLevelCharact = getLinkLossAlertCharacteristic(sensor);
				if (linkLossAlertLevelCharact != null) {
					linkLossAlertLevelCharact.setValue(new byte[] { (byte) (sensor
							.isSensorAlert() ? Consts.LINK_LOSS_HIGH_ALERT : Consts.LINK_LOSS_NO_ALERT) });
					bleActionQueue.addCharacteristic(sensor,
							linkLossAlertLevelCharact, ACTION_TYPE.Write);
				} else {
					broadcastError(sensor, ERROR_TYPE.FAILURE_CHARACTERISTIC);
				}
			}
		}
	}

	/*
	 * set notification on battery level
	 */
	private void setBatteryNotification(Sensor sensor) {
		// Queues enabling notification locally and then the descriptor writes that enable it on
		// the tag; both steps are needed for level changes to arrive.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic batteryLevelCharact = getBatteryLevelCharacteristic(sensor);
				if (batteryLevelCharact != null) {
					bleActionQueue.addCharacteristic(sensor,
							batteryLevelCharact, ACTION_TYPE.Notify, true);
					setDescriptorsForNotification(sensor, batteryLevelCharact,
							true);
				}
			}
		}
	}

	/*
	 * set detection of audio stopped by sensor: set notification on the
	 * audio stop characteristic
	 */
	private void setAudioStoppedNotification(Sensor sensor, boolean enable) {
		// Same two steps as for battery, with the enable flag passed on so the notification can
		// also be switched off.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic audioStopCharact = getAudioStopCharacteristic(sensor);
				if (audioStopCharact != null) {
					bleActionQueue.addCharacteristic(sensor, audioStopCharact,
							ACTION_TYPE.Notify, enable);
					setDescriptorsForNotification(sensor, audioStopCharact,
							enable);
				}
			}
		}
	}

	/*
	 * set detection of key press from sensor: set notification on the
	 * key press characteristic
	 */
	private void setNokiaKeyPressNotification(Sensor sensor, boolean enable) {
		// The enable parameter is passed only to the descriptor writes; the local notify action is
		// always queued as enabled.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic nokiaPressKeyCharact = getNokiaKeyPressCharacteristic(sensor);
				if (nokiaPressKeyCharact != null) {
					bleActionQueue.addCharacteristic(sensor,
							nokiaPressKeyCharact, ACTION_TYPE.Notify, true);
					setDescriptorsForNotification(sensor, nokiaPressKeyCharact,
							true);
				}
			}
		}
	}

	/**
	 * Every descriptor of the characteristic gets the enable or disable value and its own queued
	 * write, each finished by a descriptor-write broadcast.
	 */
	private void setDescriptorsForNotification(Sensor sensor,
			BluetoothGattCharacteristic characteristic, boolean enable) {
		List<BluetoothGattDescriptor> descriptors = characteristic
				.getDescriptors();
		if (descriptors != null) {
			for (BluetoothGattDescriptor blDescriptor : descriptors) {
				blDescriptor
						.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				bleActionQueue.addDescriptor(sensor, blDescriptor);
			}
		}
	}

	/*
	 * write the treasuretag application flag to a Nokia sensor
	 */
	private void setNokiaTreasuretagApplication(Sensor sensor) {
		// Writes the constant TREASURETAG_APPLICATION_FROM_NOKIA; its completion goes to
		// applicationNokiaWrote, which finishes first-time setup.
		if (sensor != null) {
			if (sensor.getBluetoothGatt() != null
					&& sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic treasuretagNokiaAppCharact = getNokiaApplicationCharacteristic(sensor);
				if (treasuretagNokiaAppCharact != null) {
					treasuretagNokiaAppCharact.setValue(new byte[] { Consts.TREASURETAG_APPLICATION_FROM_NOKIA });
					bleActionQueue.addCharacteristic(sensor,
							treasuretagNokiaAppCharact, ACTION_TYPE.Write);
				} else {
					broadcastError(sensor, ERROR_TYPE.FAILURE_CHARACTERISTIC);
				}
			}
		}
	}

	/*
	 * should be called if is nokia sensor and is connected and is configured
	 */
	private void setSWReset(Sensor sensor) {

		// Precondition: the sensor has a GATT, because getService is called on it without a check.
		UUID nokiaConfigurationServiceUuid = UUID
				.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		UUID swResetCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_TREASURETAG_SW_RESET);
		BluetoothGattService nokiaConfigurationService = sensor
				.getBluetoothGatt().getService(nokiaConfigurationServiceUuid);
		if (nokiaConfigurationService != null) {
			BluetoothGattCharacteristic swResetCharact = nokiaConfigurationService
					.getCharacteristic(swResetCharactUuid);
			if (swResetCharact != null) {
				// Pending actions are dropped so the reset write of 1 is the only queued
				// operation; when the service or characteristic is missing, the GATT is closed
				// instead.
				bleActionQueue.removeAll(sensor.getAddress());
				swResetCharact.setValue(new byte[] { 1 });
				bleActionQueue.addCharacteristic(sensor, swResetCharact,
						ACTION_TYPE.Write);
			} else {
				if (sensor.getBluetoothGatt() != null) {
					sensor.getBluetoothGatt().close();
					sensor.setBluetoothGatt(null);
				}
			}
		} else {
			if (sensor.getBluetoothGatt() != null) {
				sensor.getBluetoothGatt().close();
				sensor.setBluetoothGatt(null);
			}
		}
	}

	/**
	 * Disconnects for unknown addresses are ignored.
	 */
	private void deviceDisconnected(String address) {
		Sensor sensor = getSensorByAddress(address);
		if (sensor != null) {
			sensor.setConnected(false);
			// The GATT is closed and released so the next connect starts from a fresh one.
			if (sensor.getBluetoothGatt() != null) {
				sensor.getBluetoothGatt().close();
				sensor.setBluetoothGatt(null);
			}
			// A play in progress ends because the tag can no longer be reached.
			if (sensor.getPlayMode() != PlayMode.NOT_PLAYING) {
				sensor.setPlayMode(PlayMode.NOT_PLAYING);
				sensor.setProgress(0);
				playingProgressChanged(sensor);
			}
			bleActionQueue.removeAll(sensor.getAddress());
			connectionQueue.removeConnection(sensor);			
			// Only a configured sensor that was meant to stay connected counts as out of range and
			// raises the chosen phone sound and vibration.
			if (sensor.shouldConnect() && sensor.isSetup()) {
				sensor.setOutOfRange(true);
				if (sensor.isPhoneAlert()) {
					Utils.playAlertOnPhone(appContext, mediaPlayer, sensor);
				}
				if (sensor.isVibratePhoneAlert()) {
					Utils.vibratePhone(appContext);
				}
				// In the background a notification is also posted, with the sensor's id as
				// notification id and extras that open MainActivity on that sensor.
				if (Utils.isApplicationSentToBackground(appContext)
						&& (sensor.isVibratePhoneAlert() || sensor
								.isPhoneAlert())) {
					Intent resultIntent = new Intent(appContext,
							MainActivity.class);
					resultIntent.putExtra("id", sensor.getId());
					resultIntent.putExtra("notificationPush", true);

					resultIntent
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
					Utils.addNotification(appContext, sensor.getId(), String
							.format(appContext.getText(
									R.string.NLPreciousHaveYouLeftBehindToastText)
									.toString(), sensor.getName()), "",
							resultIntent, true, 0);
				}
			}		 
			// A lost record is kept unless the last connect attempt timed out; onConnectionTimeout
			// sets cannotConnect for configured sensors, so failed attempts do not overwrite where
			// the tag was last seen.
			if (!sensor.isCannotConnect() && sensor.isSetup()){
				LostSensor lostSensor = new LostSensor();
				lostSensor.setSensorAddress(address);
				lostSensor.setLastSeen(System.currentTimeMillis());
				// The old record is removed first so that each address keeps exactly one lost
				// record, stamped with the time of this disconnect.
				removeLostSensor(address);
				addLostSensor(lostSensor);
				currentLostSensors.add(lostSensor);
				// Starts the location client the first time, later only asks for another update;
				// the fix arrives in onLocationChanged.
				if (!locationHelper.isStarted()) {
					locationHelper.start();
				} else {
					locationHelper.requestLocationUpdates();
				}
			}
				
			for (BLEEngineObserver observer : observers) {
				observer.onConnectionStateChange(address);
			}
		}
	}

	private void characteristicRead(String sensorAddress,
			String characteristicUuid, boolean notificationSource, int status) {
		Sensor sensor = getSensorByAddress(sensorAddress);
		// Data for an unknown address only clears that address's queued actions.
		if (sensor == null) {
			bleActionQueue.removeAll(sensorAddress);
		} else {
			// Notifications come unasked, so only completed read requests move the queue on.
			if (!notificationSource) {
				bleActionQueue.runNextAction(sensor);
			}
			// An unconfigured sensor over the configured-sensor limit is disconnected instead of
			// having its data handled.
			if (sensor != null && !sensor.isSetup() && !canConfigureNext()) {
				disconnectRemote(sensor, true);
			} else {
				if (characteristicUuid
						.equalsIgnoreCase(Consts.CHARACTERISTIC_BATTERY_LEVEL)) {
					// Observers get the new and the previous level; the stored level changes
					// before they are called.
					int batteryLevel = readBatteryLevel(sensor);
					int prevBatteryLevel = sensor.getBatteryLevel();
					sensor.setBatteryLevel(batteryLevel);
					for (BLEEngineObserver observer : observers) {
						observer.onBatteryLevelRead(sensorAddress,
								batteryLevel, prevBatteryLevel);
					}
					// raise notification
					if (notificationSource
							&& Utils.isApplicationSentToBackground(appContext)) {
						if (sensor.getBatteryLevel() < Consts.BATTERY_LEVEL_LOW) {
							batteryLowLevelReached(sensor);
						}
					}
				} else if (characteristicUuid
						.equalsIgnoreCase(Consts.CHARACTERISTIC_TREASURETAG_AUDIO_STOPPED_FIND_ME_NOTIFICATION)) {
					// The tag reports that it stopped sounding, so the play animation is ended.
					audioStopped(sensor);
				} else if (characteristicUuid
						.equalsIgnoreCase(Consts.CHARACTERISTIC_TREASURETAG_TREASURETAG_APPLICATION_FROM_NOKIA)) {
					// A failed read of the application flag leads to a reconnect instead of
					// continuing setup.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						// check if this sensor application (use expected
						// values)
						checkNokiaApplicationFlag(sensor);
					} else {
						reconnect(sensor);
					}
				} else if (characteristicUuid.equalsIgnoreCase(Consts.CHARACTERISTIC_TREASURETAG_ACCESSORY_COLOR)) {
					readSensorColor(sensor);
				} else if (characteristicUuid.equalsIgnoreCase(Consts.CHARACTERISTIC_TREASURETAG_NOKIA_KEY_PRESS)) {
					// A key-press notification from the tag makes the phone ring.
					findMePhone(sensor);
				}
			}
		}
	}
	
	/**
	 * Sounds and vibrates the phone, adds a background notification for the sensor, and sets the
	 * sensor's play mode to FIND_ME_PHONE without writing to the tag.
	 */
	private void findMePhone(Sensor sensor){
		Utils.playAlertOnPhone(appContext, mediaPlayer, sensor);
		Utils.vibratePhone(appContext);
		if (Utils.isApplicationSentToBackground(appContext)) {
			Intent resultIntent = new Intent(appContext, MainActivity.class);
			resultIntent.putExtra("id", sensor.getId());
			resultIntent.putExtra("notificationPush", true);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			Utils.addNotification(appContext, sensor.getId(), String.format(
					appContext.getText(
							R.string.NLPreciousTagRingingToastText)
							.toString(), sensor.getName()), "",
					resultIntent, true, 0);
		}
		// Using the phone-only value starts the progress animation and wakes the progress thread.
		playRemoteAlert(sensor, Consts.IMMEDIATE_NOT_DEFINED_ALERT);
	}
		

	/**
	 * Posts a notification under the sensor's id that opens MainActivity on that sensor.
	 */
	private void batteryLowLevelReached(Sensor sensor) {
		Intent resultIntent = new Intent(appContext, MainActivity.class);
		resultIntent.putExtra("id", sensor.getId());
		resultIntent.putExtra("notificationPush", true);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		Utils.addNotification(
				appContext,
				sensor.getId(),
				appContext.getText(R.string.NLPreciousTagBatteryLowText)
						.toString(), "", resultIntent, true, 0);
	}

	/**
	 * Queues a read of the application-flag characteristic; characteristicRead passes the result
	 * to checkNokiaApplicationFlag.
	 */
	private void checkRemoteNokiaApplicationFlag(Sensor sensor) {
		BluetoothGattCharacteristic nokiaApplicationCharacteristic = getNokiaApplicationCharacteristic(sensor);
		bleActionQueue.addCharacteristic(sensor,
				nokiaApplicationCharacteristic, ACTION_TYPE.Read);
	}

	/*
	 * stop animation and update play mode to not playing
	 */
	private void audioStopped(Sensor sensor) {
		// Same end state as a finished animation: not playing, progress 0, observers notified.
		sensor.setPlayMode(Sensor.PlayMode.NOT_PLAYING);
		sensor.setProgress(0);
		playingProgressChanged(sensor);
	}

	/**
	 * Returns null if there is no GATT or the characteristic is missing; only a missing service
	 * reports an error to observers.
	 */
	private BluetoothGattCharacteristic getNokiaApplicationCharacteristic(
			Sensor sensor) {
		UUID nokiaConfigurationServiceUuid = UUID
				.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		UUID nokiaApplicationCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_TREASURETAG_TREASURETAG_APPLICATION_FROM_NOKIA);
		BluetoothGattCharacteristic nokiaApplicationCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService nokiaService = sensor.getBluetoothGatt()
					.getService(nokiaConfigurationServiceUuid);
			if (nokiaService != null) {
				nokiaApplicationCharact = nokiaService
						.getCharacteristic(nokiaApplicationCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return nokiaApplicationCharact;
	}

	/**
	 * Returns 0 when the characteristic or its value is missing, so observers may see 0 before a
	 * real reading arrives.
	 */
	private int readBatteryLevel(Sensor sensor) {
		BluetoothGattCharacteristic batteryCharacteristic = getBatteryLevelCharacteristic(sensor);
		int level = 0;
		if (batteryCharacteristic != null
				&& batteryCharacteristic.getValue() != null) {
			// Only the first byte counts, turned into a decimal string by Utils.getDecimalValue
			// and parsed back to an int.
			String batteryLevel = Utils.getDecimalValue(batteryCharacteristic
					.getValue()[0]);
			level = Integer.parseInt(batteryLevel);
		}
		return level;
	}

	/*
	 * read battery level
	 */
	public boolean readRemoteBatteryLevel(Sensor sensor) {
		// Returns false without a sensor or GATT; otherwise true only if a read was queued.
		return sensor != null && sensor.getBluetoothGatt() != null ? addReadBatteryCharacteristicAction(sensor)
				: false;
	}

	/**
	 * A ConcurrentModificationException while reading the services is swallowed and reported as
	 * false, meaning nothing was queued.
	 */
	private boolean addReadBatteryCharacteristicAction(Sensor sensor) {
		boolean added = false;
		try {
			if (sensor.getBluetoothGatt().getServices().size() > 0) {
				BluetoothGattCharacteristic batteryLevelCharact = getBatteryLevelCharacteristic(sensor);
				if (batteryLevelCharact != null) {
					bleActionQueue.addCharacteristic(sensor,
							batteryLevelCharact, ACTION_TYPE.Read);
					added = true;
				}
			}
		} catch (ConcurrentModificationException e) {
		}
		return added;
	}

	/**
	 * Unlike the other lookups, a missing battery service is silent: it returns null without
	 * reporting an error.
	 */
	private BluetoothGattCharacteristic getBatteryLevelCharacteristic(
			Sensor sensor) {
		UUID batteryServiceUuid = UUID.fromString(Consts.SERVICE_BATTERY);
		UUID batteryLevelCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_BATTERY_LEVEL);
		BluetoothGattCharacteristic batteryLevelCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService batteryService = sensor.getBluetoothGatt()
					.getService(batteryServiceUuid);
			if (batteryService != null) {
				batteryLevelCharact = batteryService
						.getCharacteristic(batteryLevelCharactUuid);
			} 
		}
		return batteryLevelCharact;
	}

	/**
	 * The link-loss and immediate-alert lookups use the same alert-level characteristic UUID and
	 * differ only in the service searched.
	 */
	private BluetoothGattCharacteristic getLinkLossAlertCharacteristic(
			Sensor sensor) {
		UUID linkLossServiceUuid = UUID.fromString(Consts.SERVICE_LINK_LOSS);
		UUID alertLevelCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_ALERT_LEVEL);
		BluetoothGattCharacteristic linkLossAlertLevelCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService linkLossService = sensor.getBluetoothGatt()
					.getService(linkLossServiceUuid);
			if (linkLossService != null) {
				linkLossAlertLevelCharact = linkLossService
						.getCharacteristic(alertLevelCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return linkLossAlertLevelCharact;
	}

	/**
	 * Looks up the alert-level characteristic in the immediate-alert service; a missing service
	 * reports an error to observers and returns null.
	 */
	private BluetoothGattCharacteristic getImmediateAlertCharacteristic(
			Sensor sensor) {
		UUID immediateAlertServiceUuid = UUID
				.fromString(Consts.SERVICE_IMMEDIATE_ALERT);
		UUID alertLevelCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_ALERT_LEVEL);

		BluetoothGattCharacteristic immediateAlertLevelCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService immediateAlertService = sensor.getBluetoothGatt()
					.getService(immediateAlertServiceUuid);
			if (immediateAlertService != null) {
				immediateAlertLevelCharact = immediateAlertService
						.getCharacteristic(alertLevelCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return immediateAlertLevelCharact;
	}

	/**
	 * Looks in the vendor configuration service, as the audio-stop, key-press, application-flag
	 * and reset lookups also do.
	 */
	private BluetoothGattCharacteristic getSensorColorCharacteristic(
			Sensor sensor) {
		UUID nokiaConfigurationServiceUuid = UUID
				.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		UUID sensorColorCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_TREASURETAG_ACCESSORY_COLOR);
		BluetoothGattCharacteristic sensorColorCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService nokiaConfigurationService = sensor
					.getBluetoothGatt().getService(
							nokiaConfigurationServiceUuid);
			if (nokiaConfigurationService != null) {
				sensorColorCharact = nokiaConfigurationService
						.getCharacteristic(sensorColorCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return sensorColorCharact;
	}

	/**
	 * Returns null if there is no GATT or no characteristic; a missing service also reports an
	 * error to observers.
	 */
	private BluetoothGattCharacteristic getAudioStopCharacteristic(Sensor sensor) {
		UUID nokiaConfigurationServiceUuid = UUID
				.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		UUID audioStopCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_TREASURETAG_AUDIO_STOPPED_FIND_ME_NOTIFICATION);
		BluetoothGattCharacteristic audioStopCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService nokiaService = sensor.getBluetoothGatt()
					.getService(nokiaConfigurationServiceUuid);
			if (nokiaService != null) {
				audioStopCharact = nokiaService
						.getCharacteristic(audioStopCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return audioStopCharact;
	}

	/**
	 * Returns null if there is no GATT or no characteristic; a missing service also reports an
	 * error to observers.
	 */
	private BluetoothGattCharacteristic getNokiaKeyPressCharacteristic(
			Sensor sensor) {
		UUID nokiaConfigurationServiceUuid = UUID
				.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		UUID nokiaKeyPressCharactUuid = UUID
				.fromString(Consts.CHARACTERISTIC_TREASURETAG_NOKIA_KEY_PRESS);
		BluetoothGattCharacteristic nokiaKeyPressCharact = null;
		if (sensor != null && sensor.getBluetoothGatt() != null) {
			BluetoothGattService nokiaService = sensor.getBluetoothGatt()
					.getService(nokiaConfigurationServiceUuid);
			if (nokiaService != null) {
				nokiaKeyPressCharact = nokiaService
						.getCharacteristic(nokiaKeyPressCharactUuid);
			} else {
				broadcastError(sensor, ERROR_TYPE.FAILURE_SERVICE);
			}
		}
		return nokiaKeyPressCharact;
	}

	/**
	 * Reflects the last onServiceConnected result; it is not reset when the service disconnects.
	 */
	public boolean isBLEServiceReady() {
		return isBluetoothServiceReady;
	}

	/*
	 * return true if the sensor was added to connect queue or is written a
	 * characteristic false if the queue is empty
	 */
	public boolean isSensorConnecting(Sensor sensor) {
		// The answer comes entirely from the action queue's own bookkeeping for this sensor.
		return bleActionQueue.isSensorConnecting(sensor);
	}

	public boolean isSensorUsingBle(Sensor sensor) {
		// True while the action queue holds any work for this sensor;
		// saveSensorConfigurationFirstTime uses this to choose whether to configure now or after
		// the next alert-level write.
		return bleActionQueue.isAnyAction(sensor);
	}

	private void startScanningForLost() {
		// Any earlier timer is cancelled first so only one periodic scan schedule exists.
		stopScanningForLost();
		scanLostSensorsTimer = new Timer();
		// After SCANNING_FOR_LOST_SENSORS_DELAY and then every SCANNING_FOR_LOST_SENSORS_INTERVAL,
		// on the timer's own thread, a scan starts only if some sensor counts as lost.
		scanLostSensorsTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.e("Scanning For Lost","start scanning for lost sensors");
				if (isAnyLostSensor()) {
					Log.e("Scanning For Lost","run scanning");
					startScanning();
				}
			}
		}, Consts.SCANNING_FOR_LOST_SENSORS_DELAY, Consts.SCANNING_FOR_LOST_SENSORS_INTERVAL);
	}

	/**
	 * A sensor counts as lost when it is set up and should be connected but is not.
	 */
	protected boolean isAnyLostSensor() {
		for (Sensor sensor : sensors) {
			if (sensor.shouldConnect() && !sensor.isConnected() && sensor.isSetup()) {
		      return true;
			}	
		}
		return false;
	}

	/**
	 * Cancelled timers cannot be reused, so the field is cleared and startScanningForLost creates
	 * a new one.
	 */
	private void stopScanningForLost() {
		if (scanLostSensorsTimer != null) {
			this.scanLostSensorsTimer.cancel();
			this.scanLostSensorsTimer = null;
		}
	}

	private enum ERROR_TYPE {
		FAILURE_CHARACTERISTIC, FAILURE_SERVICE
	}

	/**
	 * Every observer receives the same localised title and message.
	 */
	private void broadcastError(Sensor sensor, ERROR_TYPE errorType) {
		String errorTitle = 
		appContext.getText(R.string.NLPreciousServiceInstallFailedTitle).toString();		
		String errorMessage = 
		appContext.getText(R.string.NLPreciousTryAgainButtonText).toString();		
		for (BLEEngineObserver observer : observers) {
			observer.onErrorOccurred(sensor, errorTitle, errorMessage);		
		}

	}

	@Override
	public void onConnectionTimeout(Sensor sensor) {
		// Only configured sensors are marked as unable to connect; deviceDisconnected then skips
		// writing a lost record for them.
		if (sensor.isSetup()) {
			sensor.setCannotConnect(true);	 
		}	
		// The GATT is disconnected and closed here because no disconnected broadcast is waited for
		// after a timeout.
		if (sensor.getBluetoothGatt() != null) {
			sensor.getBluetoothGatt().disconnect();
			sensor.getBluetoothGatt().close();
			sensor.setBluetoothGatt(null);
		}
		// Moves the queue on so the sensor's later actions do not wait forever for the failed
		// connect.
		bleActionQueue.runNextAction(sensor);
		for (BLEEngineObserver observer : observers) {
			if (observer != null) {
				observer.onConnectionTimeout(sensor);	
			}
		}
	}

	/**
	 * Called by ConnectionQueue when a queued connection is due; an already connected sensor is
	 * just removed from that queue.
	 */
	@Override
	public void onStartConnection(Sensor sensor) {
		if (!sensor.isConnected()) {
			bluetoothLeService.connect(sensor);
		} else {
			connectionQueue.removeConnection(sensor);
		}
	}

	@Override
	public void runNextAction(BluetoothActionItem item) {
		// Waits 75 ms on the calling thread before each action starts.
		Utils.sleep(75);
		// An action that does not start produces no completion broadcast, so the queue is advanced
		// here to avoid stalling.
		boolean initializeAction = false;
		if (item.isCharacteristic()) {
			initializeAction = runCharacteristicAction(item);
		} else {
			if (item.getActionType() == ACTION_TYPE.Connect) {
				initializeAction = connectionQueue.addConnection(item
						.getSensor());
			} else {
				// Anything that is neither a characteristic action nor a connect is treated as a
				// descriptor write.
				initializeAction = bluetoothLeService.writeDescriptor(
						item.getSensor(), item.getDescriptor());
			}
		}
		if (!initializeAction) {
			bleActionQueue.runNextAction(item.getSensor());
		}
	}

	private boolean runCharacteristicAction(BluetoothActionItem item) {
		boolean initializeAction = false;
		if (item.getActionType() == ACTION_TYPE.Write) {
			if (canRunAlertLevelAction(item)) {
				initializeAction = bluetoothLeService.writeCharacteristic(
						item.getSensor(), item.getCharacteristic());
			} else {
				// Counted as started so the queue is not advanced; the stopped action resumes
				// through checkForStoppedActions when bonding completes.
				initializeAction = true;
				bleActionQueue.stopAction(item);
			}
		} else if (item.getActionType() == ACTION_TYPE.Read) {
			initializeAction = bluetoothLeService.readCharacteristic(
					item.getSensor(), item.getCharacteristic());
		} else if (item.getActionType() == ACTION_TYPE.Notify) {
			initializeAction = bluetoothLeService
					.setCharacteristicNotification(item.getSensor(),
							item.getCharacteristic(),
							item.isNotificationEnable());
			// Enabling a notification is handled without waiting for a completion broadcast, so
			// the queue is advanced right away.
			bleActionQueue.runNextAction(item.getSensor());
		}
		return initializeAction;
	}

	/*
	 * Returns false for a link loss alert level write on an unbonded Nokia
	 * sensor while any sensor is bonding.
	 */
	private boolean canRunAlertLevelAction(BluetoothActionItem item) {
		// Every sensor must already have a BluetoothDevice, because its bond state is read here.
		boolean canRun = true;
		boolean isAnyBondingSensor = false;
		for (Sensor sensor : sensors) {
			if (sensor.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
				isAnyBondingSensor = true;
				Log.e("Engine - canRunAlertLevelAction", "sensor is bounding " + sensor.getBluetoothDevice().getAddress());
				break;
			}
		}
		// Holds the write back only when all conditions meet: alert-level UUID, a sensor passing
		// both vendor checks that is not bonded, and some sensor currently bonding.
		if (item.getCharacteristic().getUuid().toString()
				.equalsIgnoreCase(Consts.CHARACTERISTIC_ALERT_LEVEL)
				&& item.getSensor().isNokiaSensor() && item.getSensor().getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED && isAnyBondingSensor && item.getSensor().isNokiaSensorByColor()) {
			Log.e("Engine - canRunAlertLevelAction","false " + item.getSensor().getBluetoothDevice().getAddress());
			canRun = false;
		} else {
			Log.e("Engine - canRunAlertLevelAction","true " + item.getSensor().getBluetoothDevice().getAddress());
			canRun = true;
		}
		return canRun;
	}

	@Override
	public void onAddressReceived(Location location, String address) {
		// One address per lost event is enough, so location updates stop right away.
		locationHelper.stop();
		for (LostSensor lostSensor : currentLostSensors) {
			lostSensor.setNearbyAddress(address);
			updateLostSensor(lostSensor);
		}
		// Emptying the list means later fixes only update records from later disconnects.
		currentLostSensors.clear();
	}

	public void startSubscribeNfc(Activity activity) {
		if (mNfcAdapter != null) {
			// Routes NFC tags to the given activity while it is in the foreground; call
			// stopSubscribeNfc with the same activity to end this.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				ndef.addDataType(Consts.NFC_PAIRING_RECORD_TYPE);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			IntentFilter[] intentFiltersArray = new IntentFilter[] { ndef, };
			// Tag technology lists are accepted if either NfcF or NfcA matches.
			String[][] techListsArray = new String[][] { new String[] { NfcF.class.getName() }, new String[]{ NfcA.class.getName() } };
			mNfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techListsArray);
		}
	}
	
	protected void bluetoothStateChanged(int state)
	{
		switch(state)
		{
		// When the adapter turns off, every GATT is closed and connected sensors are disconnected
		// as not manual, so shouldConnect stays set and they reconnect when Bluetooth comes back.
		case BluetoothAdapter.STATE_OFF:
			for (Sensor sensor : sensors) {
				// forget remote device; if is connected 
				if (sensor.getBluetoothGatt() != null){					
					sensor.getBluetoothGatt().close();
					sensor.setBluetoothGatt(null);
				}		
				if(sensor.isConnected())
				{
					disconnectRemote(sensor, false);
				}
				connectionQueue.removeConnection(sensor);
				bleActionQueue.removeAll(sensor.getAddress());
				}
		
			// Observers are told only after all sensors have been torn down; other adapter states
			// such as turning on or off are ignored.
			this.bluetoothStateChanged(false);	
			break;
		case BluetoothAdapter.STATE_ON:
			this.bluetoothStateChanged(true);
			break;
		}
	}
	
	/**
	 * Tells observers whether Bluetooth is now on (true) or off (false).
	 */
	protected void bluetoothStateChanged(boolean enable)
	{
		for (BLEEngineObserver observer : observers) {
			observer.onBluetoothStateChanged(enable);
		}
	}

	/**
	 * Turns off the foreground NFC routing set up by startSubscribeNfc; does nothing when the
	 * device has no NFC adapter.
	 */
	public void stopSubscribeNfc(Activity activity) {
		if (mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(activity);
		}
	}

	/**
	 * False for a null sensor or a sensor without a device; otherwise true only in state
	 * BOND_BONDED.
	 */
	public boolean isSensorBounded(Sensor sensor) {
		return sensor != null && sensor.getBluetoothDevice() != null
				&& sensor.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Vibrates the phone with the application context saved in init.
	 */
	public void vibratePhone() {
		Utils.vibratePhone(appContext);
	}

	/**
	 * Passes the action queue's busy or idle state for a sensor on to every observer.
	 */
	@Override
	public void bluetoothInteractionChanged(Sensor sensor, boolean isBleUsing) {		
			for (BLEEngineObserver observer : observers) {
				observer.onBluetoothInteractionStateChanged(sensor, isBleUsing);		
			}
		}
}
