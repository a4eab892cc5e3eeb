/*
 * Names of the two SQLite tables, sensors and lostSensors, and of their columns, shared by the
 * database helper's queries, inserts, updates and its schema upgrade. Reads and writes use the
 * same constants, so a name changed here changes in every place that uses it, and it must still
 * match the schema of the bundled database file.
 */
package com.talronor.mobile.treasuretag.database;

public class TreasuretagDatabaseConst {
    
    /**
     * Lost-sensor rows are linked to sensors by the sensor's address, not by its id.
     */
    public static final String LOST_SENSORS_TABLE = "lostSensors";
	
	//for sensor table
    public static final String SENSORS_TABLE = "sensors";
    public static final String COLUMN_NAME = "name";
    /**
     * Filled in by the database on insert; addSensor copies the new row id back into the Sensor,
     * and removeSensor deletes by it.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_IMAGE_PATH = "imagePath";
    public static final String COLUMN_CUSTOM_IMAGE_PATH = "customImagePath";
    public static final String COLUMN_PHONE_ALERT = "phoneAlert";
    public static final String COLUMN_SENSOR_ALERT = "sensorAlert";
    public static final String COLUMN_SENSITIVE_RANGE = "sensitiveRange";
    /**
     * The key that updateSensor matches on, and the value that lost-sensor rows store as
     * sensorAddress.
     */
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_COLOR = "color";	//stored as hex string
    public static final String COLUMN_VIBRATE_PHONE = "vibratePhone";
    public static final String COLUMN_CUSTOM_ICON = "customIcon";
    public static final String COLUMN_TRACING = "tracing";
	public static final String COLUMN_SHOULD_CONNECT = "shouldConnect";
    /**
     * Added by onUpgrade to databases older than version 2.
     */
    public static final String COLUMN_ALARM_URI = "alarmUri";

	
	//for lost sensor table
	public static final String LOST_COLUMN_ID = "id";
	public static final String LOST_COLUMN_SENSOR_ADDRESS = "sensorAddress";
	public static final String LOST_COLUMN_NEARBY_ADDRESS = "nearbyAddress";
	public static final String LOST_COLUMN_LATITUDE = "latitude";
	public static final String LOST_COLUMN_LONGITUDE = "longitude";
	public static final String LOST_COLUMN_LAST_SEEN = "lastSeen";
	/**
	 * Stored as an integer and read back as true for any nonzero value.
	 */
	public static final String LOST_COLUMN_LOCATION_FIXED = "locationFixed";

}
