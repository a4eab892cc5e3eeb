/*
 * Stand-in for a Bluetooth LE key-finder tag (a device, not rebuilt), on Robolectric's Bluetooth
 * shadows. It advertises its name, the Link Loss service 1803 and, for a vendor tag, its colour
 * code; once the app connects it offers the battery, link loss, immediate alert and (vendor only)
 * configuration services and reports the connection. A run can drop its link, bring it back,
 * press its button and change its battery level.
 */
package com.talronor.mobile.treasuretag.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class StandInTag implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private static final String BASE = "-0000-1000-8000-00805F9B34FB";
	private static final String VENDOR = "-0000-1000-8000-0002EE000001";
	public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902" + BASE);
	public static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802" + BASE);
	public static final UUID LINK_LOSS = UUID.fromString("00001803" + BASE);
	public static final UUID ALERT_LEVEL = UUID.fromString("00002A06" + BASE);
	public static final UUID CONFIGURATION = UUID.fromString("90008800" + VENDOR);
	public static final UUID APPLICATION_FLAG = UUID.fromString("90008803" + VENDOR);
	public static final UUID RESET = UUID.fromString("90008804" + VENDOR);

	private final Context context;
	private final BluetoothDevice device;
	private final String name;
	private final Integer colorCode;
	private final ArrayList<BluetoothGattService> services = new ArrayList<>();
	private final BluetoothGattCharacteristic battery;
	private final BluetoothGattCharacteristic keyPress;
	private BluetoothGatt gatt;
	private boolean inRange = true;
	/**
	 * The signal strength stays at -60 until setRssi changes it, where a real radio's reading
	 * varies from one packet to the next.
	 */
	private int rssi = -60;

	/**
	 * A null colour code makes a third-party tag: no configuration service, no colour advertised.
	 * argb is the colour the vendor tag reports from its colour characteristic.
	 */
	public StandInTag(Context context, String address, String name, Integer colorCode, int argb) {
		this.context = context;
		this.name = name;
		this.colorCode = colorCode;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);

		battery = characteristic("00002A19" + BASE, new byte[] { 100 });
		services.add(service("0000180F" + BASE, battery));
		services.add(service(LINK_LOSS.toString(), characteristic(ALERT_LEVEL.toString(), new byte[] { 0 })));
		services.add(service(IMMEDIATE_ALERT.toString(), characteristic(ALERT_LEVEL.toString(), new byte[] { 0 })));
		keyPress = characteristic("90008808" + VENDOR, new byte[] { 0 });
		if (colorCode != null) {
			byte[] color = { (byte) (argb >>> 24), (byte) (argb >>> 16), (byte) (argb >>> 8), (byte) argb };
			services.add(service(CONFIGURATION.toString(), characteristic("90008801" + VENDOR, color),
					characteristic(APPLICATION_FLAG.toString(), new byte[] { 0 }), characteristic(RESET.toString(), new byte[] { 0 }),
					characteristic("90008806" + VENDOR, new byte[] { 0 }), keyPress));
		}
	}

	/**
	 * Every characteristic gets read, write and notify properties and a client configuration
	 * descriptor. By the Bluetooth specification, the Immediate Alert level is write-only without
	 * notify, and the Link Loss level is read and write only.
	 */
	private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.setValue(value);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, 0));
		return characteristic;
	}

	private static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			service.addCharacteristic(characteristic);
		}
		return service;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Flags, the 16-bit services, the complete local name and, for a vendor tag, the
	 * manufacturer data of company 0x0007 carrying the colour code.
	 */
	public byte[] getScanRecord() {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(new byte[] { 2, 0x01, 0x06, 7, 0x03, 0x0F, 0x18, 0x02, 0x18, 0x03, 0x18 }, 0, 11);
		byte[] nameBytes = name.getBytes();
		record.write(nameBytes.length + 1);
		record.write(0x09);
		record.write(nameBytes, 0, nameBytes.length);
		if (colorCode != null) {
			record.write(new byte[] { 4, (byte) 0xFF, 0x07, 0x00, colorCode.byteValue() }, 0, 5);
		}
		return record.toByteArray();
	}

	/**
	 * The tag's NFC sticker as Android hands it over: an NDEF tag holding one Bluetooth
	 * out-of-band record (length, address least significant byte first, local name, and the
	 * manufacturer data with the colour code last).
	 */
	public Tag getNfcTag() {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		byte[] nameBytes = name.getBytes();
		int length = 8 + nameBytes.length + 2 + 5;
		payload.write(length);
		payload.write(length >> 8);
		String[] address = device.getAddress().split(":");
		for (int i = address.length - 1; i >= 0; i--) {
			payload.write(Integer.parseInt(address[i], 16));
		}
		payload.write(nameBytes.length + 1);
		payload.write(0x09);
		payload.write(nameBytes, 0, nameBytes.length);
		payload.write(new byte[] { 4, (byte) 0xFF, 0x07, 0x00, colorCode == null ? 0 : colorCode.byteValue() }, 0, 5);
		NdefRecord record = NdefRecord.createMime("application/vnd.bluetooth.ep.oob", payload.toByteArray());
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(record));
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 256);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 6 }, new Bundle[] { ndef }, 0);
	}

	/**
	 * Sends one advertisement to every running LE scan, when in range.
	 */
	public void advertise() {
		if (inRange) {
			for (BluetoothAdapter.LeScanCallback callback
					: new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
				callback.onLeScan(device, rssi, getScanRecord());
			}
		}
	}

	/**
	 * The app called connectGatt: offer the services and, when in range, report the connection
	 * as Android does, a moment later on the main thread. The first connection bonds the tag.
	 */
	@Override
	public void onNewGattConnection(final BluetoothGatt newGatt) {
		gatt = newGatt;
		for (BluetoothGattService service : services) {
			shadowOf(newGatt).addDiscoverableService(service);
		}
		shadowOf(newGatt).setRssi(rssi);
		if (inRange) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
						context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
								.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
								.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
								.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE));
					}
					shadowOf(newGatt).notifyConnection(device.getAddress());
				}
			});
		}
	}

	/** The tag goes out of range: the link drops and it stops advertising and answering. */
	public void drop() {
		inRange = false;
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	/** The tag is back in range and advertises. */
	public void comeBack() {
		inRange = true;
		advertise();
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		if (gatt != null) {
			shadowOf(gatt).setRssi(rssi);
		}
	}

	/** The tag's button: a key-press notification, when the app subscribed to it. */
	public void pressButton() {
		keyPress.setValue(new byte[] { 1 });
		notifyChanged(keyPress);
	}

	/** A new battery level, notified when the app subscribed to it. */
	public void setBatteryLevel(int level) {
		battery.setValue(new byte[] { (byte) level });
		notifyChanged(battery);
	}

	private void notifyChanged(BluetoothGattCharacteristic characteristic) {
		byte[] subscription = characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue();
		if (gatt != null && shadowOf(gatt).isConnected()
				&& Arrays.equals(subscription, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			// The callback runs at once on the caller's thread, where Android delivers GATT
			// callbacks on a binder thread.
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		}
	}

	/** The value the app last left in a characteristic of a service, such as an alert level. */
	public byte[] getValue(UUID service, UUID characteristic) {
		for (BluetoothGattService candidate : services) {
			if (candidate.getUuid().equals(service)) {
				return candidate.getCharacteristic(characteristic).getValue();
			}
		}
		return null;
	}
}
