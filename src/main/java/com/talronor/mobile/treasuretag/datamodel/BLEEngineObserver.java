package com.talronor.mobile.treasuretag.datamodel;

import android.bluetooth.BluetoothDevice;

/**
 * Interface that should be implemented to get BLE events.
 *
 */
public interface BLEEngineObserver {

	/**
	 * Called when Bluetooth service is connected
	 */
	void onBluetoothServiceConnected(boolean isReconnecting);

	/**
	 * Called when the sensor is discovered during scanning process
	 * @param device Bluetooth device reference
	 * @param rssi RSSI value
	 * @param scanRecord Scan record
	 */
	void onSensorDiscovered(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * Called when sensor is removed from most possible device list
	 * @param sensor Removed sensor
	 */
	void onSensorRemoved(Sensor sensor);

	/**
	 * Called after scanning has been finished
	 */
	void onScanFinished();

	/**
	 * Called when the information about sensor is changes
	 * @param sensor Sensor instance
	 */
	void onSensorUpdated(Sensor sensor);

	void onPlayingProgressChanged(Sensor sensor);

	/**
	 * Same signature as ConnectionQueue.ConnectionQueueListener.onConnectionTimeout, which reports
	 * a sensor that stayed at the head of the connection queue for 30 seconds.
	 */
	void onConnectionTimeout(Sensor sensor);

	/**
	 * Identifies the sensor by address only, like onRssiRead and onBatteryLevelRead.
	 */
	void onConnectionStateChange(String address);

	/**
	 * hasAction has the same meaning as in
	 * BluetoothActionQueue.BluetoothActionListener.bluetoothInteractionChanged: true once the
	 * sensor has a queued Bluetooth action, false when none is left.
	 */
	void onBluetoothInteractionStateChanged(Sensor sensor, boolean hasAction);

	/**
	 * Called when signal strength is read
	 * @param address Sensor address
	 * @param rssi Signal strength
	 * @param prevRssi Signal strength read before this one
	 */
	void onRssiRead(String address, int rssi, int prevRssi);

	/**
	 * Called when battery strength is read
	 * @param address Sensor address
	 * @param batteryLevel Battery level in percents
	 * @param prevBatteryLevel Battery level read before this one
	 */
	void onBatteryLevelRead(String address, int batteryLevel, int prevBatteryLevel);

	/**
	 * Called when Bluetooth is enabled or disabled
	 * @param enabled true, when Bluetooth has been enabled, otherwise false
	 */
	void onBluetoothStateChanged(boolean enabled);

	void onErrorOccurred(Sensor actualConnecting, String title, String message);

	/**
	 * Called when list of service is found on device
	 * @param deviceAddress Device address
	 */
	void onServicesDiscovered(String deviceAddress);
}
