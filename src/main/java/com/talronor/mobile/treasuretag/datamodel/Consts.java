package com.talronor.mobile.treasuretag.datamodel;

import android.net.Uri;

import com.talronor.mobile.treasuretag.R;

/**
 * Utility class with most important constants used in the application
 *
 */
public class Consts {

	public static final String SERVICE_TREASURETAG_NOKIA_CONFIGURATION = 	"90008800-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_ACCESSORY_COLOR = "90008801-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_SEARCH_KEYWORD_IN_MARKETPLACE = "90008802-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_TREASURETAG_APPLICATION_FROM_NOKIA = "90008803-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_SW_RESET = 	"90008804-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_AUDIO_STOPPED_FIND_ME_NOTIFICATION = "90008806-0000-1000-8000-0002EE000001";
	public static final String CHARACTERISTIC_TREASURETAG_NOKIA_GEAR_ACCESSORY_UUID = "90008807-0000-1000-8000-0002EE000001";
	/**
	 * This UUID uses lower-case hex, unlike its neighbours, so compare these strings ignoring case
	 * or parse them with UUID.fromString.
	 */
	public static final String CHARACTERISTIC_TREASURETAG_NOKIA_KEY_PRESS =   "90008808-0000-1000-8000-0002ee000001";
	public static final String CHARACTERISTIC_TREASURETAG_TREASURETAG_ID =    "900088A0-0000-1000-8000-0002EE000001";

	/**
	 * Same UUID as CHARACTERISTIC_TREASURETAG_TREASURETAG_APPLICATION_FROM_NOKIA except for letter
	 * case.
	 */
	public static final String CHARACTERISTIC_VALUE_PRECIOUS_JUNIOR_APPLICATION_FROM_NOKIA = "90008803-0000-1000-8000-0002ee000001";
	public static final String CHARACTERISTIC_VALUE_PRECIOUS_JUNIOR_ID = 	   "900088B0-0000-1000-8000-0002ee000001";
	/**
	 * Same UUID as CHARACTERISTIC_TREASURETAG_TREASURETAG_ID except for letter case.
	 */
	public static final String CHARACTERISTIC_VALUE_PRECIOUS_ID = 		   	   "900088A0-0000-1000-8000-0002ee000001";

	/**
	 * Sensor really close me
	 */
	public static final int DISTANCE_CLOSE = -70;

	/**
	 * Sensor near me
	 */
	public static final int DISTANCE_NEARBY = -80;
    
    public static final int VIBRATE_TIME = 1000;
    
    /**
     * Request code; keep it distinct from the codes 100 to 102 below.
     */
    public static final int SENSOR_VIEW_ACTIVITY = 103;

	/**
	 * Time that will be needed for discovering new visible device
	 */
	public static final int SCANNING_FOR_NEW_SENSORS_TIME = 10000;

	public static final int SCANNING_FOR_LOST_SENSORS_INTERVAL = 30000;
	
	public static final int SCANNING_FOR_LOST_SENSORS_DELAY = 5000;

	public static final int MAX_CONFIGURED_SENSORS = 4;

	/**
	 * MIME type of the NFC record that carries Bluetooth out-of-band pairing data.
	 */
	public static final String NFC_PAIRING_RECORD_TYPE = 	"application/vnd.bluetooth.ep.oob";

	
	/** Alpha of hidden sensor` view */
    public static final int VISIBILITY_DISABLE_ALPHA = 0x80;
    /**
     * Float form of VISIBILITY_DISABLE_ALPHA: 0x80 is 128 of 255, about 0.5. Keep both in step.
     */
    public static final float VISIBILITY_DISABLE_ALPHA_F = 0.5f;
    
    /** Alpha of shown view */
    public static final int VISIBILITY_ENABLE_ALPHA = 0xff;
    /**
     * Float form of VISIBILITY_ENABLE_ALPHA: 0xff is 255 of 255, which is 1.0.
     */
    public static final float VISIBILITY_ENABLE_ALPHA_F = 1.0f;

	public static final int TREASURETAG_APPLICATION_FROM_NOKIA = 2;
	public static final int TREASURETAG_RADIUS = 40;

	/**
	 * Service and Characteristic UUIDs
	 */
	public static final String SERVICE_BATTERY = "0000180F-0000-1000-8000-00805F9B34FB";
	/**
	 * Bluetooth SIG 16-bit ids expanded with the base UUID: Battery Service 0x180F, Battery Level
	 * 0x2A19.
	 */
	public static final String CHARACTERISTIC_BATTERY_LEVEL = "00002A19-0000-1000-8000-00805F9B34FB";

	/**
	 * Immediate Alert service 0x1802 and its Alert Level characteristic 0x2A06. Link Loss 0x1803
	 * uses the same Alert Level characteristic.
	 */
	public static final String SERVICE_IMMEDIATE_ALERT = "00001802-0000-1000-8000-00805F9B34FB";
	public static final String CHARACTERISTIC_ALERT_LEVEL = "00002A06-0000-1000-8000-00805F9B34FB";
	public static final String SERVICE_LINK_LOSS = "00001803-0000-1000-8000-00805F9B34FB";
	/**
	 * Short 16-bit form of SERVICE_LINK_LOSS.
	 */
	public static final String SERVICE_LINK_LOSS_UUID = "1803";

	// ID of TreasureTag Manufacturer
	public static final String COMPANY_CODE = "07";

	// Activity and dialog ids
    public static final int LOCATION_SETTINGS = 100;
    public static final int BLUETOOTH_SETTINGS = 101;
    
    public static final int SETUP_SENSOR_ACTIVITY = 102;
    
    public static final int DIALOG_CONNECTING_PROGRESS = 1;
    public static final int DIALOG_ENABLE_BLUETOOTH = 2;
    
    /**
     * Battery levels are percentages. -1 lies outside 0..100, so it cannot be mistaken for a
     * reading. The thresholds below ascend.
     */
    public static final int BATTERY_LEVEL_UNDEFINED = -1;
    public static final int BATTERY_LEVEL_CRITICAL = 2;
    public static final int BATTERY_LEVEL_LOW = 5;
    public static final int BATTERY_LEVEL_2 = 33;
    public static final int BATTERY_LEVEL_3 = 66;


	public static final String SENSOR = "sensor";
	public static final String SENSOR_SAVED = "sensorSaved";
	public static final String SENSOR_CONNECT = "sensorConnect";
	public static final String NOTIFICATION_PUSH = "notificationPush";
	public static final String SENSOR_ADDRESS = "sensorAddress";
    public static final String ID = "id";
    
    /** Generic GATT error status */
    public static final int GATT_ERROR = 133;
    
    /** Pairing refused, re-pairing needed */
    public static final int GATT_AUTH_FAIL = 137;

	// No alert in link loss (characteristic describes the alert that is played when the BT is lost)
	public static final int LINK_LOSS_NO_ALERT = 0x00;

	// Medium alert in link loss
	public static final int LINK_LOSS_MEDIUM_ALERT = 0x01;

	// High alert in link loss
	public static final int LINK_LOSS_HIGH_ALERT = 0x02;

	/**
	 * -1 lies outside the Alert Level values 0x00..0x02, which are used below and by the link loss
	 * constants.
	 */
	public static final int IMMEDIATE_NOT_DEFINED_ALERT = -1;
	public static final int IMMEDIATE_NO_ALERT = 0x00;
	public static final int IMMEDIATE_MEDIUM_ALERT = 0x01;
	public static final int IMMEDIATE_HIGH_ALERT = 0x02;

	// Sensor color ids
	public static final int COLOR_SENSOR_RED = 0x03;
	public static final int COLOR_SENSOR_WHITE = 0x04;
	public static final int COLOR_SENSOR_BLACK = 0x05;
	public static final int COLOR_SENSOR_COBALT = 0x06;
	public static final int COLOR_SENSOR_CYAN = 0x07;
	public static final int COLOR_SENSOR_YELLOW = 0x08;
	public static final int COLOR_SENSOR_NOT_SPECIFIED = 0x09;
	public static final int COLOR_SENSOR_WHITE_JR = 0x0a;
	public static final int COLOR_SENSOR_BLACK_JR = 0x0b;
	public static final int COLOR_SENSOR_NO_COLOR_JR = 0x0c;

	// Sound that is played when we receive alert notification from Sensor
	public static final Uri HOP_SOUND_URI = Uri.parse("android.resource://com.talronor.mobile.treasuretag/" + R.raw.treasuretagphone);

}
