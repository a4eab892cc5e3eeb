/*
 * Reads and writes sensors and lost-sensor records in a prebuilt SQLite file that ships in the
 * app's assets and is copied to files/databases on first use. createDataBase copies the file when
 * it is missing, and openDataBase opens that copy read-write into the shared dataBase field. Every
 * query and write method uses that field, so openDataBase must run before them; only
 * updateLostSensor opens and closes a handle itself when the field is not open. Cursor rows become
 * Sensor and LostSensor objects, with integer flags turned into booleans, and writes are built
 * through the two ContentValues helpers.
 */
package com.talronor.mobile.treasuretag.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class TreasuretagDatabaseHelper extends SQLiteOpenHelper { 

    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade with the version
     * stored in the existing database.
     */
    private static int DB_VERSION = 2;
    /**
     * The same name is used for the asset to copy and for the target file under files/databases.
     */
    private static String DB_NAME = "proximity.sqlite";
    private static String DB_DIRECTORY = "databases";
    /**
     * Set by openDataBase and used by every query and write below; it is null until then.
     */
    private SQLiteDatabase dataBase;
     
    private final Context context;
 
    public TreasuretagDatabaseHelper(Context context) {
    	super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }
     
    @Override
    public void onCreate(SQLiteDatabase arg0) {
		try {
			copyDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("precoius", "\n\n\n\n\n\n UPGRADE\n\n old " + oldVersion + "\n\nnew :" + newVersion);
		openDataBase();
		if(oldVersion < 2){
			// Rows that already exist get NULL in the new column, and loadSensor turns NULL into
			// the default sound.
			dataBase.execSQL("ALTER TABLE " + TreasuretagDatabaseConst.SENSORS_TABLE + " ADD COLUMN " + TreasuretagDatabaseConst.COLUMN_ALARM_URI + " TEXT;");
		}
		dataBase.close();
	}
    
    @Override
    public synchronized void close() {
        if(dataBase != null)
        	 dataBase.close();
        super.close();
    }
 
    /**
     * The check runs before getReadableDatabase, so it sees whether the copy existed before the
     * helper opened anything; a copy failure here is rethrown as an Error, which handlers for
     * IOException do not catch.
     */
    public void createDataBase() throws IOException{
    	boolean dbExist = checkDataBase();
		getReadableDatabase();
		if(!dbExist){
			try {
	        	copyDataBase();
	    	} catch (IOException e) {
        		throw new Error("Error copying database");
        	}
		}
    }
 
    private boolean checkDataBase(){ 
    	SQLiteDatabase checkDB = null; 
    	try{
    		// Opening read-only throws SQLiteException when the file is absent, and that is how a
    		// missing copy is detected.
    		checkDB = SQLiteDatabase.openDatabase(context.getFilesDir().getPath() + File.separator + DB_DIRECTORY + File.separator + DB_NAME, null, SQLiteDatabase.OPEN_READONLY); 
    	}catch(SQLiteException e){	
    		//database does't exist yet.
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	// True exactly when the read-only open succeeded.
    	return checkDB != null ? true : false;
    }
 
    private void copyDataBase() throws IOException{
    	// Streams the asset into files/databases in 1 KB chunks, creating the directory if needed;
    	// FileOutputStream truncates any file already there, so an existing copy is overwritten.
    	InputStream myInput = context.getAssets().open(DB_NAME);
    	String outFileName = DB_NAME;
    	String dbDirName = context.getFilesDir().getPath() + File.separator + DB_DIRECTORY;
    	File dbDir = new File(dbDirName);
    	dbDir.mkdirs();
    	File dbFile = new File(dbDirName, outFileName);
    	OutputStream myOutput = new FileOutputStream(dbFile);
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at the end of the stream, and the loop stops on any count that isn't
    	// positive.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
 
    /**
     * Throws SQLException, which is unchecked, when the file cannot be opened read-write.
     */
    public void openDataBase() throws SQLException{
    	String myPath = context.getFilesDir().getPath() + File.separator + DB_DIRECTORY + File.separator + DB_NAME;
    	dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    
    public Vector<Sensor> getSensors(){
    	// With null columns and no selection, the query returns every column of every row.
    	Cursor cursor = dataBase.query(TreasuretagDatabaseConst.SENSORS_TABLE, null, null, null, null, null, null);
    	Vector<Sensor> sensors = new Vector<Sensor>();
    	while(cursor.moveToNext()){
    		Sensor sensor = loadSensor(cursor);
    		sensors.add(sensor);
    	}
    	cursor.close();
    	return sensors;
    }
    
    /**
     * Reads each lost-sensor row by column name into a new LostSensor; an empty table gives an
     * empty Vector.
     */
    public Vector<LostSensor> getLostSensors(){
    	Cursor cursor = dataBase.query(TreasuretagDatabaseConst.LOST_SENSORS_TABLE, null, null, null, null, null, null);
    	Vector<LostSensor> lostSensors = new Vector<LostSensor>();
    	while(cursor.moveToNext()){
    		LostSensor lostSensor = new LostSensor();
    		lostSensor.setId(cursor.getLong(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_ID)));
    		lostSensor.setSensorAddress(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_SENSOR_ADDRESS)));
    		lostSensor.setLastSeen(cursor.getLong(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_LAST_SEEN)));
    		lostSensor.setNearbyAddress((cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_NEARBY_ADDRESS))));
    		lostSensor.setLatitude((cursor.getDouble(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_LATITUDE))));
    		lostSensor.setLongitude((cursor.getDouble(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_LONGITUDE))));
    		lostSensor.setLocationFixed(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.LOST_COLUMN_LOCATION_FIXED))));
    		lostSensors.add(lostSensor);
    	}
    	cursor.close();
    	return lostSensors;
    }
    
    /**
     * insert returns the new row id, or -1 on failure, and that value is written back into the
     * sensor.
     */
    public void addSensor(Sensor sensor) {
    	ContentValues values = setSensorValues(sensor);
    	long id = dataBase.insert(TreasuretagDatabaseConst.SENSORS_TABLE, null, values);
    	sensor.setId(id);
    }
    
    public void removeSensor(Sensor sensor) {
		// Sensors are deleted by id, while removeLostSensor and updateSensor match on address.
		dataBase.delete(TreasuretagDatabaseConst.SENSORS_TABLE, TreasuretagDatabaseConst.COLUMN_ID + "=?", new String[]{String.valueOf(sensor.getId())});
    }
    
    public void addLostSensor(LostSensor lostSensor) {
    	ContentValues values = setLostSensorValues(lostSensor);
    	dataBase.insert(TreasuretagDatabaseConst.LOST_SENSORS_TABLE, null, values);
    }
    
    /**
     * Deletes every lost-sensor row whose sensorAddress equals this sensor's address.
     */
    public void removeLostSensor(Sensor sensor) {
		dataBase.delete(TreasuretagDatabaseConst.LOST_SENSORS_TABLE, TreasuretagDatabaseConst.LOST_COLUMN_SENSOR_ADDRESS + "=?", new String[]{sensor.getAddress()});
    }
    
    public void updateSensor(Sensor sensor){
    	ContentValues values = setSensorValues(sensor);
		// Matches on address rather than id, and every row with that address gets the full set of
		// values.
		dataBase.update(TreasuretagDatabaseConst.SENSORS_TABLE, values, TreasuretagDatabaseConst.COLUMN_ADDRESS + "=?", new String[]{sensor.getAddress()});
    }
    
    /**
     * If the shared handle is null or closed, this opens one just for this call and closes the
     * helper afterwards, leaving the database closed as it found it.
     */
    public void updateLostSensor(LostSensor lostSensor){
    	ContentValues values = setLostSensorValues(lostSensor);
    	boolean appWasClosed = false;
    	if(dataBase == null || !dataBase.isOpen()){
    		openDataBase();
    		appWasClosed = true;
    	}
		dataBase.update(TreasuretagDatabaseConst.LOST_SENSORS_TABLE, values, TreasuretagDatabaseConst.LOST_COLUMN_SENSOR_ADDRESS + "=?", new String[]{String.valueOf(lostSensor.getSensorAddress())});
    	if(appWasClosed){
    		close();
    	}
    }

	/**
	 * Maps every Sensor field except id to its column, so inserts let the database assign the id;
	 * the flag columns are read back through parseBoolean.
	 */
	private ContentValues setSensorValues(Sensor sensor) {
		ContentValues values = new ContentValues();
		values.put(TreasuretagDatabaseConst.COLUMN_NAME, sensor.getName());
    	values.put(TreasuretagDatabaseConst.COLUMN_IMAGE_PATH, sensor.getSensorIcon());
    	values.put(TreasuretagDatabaseConst.COLUMN_PHONE_ALERT, sensor.isPhoneAlert());
    	values.put(TreasuretagDatabaseConst.COLUMN_SENSOR_ALERT, sensor.isSensorAlert());
    	values.put(TreasuretagDatabaseConst.COLUMN_VIBRATE_PHONE, sensor.isVibratePhoneAlert());
    	values.put(TreasuretagDatabaseConst.COLUMN_SENSITIVE_RANGE, sensor.isSensitiveRange());
		values.put(TreasuretagDatabaseConst.COLUMN_SHOULD_CONNECT, sensor.shouldConnect());
    	values.put(TreasuretagDatabaseConst.COLUMN_ADDRESS, sensor.getAddress());
		values.put(TreasuretagDatabaseConst.COLUMN_COLOR, sensor.getBackgroundColor());
    	values.put(TreasuretagDatabaseConst.COLUMN_CUSTOM_ICON, sensor.getCustomSensorIcon());
		// getAlarmUri must be non-null here; its string form is what loadSensor parses back.
		values.put(TreasuretagDatabaseConst.COLUMN_ALARM_URI, sensor.getAlarmUri().toString());
		return values;
	}
	
	private ContentValues setLostSensorValues(LostSensor lostSensor) {
		ContentValues values = new ContentValues();
		values.put(TreasuretagDatabaseConst.LOST_COLUMN_SENSOR_ADDRESS, lostSensor.getSensorAddress());
    	values.put(TreasuretagDatabaseConst.LOST_COLUMN_NEARBY_ADDRESS, lostSensor.getNearbyAddress());
    	values.put(TreasuretagDatabaseConst.LOST_COLUMN_LAST_SEEN, lostSensor.getLastSeen());
    	values.put(TreasuretagDatabaseConst.LOST_COLUMN_LATITUDE, lostSensor.getLatitude());
    	values.put(TreasuretagDatabaseConst.LOST_COLUMN_LONGITUDE, lostSensor.getLongitude());
    	values.put(TreasuretagDatabaseConst.LOST_COLUMN_LOCATION_FIXED, lostSensor.isLocationFixed());
		return values;
	}

	/**
	 * Reads every column by name, so the column order in the database file does not matter.
	 */
	private Sensor loadSensor(Cursor cursor) {
		Sensor sensor = new Sensor();
		sensor.setId(cursor.getLong(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_ID)));
		sensor.setName(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_NAME)));
		sensor.setSensorIcon(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_IMAGE_PATH)));
		sensor.setPhoneAlert(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_PHONE_ALERT))));
		sensor.setSensorAlert(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_SENSOR_ALERT))));
		sensor.setVibratePhoneAlert(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_VIBRATE_PHONE))));
		sensor.setSensitiveRange(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_SENSITIVE_RANGE))));
		sensor.setShouldConnect(parseBoolean(cursor.getInt(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_SHOULD_CONNECT))));
		sensor.setAddress(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_ADDRESS)));
		sensor.setBackgroundColor(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_COLOR)));
		sensor.setCustomSensorIcon(cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_CUSTOM_ICON)));
		String alarmUriString = cursor.getString(cursor.getColumnIndex(TreasuretagDatabaseConst.COLUMN_ALARM_URI));
		Uri alarmUri;
		// missing or in-app alarm sounds fall back to the default sound
		if(alarmUriString != null && !alarmUriString.contains("com.talronor.mobile")){
			alarmUri = Uri.parse(alarmUriString);
		} else {
			alarmUri = Consts.HOP_SOUND_URI;
		}
		sensor.setAlarmUri(alarmUri);
		
		return sensor;
	}
	
	/**
	 * Any nonzero value is true, so 1 and 2 both give true, and only 0 gives false.
	 */
	private boolean parseBoolean(int value){
		return value == 0 ? false : true;
	}
}
