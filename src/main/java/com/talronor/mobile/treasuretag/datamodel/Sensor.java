/*
 * Holds the state of one tag as the app tracks it: its identity and name, how it is drawn, which
 * alerts it raises, its connection and battery flags, and the Bluetooth device and GATT handles
 * used to reach it. Most members are plain accessors. The logic sits in the color checks, which
 * compare the stored color string with hex strings built from color resources through the Engine
 * singleton's context, so they need that context. setBackgroundColor and isMuted both branch on
 * the junior-color check, so the color already stored decides how a new color is stored and which
 * alerts count toward muting.
 */
package com.talronor.mobile.treasuretag.datamodel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.net.Uri;

import com.talronor.mobile.treasuretag.R;

import java.io.Serializable;
import java.util.Random;
import java.util.UUID;

public class Sensor implements Serializable {

	private static final long serialVersionUID = 8998416497021754295L;

	public static final int ALERT_MODE_NORMAL = 0;
	public static final int ALERT_MODE_SENSITIVE = 1;
	
	/**
	 * Random 64-bit value from the no-argument constructor, not derived from the address, so two
	 * instances for one device differ unless setId or the copy constructor carries the id over.
	 */
	private long id;
	private String name;
	private String address;
	private BluetoothDevice bluetoothDevice;
	private BluetoothGatt bluetoothGatt;
	private String backgroundColor;
	private String sensorIcon;
	private String customSensorIcon;
	private boolean setup;
	private boolean requestSetup;
	private boolean cannotConnect;
	private boolean batteryLow;
	private boolean outOfRange;
	private int rssi;
	private boolean sensitiveRange;
	private boolean setupAfterConnection;
	private PlayMode playMode;
	private int progress;
	private boolean sensorAlert;
	private boolean phoneAlert;
	private boolean vibratePhone;
	private boolean connected;
	private boolean shouldConnect;
	/**
	 * Holds Consts.BATTERY_LEVEL_UNDEFINED until a level is set; SensorAdapter reads that value as
	 * no reading.
	 */
	private int batteryLevel;
	private Uri alarmUri;

	public enum PlayMode {
		NOT_PLAYING, FIND_ME_TAG, FIND_ME_PHONE
	};
	
	/**
	 * A new tag starts not set up, not playing and not connected, yet wanting to connect, and
	 * flagged as unable to connect until something clears cannotConnect.
	 */
	public Sensor() {
		this.id = new Random().nextLong();
		this.sensorIcon = null;
		this.customSensorIcon = null;
		this.playMode = PlayMode.NOT_PLAYING;
		this.progress = 0;
		this.connected = false;
		this.setup = false;
		this.requestSetup = false;
		this.setupAfterConnection = false;
		this.cannotConnect = true;
		this.shouldConnect = true;
		this.batteryLevel = Consts.BATTERY_LEVEL_UNDEFINED;
		this.alarmUri = Consts.HOP_SOUND_URI;
	}
	
	/**
	 * Sets only play mode, connection flag and progress; the rest keep Java defaults, so id is 0,
	 * strings and alarmUri are null, and batteryLevel is 0 rather than BATTERY_LEVEL_UNDEFINED.
	 */
	public Sensor(PlayMode playMode, boolean connected, int progress) {
		this.playMode = playMode;
		this.connected = connected;
		this.progress = progress;
	}
	
	/**
	 * Copies id, address, the three alert switches, color, both icons and alarm URI; name,
	 * connection and battery state, play mode (left null) and Bluetooth handles are not copied.
	 * The color is assigned directly, skipping the remapping in setBackgroundColor.
	 */
	public Sensor(Sensor item) {
		this.id = item.getId();	
		this.address = item.getAddress();
		this.phoneAlert = item.isPhoneAlert();
		this.sensorAlert = item.isSensorAlert();
		this.vibratePhone = item.isVibratePhoneAlert();
		this.backgroundColor = item.getBackgroundColor();
		this.sensorIcon = item.getSensorIcon();
		this.customSensorIcon = item.getCustomSensorIcon();
		this.alarmUri = item.getAlarmUri();
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSensorIcon() {
		return sensorIcon;
	}
	
	public void setSensorIcon(String sensorIcon) {
		this.sensorIcon = sensorIcon;
	}

	public boolean isSensorAlert() {
		return sensorAlert;
	}

	public void setSensorAlert(boolean sensorAlert) {
		this.sensorAlert = sensorAlert;
	}

	public boolean isPhoneAlert() {
		return phoneAlert;
	}

	public void setPhoneAlert(boolean phoneAlert) {
		this.phoneAlert = phoneAlert;
	}
	
	public boolean isVibratePhoneAlert() {
		return vibratePhone;
	}

	public void setVibratePhoneAlert(boolean vibratePhone) {
		this.vibratePhone = vibratePhone;
	}

	public boolean isSetup() {
		return setup;
	}

	public void setSetup(boolean enabled) {
		this.setup = enabled;
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}
	
	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * The branch follows the color already stored, not the argument: for a junior tag, black maps
	 * to junior black, white to junior white and anything else to junior no-color, so a junior tag
	 * keeps a junior color, and the argument must be non-null there. Otherwise the argument is
	 * stored as given, even null or empty.
	 */
	public void setBackgroundColor(String backgroundColor) {
		if (isNokiaJuniorByColor()){
			if (backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagBlack))) {
				this.backgroundColor = getFormatedColor(R.color.TreasuretagBlackJR);
			}
			else if (backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagWhite))) {
				this.backgroundColor = getFormatedColor(R.color.TreasuretagWhiteJR);
			}
			else {
				this.backgroundColor = getFormatedColor(R.color.TreasuretagNoColorJR);
			}
		} else {
			this.backgroundColor = backgroundColor;
		}
	}

	public boolean shouldConnect() {
		return shouldConnect;
	}

	public void setShouldConnect(boolean shouldConnect) {
		this.shouldConnect = shouldConnect;
	}

	public boolean isSensitiveRange() {
		return sensitiveRange;
	}

	public void setSensitiveRange(boolean sensitiveRange) {
		this.sensitiveRange = sensitiveRange;
	}
	
	/**
	 * True only when a GATT handle is set and reports the configuration service from Consts;
	 * getService returns null for an unknown service, so this is false before service discovery.
	 */
	public boolean isNokiaSensor() {
		UUID nokiaServiceUUID = UUID.fromString(Consts.SERVICE_TREASURETAG_NOKIA_CONFIGURATION);
		return (bluetoothGatt != null && bluetoothGatt.getService(nokiaServiceUUID) != null);
	}
	
	/**
	 * Case-insensitive match against ten palette colors, the three junior ones included; null or
	 * empty gives false without touching resources.
	 */
	public boolean isNokiaSensorByColor() {
		if (backgroundColor == null || backgroundColor.isEmpty())
			return false;
		
		return (backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagBlack)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagCobalt)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagCyan)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagRed)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagWhite)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagYellow)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.DefaultPreciousSensorColor)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagWhiteJR)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagBlackJR)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagNoColorJR)));
	}
	
	public boolean isNokiaJuniorByColor() {
		if (backgroundColor == null || backgroundColor.isEmpty())
			return false;
		
		return backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagWhiteJR)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagBlackJR)) ||
				backgroundColor.equalsIgnoreCase(getFormatedColor(R.color.TreasuretagNoColorJR));
	}
	
	/**
	 * toHexString writes the full ARGB int with no zero padding, so opaque red 0xFFFF0000 becomes
	 * "#ffff0000" and 0x00123456 becomes "#123456"; stored colors must use this form to match.
	 */
	private String getFormatedColor(int colorResourceId) {
		return String.format("#%s", Integer.toHexString(Engine.getInstance().getContext().getResources().getColor(colorResourceId)));
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public boolean isCannotConnect() {
		return cannotConnect;
	}

	public void setCannotConnect(boolean cannotConnect) {
		this.cannotConnect = cannotConnect;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}

	public boolean isOutOfRange() {
		return outOfRange;
	}

	public void setOutOfRange(boolean outOfRange) {
		this.outOfRange = outOfRange;
	}

	public String getCustomSensorIcon() {
		return customSensorIcon;
	}

	public void setCustomSensorIcon(String customSensorIcon) {
		this.customSensorIcon = customSensorIcon;
	}

	public boolean isRequestSetup() {
		return requestSetup;
	}

	public void setRequestSetup(boolean requestSetup) {
		this.requestSetup = requestSetup;
	}

	public boolean isSetupAfterConnection() {
		return setupAfterConnection;
	}

	public void setSetupAfterConnection(boolean setupAfterConnection) {
		this.setupAfterConnection = setupAfterConnection;
	}
	
	public PlayMode getPlayMode() {
		return playMode;
	}

	public void setPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}

	public Uri getAlarmUri() {
		return alarmUri;
	}

	public void setAlarmUri(Uri alarmUri) {
		this.alarmUri = alarmUri;
	}
	
	/**
	 * Muted needs setup plus every alert the tag uses switched off. Junior tags ignore
	 * sensorAlert: with setup true, phone and vibrate off and sensorAlert on, a junior tag is
	 * muted and any other tag is not.
	 */
	public boolean isMuted() {
		if(isNokiaJuniorByColor()){
			return (setup && !phoneAlert && !vibratePhone);
		}else{
			return (setup && !sensorAlert && !phoneAlert && !vibratePhone);
		}
	}
}
