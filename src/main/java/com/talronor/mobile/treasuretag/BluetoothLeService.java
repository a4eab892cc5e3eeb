/*
 * A bound Android service that runs Bluetooth LE scans and per-sensor GATT connections, turning
 * each scan result and GATT callback it handles into a broadcast Intent built from the action and
 * extra-name constants below. Clients bind, get the service through LocalBinder, and must call
 * initialize() before scanning or connecting, because it creates the Handler, adapter and retry
 * map those paths use. Each Sensor holds its own BluetoothGatt handle: connect() creates it, while
 * the disconnect and error callbacks and close() close and clear it. One shared GATT callback
 * finds the sensor by device address through the Engine singleton and starts service discovery on
 * connection, retrying failed discovery a fixed number of times before disconnecting.
 */
package com.talronor.mobile.treasuretag;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

import java.util.HashMap;

public class BluetoothLeService extends Service
{
	/**
	 * Extra key for a boolean on ACTION_DATA_AVAILABLE: true when the broadcast comes from a
	 * notification in onCharacteristicChanged, false when it comes from a read in
	 * onCharacteristicRead.
	 */
	public static final String NOTIFICATION_SOURCE = "notificationSource";
	public static final String ACTION_START_SCAN = "com.talronor.mobile.treasuretag.ACTION_START_SCAN";
	public static final String ACTION_STOP_SCAN = "com.talronor.mobile.treasuretag.ACTION_STOP_SCAN";
	public static final String ACTION_GATT_CONNECTED = "com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_CONNECTION_STATE_ERROR = "com.talronor.mobile.treasuretag.ACTION_GATT_CONNECTION_STATE_ERROR";
	public static final String ACTION_GATT_DISCONNECTED = "com.talronor.mobile.treasuretag.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.talronor.mobile.treasuretag.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.talronor.mobile.treasuretag.ACTION_DATA_AVAILABLE";
	public static final String ACTION_DATA_WRITE = "com.talronor.mobile.treasuretag.ACTION_DATA_WRITE";

	public static final String ACTION_READ_REMOTE_RSSI = "com.talronor.mobile.treasuretag.ACTION_READ_REMOTE_RSSI";
	public static final String ACTION_DESCRIPTOR_WRITE = "com.talronor.mobile.treasuretag.ACTION_DESCRIPTOR_WRITE";
	public static final String ACTION_SENSOR_DISCOVERED = "com.talronor.mobile.treasuretag.ACTION_SENSOR_DISCOVERED";

	/**
	 * Extra names put on the broadcasts; DISCOVERED_SENSOR carries the BluetoothDevice itself,
	 * while SENSOR_ADDRESS carries only the address string.
	 */
	public static final String UUID_CHARACTERISTIC = "uuidCharacteristic";
	public static final String UUID_DESCRIPTOR = "uuidDescriptor";
	public static final String GATT_STATUS = "gattStatus";
	public static final String RSSI = "rssi";
	public static final String SCAN_RECORD = "scanRecord";
	public static final String SCAN_PERIOD = "scanPeriod";
	public static final String DISCOVERED_SENSOR = "discoveredDevice";
	public static final String CONNECTION_STATE = "connectionState";
	public static final String SENSOR = "sensor";
	public static final String SENSOR_ADDRESS = "sensorAddress";

	private final static String TAG = BluetoothLeService.class.getSimpleName();
	private final IBinder mBinder = new LocalBinder();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set true when a scan starts and false only by the delayed stop task, so it blocks a second
	 * scan from starting while one runs.
	 */
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Per-sensor count of discoverServices() attempts since the last successful connection;
	 * created only by a successful initialize(), and the callbacks read it without a null check.
	 */
	private HashMap<Sensor, Integer> discoverServicesCounter;

	private final int MAX_DISCOVER_SERVICES_TRIES = 4;

	/**
	 * Forwards every advertisement the adapter reports as ACTION_SENSOR_DISCOVERED with the
	 * device, RSSI and raw scan record; no filtering or deduplication happens here.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback()
			{

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
				{
					Intent intent = new Intent(ACTION_SENSOR_DISCOVERED);
					intent.putExtra(DISCOVERED_SENSOR, device);
					intent.putExtra(RSSI, rssi);
					intent.putExtra(SCAN_RECORD, scanRecord);
					sendBroadcast(intent);
					Log.i("BLE service", "onLeScan - Device: " + device.getAddress() + " - rssi: " + rssi);
				}
			};

	/**
	 * Returns false without doing anything if a scan is already running. The stop task is posted
	 * before the scan starts, so every scan ends after scanPeriod milliseconds: with 10000 the
	 * adapter stops scanning 10 s later and ACTION_STOP_SCAN is broadcast. Needs mHandler and
	 * mBluetoothAdapter from initialize().
	 */
	public boolean startScanning(int scanPeriod)
	{
		boolean result = true;
		if ( !isScanning() )
		{
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					Intent intent = new Intent(ACTION_STOP_SCAN);
					sendBroadcast(intent);
				}
			}, scanPeriod);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		else
		{
			result = false;
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		Log.e("BluetoothLeService", "onCreate()");
		// Prepares the Engine singleton with the application context so the sensor lookups made by
		// the callbacks and close() have data to work on.
		Engine.getInstance().init(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e("BluetoothLeService", "onStartCommand()");
		// START_NOT_STICKY: the system does not recreate the service after killing it, so its life
		// rests on its bindings.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.e("BluetoothLeService", "onDestroy()");
	}

	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Called once every client has unbound; closes all sensors' GATT handles so none stay open
		// without a client.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * In-process binder: clients cast the IBinder from onBind and call getService() to reach this
	 * instance directly.
	 */
	public class LocalBinder extends Binder
	{
		public BluetoothLeService getService()
		{
			return BluetoothLeService.this;
		}
	}

	public boolean initialize()
	{
		boolean result = true;
		// new Handler() binds to the calling thread's Looper, so initialize() has to run on a
		// thread that has one, such as the main thread; the delayed scan stop runs on that thread.
		mHandler = new Handler();
		if ( mBluetoothManager == null )
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if ( mBluetoothManager == null )
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if ( mBluetoothAdapter == null )
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			result = false;
		}
		else
		{
			// The retry map is created only when an adapter was found; on failure the method
			// returns false and the map stays null.
			discoverServicesCounter = new HashMap<Sensor, Integer>();
		}

		return result;
	}

	/**
	 * Returns true as soon as a connection attempt starts; the outcome arrives later through
	 * onConnectionStateChange as a broadcast. Returns false for a null sensor or before
	 * initialize() has set the adapter.
	 */
	public boolean connect(final Sensor sensor)
	{
		boolean result = false;
		if ( mBluetoothAdapter != null && sensor != null )
		{
			if ( sensor.getBluetoothGatt() == null )
			{
				BluetoothDevice device = sensor.getBluetoothDevice();
				// autoConnect is false, so this makes a direct connection attempt; the new handle
				// is stored on the sensor so later calls reuse it through the else branch.
				BluetoothGatt bluetoothGatt = device.connectGatt(this, false, mGattCallback);
				sensor.setBluetoothGatt(bluetoothGatt);
				result = true;
			}
			else
			{
				// Reuses the existing handle, and the result is whatever BluetoothGatt.connect()
				// reports.
				result = sensor.getBluetoothGatt().connect();
			}
		}
		else
		{
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
		}
		return result;
	}

	/**
	 * Only requests the disconnect; the handle is closed and cleared later, when the
	 * STATE_DISCONNECTED callback arrives.
	 */
	public void disconnect(final Sensor sensor)
	{
		if ( sensor != null && sensor.getBluetoothGatt() != null )
		{
			sensor.getBluetoothGatt().disconnect();
		}
	}

	/**
	 * This method and the wrappers below return false for a null sensor, a missing GATT handle or
	 * a null argument, without calling into GATT; true means only that the request was started,
	 * and its result comes back as a broadcast from the matching callback.
	 */
	public boolean readCharacteristic(final Sensor sensor, BluetoothGattCharacteristic charact)
	{
		return sensor != null && sensor.getBluetoothGatt() != null && charact != null && sensor.getBluetoothGatt().readCharacteristic(charact);
	}

	public boolean writeCharacteristic(final Sensor sensor, BluetoothGattCharacteristic charact)
	{
		return sensor != null && sensor.getBluetoothGatt() != null && charact != null && sensor.getBluetoothGatt().writeCharacteristic(charact);
	}

	public boolean setCharacteristicNotification(final Sensor sensor, BluetoothGattCharacteristic charact, boolean enable)
	{
		return sensor != null && sensor.getBluetoothGatt() != null && charact != null && sensor.getBluetoothGatt().setCharacteristicNotification(charact, enable);
	}

	public boolean writeDescriptor(final Sensor sensor, BluetoothGattDescriptor descriptor)
	{
		return sensor != null && sensor.getBluetoothGatt() != null && descriptor != null && sensor.getBluetoothGatt().writeDescriptor(descriptor);
	}

	public boolean readRemoteRssi(final Sensor sensor)
	{
		return sensor != null && sensor.getBluetoothGatt() != null && sensor.getBluetoothGatt().readRemoteRssi();
	}

	/**
	 * Closes and clears every handle held by the Engine's sensors, so the next connect() for any
	 * of them builds a new one.
	 */
	public void close()
	{
		for ( Sensor sensor : Engine.getInstance().sensors() )
		{
			if ( sensor.getBluetoothGatt() != null )
			{
				sensor.getBluetoothGatt().close();
				sensor.setBluetoothGatt(null);
			}
		}
	}

	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback()
			{
				// The callbacks are synchronized on this callback object, so two of them never run
				// at the same time and the retry map is not changed concurrently.
				@Override
				public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
				{

					if ( gatt != null )
					{
						Sensor sensor = Engine.getInstance().getSensorByAddress(gatt.getDevice().getAddress());
						if ( sensor == null )
						{
							// Events from an address the Engine does not know close that GATT
							// client without sending any broadcast.
							gatt.close();
						}
						else
						{
							if ( status == BluetoothGatt.GATT_SUCCESS )
							{
								if ( newState == BluetoothProfile.STATE_CONNECTED )
								{
									// connected
									Intent intent = new Intent(ACTION_GATT_CONNECTED);
									intent.putExtra(SENSOR_ADDRESS, sensor.getAddress());
									sendBroadcast(intent);

									// Resets the count to 1, which stands for the discovery
									// started just below.
									discoverServicesCounter.remove(sensor);
									discoverServicesCounter.put(sensor, 1);

									// The result arrives in onServicesDiscovered, where failures
									// are retried.
									gatt.discoverServices();
								}
								else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
								{
									// disconnected
									sensor.setConnected(false);
									// Closed and then cleared, so that connect() takes the
									// connectGatt path next time instead of reusing a closed
									// handle.
									gatt.close();
									sensor.setBluetoothGatt(null);

									Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
									intent.putExtra(SENSOR_ADDRESS, sensor.getAddress());
									sendBroadcast(intent);
								}
							}
							else
							{
								// Any non-success status ends here whatever newState is; status
								// and newState go out unchanged for the receiver to interpret.
								// The closed client is cleared as on a disconnect, so the next
								// connect() builds a fresh one.
								Intent intent = new Intent(ACTION_GATT_CONNECTION_STATE_ERROR);
								sensor.setConnected(false);
								gatt.close();
								sensor.setBluetoothGatt(null);

								intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
								intent.putExtra(GATT_STATUS, status);
								intent.putExtra(CONNECTION_STATE, newState);
								sendBroadcast(intent);
							}
							Log.i("BLE service", "onConnectionStateChange - status: " + status + " - new state: " + newState);
						}
					}
				}

				@Override
				public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status)
				{
					if ( status == BluetoothGatt.GATT_SUCCESS )
					{
						// services discovered
						Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
						intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
						intent.putExtra(GATT_STATUS, status);
						sendBroadcast(intent);
					}
					else
					{// discovery failed: retry a limited number of times, then disconnect
						Sensor sensor = Engine.getInstance().getSensorByAddress(gatt.getDevice().getAddress());
						// Trace with a limit of 4: the first failure sees 1 and retries with 2,
						// then 2 goes to 3, then 3 goes to 4; the next failure sees 4, removes the
						// entry and disconnects. That makes four discovery attempts in total.
						int eventsOccurred = discoverServicesCounter.get(sensor);
						if ( eventsOccurred < MAX_DISCOVER_SERVICES_TRIES )
						{
							discoverServicesCounter.put(sensor, discoverServicesCounter.get(sensor) + 1);
							BluetoothGatt g = sensor.getBluetoothGatt();
							g.discoverServices();
						}
						else
						{
							discoverServicesCounter.remove(sensor);
							// The disconnect later reaches the STATE_DISCONNECTED branch above,
							// which closes and clears the handle and broadcasts
							// ACTION_GATT_DISCONNECTED.
							sensor.getBluetoothGatt().disconnect();
						}
					}
					Log.i("BLE service", "onServicesDiscovered - status: " + status);
				}

				@Override
				public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
				{
					// read characteristic
					Intent intent = new Intent(ACTION_DATA_AVAILABLE);
					// The broadcast carries the UUID, status and address but not the
					// characteristic's value.
					intent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
					intent.putExtra(GATT_STATUS, status);
					intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
					intent.putExtra(NOTIFICATION_SOURCE, false);
					sendBroadcast(intent);
					Log.i("BLE service", "onCharacteristicRead - status: " + status + "  - UUID: " + characteristic.getUuid());

				}

				@Override
				public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
				{
					// write characteristic
					Intent intent = new Intent(ACTION_DATA_WRITE);
					intent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
					intent.putExtra(GATT_STATUS, status);
					intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
					sendBroadcast(intent);
					Log.i("BLE service", "onCharacteristicWrite - status: " + status + "  - UUID: " + characteristic.getUuid());
				}

				@Override
				public synchronized void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
				{
					// Failed RSSI reads are only logged; no broadcast is sent for them.
					if ( status == BluetoothGatt.GATT_SUCCESS )
					{
						// read remote rssi for gatt
						Intent intent = new Intent(ACTION_READ_REMOTE_RSSI);
						intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
						intent.putExtra(RSSI, rssi);
						sendBroadcast(intent);
					}
					Log.i("BLE service", "onReadRemoteRssi - status: " + status);
				}

				@Override
				public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
				{
					// write gatt descriptor characteristic
					Intent intent = new Intent(ACTION_DESCRIPTOR_WRITE);
					intent.putExtra(GATT_STATUS, status);
					intent.putExtra(UUID_DESCRIPTOR, descriptor.getUuid().toString());
					intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
					sendBroadcast(intent);
					Log.i("BLE service", "onDescriptorWrite - status: " + status + "  - UUID: " + descriptor.getUuid());
				}

				@Override
				public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
				{

					// Notifications share the read action but carry no GATT_STATUS;
					// NOTIFICATION_SOURCE set to true tells receivers which case they have.
					Intent intent = new Intent(ACTION_DATA_AVAILABLE);
					intent.putExtra(UUID_CHARACTERISTIC, characteristic.getUuid().toString());
					intent.putExtra(SENSOR_ADDRESS, gatt.getDevice().getAddress());
					intent.putExtra(NOTIFICATION_SOURCE, true);
					sendBroadcast(intent);
					Log.i("BLE service", "onCharacteristicChanged - status:   - UUID: " + characteristic.getUuid());
				}
			};

	public boolean isScanning()
	{
		return mScanning;
	}

	public BluetoothDevice getRemoteDevice(Sensor sensor)
	{
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException if the sensor's address
		// is not a valid Bluetooth address.
		return mBluetoothAdapter.getRemoteDevice(sensor.getAddress());
	}

	public void refreshAdapter()
	{
		// Replaces the cached manager and adapter with fresh ones from the system service; the
		// handler and retry map are left as they are.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	public boolean isSensorConnected(Sensor sensor)
	{
		// Asks the system for its list of GATT-connected devices and compares addresses without
		// regard to case, so the Sensor's own connected flag plays no part in the answer.
		for ( BluetoothDevice device : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT) )
		{
			if ( device.getAddress().equalsIgnoreCase(sensor.getAddress()) )
			{
				return true;
			}
		}
		return false;
	}
}
