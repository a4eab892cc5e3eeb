/*
 * Describes one pending GATT operation for a sensor, as queued by BluetoothActionQueue: the target
 * is a characteristic, a descriptor or nothing, and isCharacteristic records which of the first
 * two applies. The queue reads the sensor and action type to group items and to refuse a second
 * Connect for the same sensor, and it reads the stopped flag to hold an item back until
 * startAction clears it.
 */
package com.talronor.mobile.treasuretag.datamodel;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Single Bluetooth action stored in {@link BluetoothActionQueue}.
 */
public class BluetoothActionItem {

	private Sensor sensor;
	private BluetoothGattCharacteristic characteristic;
	private BluetoothGattDescriptor descriptor;
	/**
	 * True only after a characteristic constructor or setCharacteristic; false both for descriptor
	 * items and for items with no target, so this flag alone cannot tell those two apart.
	 */
	private boolean isCharacteristic;
	private ACTION_TYPE actionType;
	/**
	 * Stays false unless the four-argument constructor or the setter sets it.
	 */
	private boolean notificationEnable;
	/**
	 * When true, BluetoothActionQueue.next leaves this item at the head without running it.
	 */
	private boolean stopped;



	public BluetoothActionItem(Sensor sensor, BluetoothGattCharacteristic ch, ACTION_TYPE actionType) {
		this.sensor = sensor;
		this.characteristic = ch;
		this.descriptor = null;
		this.isCharacteristic = true;
		this.actionType = actionType;
		this.stopped = false;
	}
	
	public BluetoothActionItem(Sensor sensor, BluetoothGattCharacteristic ch, ACTION_TYPE actionType, boolean enable) {
		this(sensor, ch, actionType);
		this.notificationEnable = enable;
	}
	
	/**
	 * Descriptor items always get the Write action type.
	 */
	public BluetoothActionItem(Sensor sensor, BluetoothGattDescriptor descriptor) {
		this.sensor = sensor;
		this.characteristic = null;
		this.descriptor = descriptor;
		this.isCharacteristic = false;
		this.actionType = ACTION_TYPE.Write;
		this.stopped = false;
	}

	public BluetoothActionItem(Sensor sensor, ACTION_TYPE actionType) {
		this.sensor = sensor;
		this.characteristic = null;
		this.descriptor = null;
		this.isCharacteristic = false;
		this.actionType = actionType;
		this.stopped = false;
	}

	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return characteristic;
	}

	/**
	 * Sets the flag but leaves any descriptor already stored in place.
	 */
	public void setCharacteristic(BluetoothGattCharacteristic ch) {
		this.characteristic = ch;
		this.isCharacteristic = true;
	}

	public BluetoothGattDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(BluetoothGattDescriptor descriptor) {
		this.descriptor = descriptor;
		this.isCharacteristic = false;
	}

	public boolean isCharacteristic() {
		return isCharacteristic;
	}

	public ACTION_TYPE getActionType() {
		return actionType;
	}

	public void setActionType(ACTION_TYPE actionType) {
		this.actionType = actionType;
	}

	public boolean isNotificationEnable() {
		return notificationEnable;
	}

	public void setNotificationEnable(boolean notificationEnable) {
		this.notificationEnable = notificationEnable;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public enum ACTION_TYPE {
		Read,
		Write,
		Notify,
		Connect
	}


}
