/*
 * Checks what the app keeps in the SQLite file files/databases/proximity.sqlite. A set-up tag, its
 * name, its alarm sound and the lost record made when it drops must all come back after
 * MainActivity is destroyed, freshEngine() is called and the app starts again. A database of
 * schema version 1, which has no alarmUri column, must gain that column on start, and its tag must
 * read HOP_SOUND_URI as its alarm.
 */
package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;

import java.io.File;

public class StorageTest extends AppRun {

	@Test
	public void storedTagAndItsLostRecordComeBackAfterRestart() throws Exception {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		addAndSetUp(tag);
		// Dropping the tag and idling lets the app handle the disconnection and write a lost
		// record, whose lastSeen is kept for comparison after the restart.
		tag.drop();
		Host.idle();
		long lastSeen = Engine.getInstance().getLost(KEYS).getLastSeen();

		// The activity is torn down before freshEngine() and the second start(), so the later
		// assertions describe a restarted app rather than objects kept from the first run.
		main.pause().stop().destroy();
		freshEngine();
		MainActivity restarted = start();

		Sensor sensor = Engine.getInstance().getSensorByAddress(KEYS);
		assertEquals("Keys", sensor.getName());
		assertTrue(sensor.isSetup());
		assertEquals(Consts.HOP_SOUND_URI, sensor.getAlarmUri());
		LostSensor lost = Engine.getInstance().getLost(KEYS);
		assertEquals(lastSeen, lost.getLastSeen());
		// With a stored tag the app opens on tab 0, while with none stored it opens on tab 1 (ADD
		// TAG).
		assertEquals(0, restarted.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void versionOneDatabaseGainsAlarmUri() {
		File file = new File(Host.app().getFilesDir(), "databases/proximity.sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// These two tables follow the older layout: sensors has no alarmUri column, and that
		// column is what the upgrade must add.
		old.execSQL("CREATE TABLE sensors (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, imagePath TEXT,"
				+ " customImagePath TEXT, phoneAlert INTEGER, sensorAlert INTEGER, sensitiveRange INTEGER, address TEXT,"
				+ " color TEXT, vibratePhone INTEGER, customIcon TEXT, tracing INTEGER, shouldConnect INTEGER)");
		old.execSQL("CREATE TABLE lostSensors (id INTEGER PRIMARY KEY AUTOINCREMENT, sensorAddress TEXT,"
				+ " nearbyAddress TEXT, latitude REAL, longitude REAL, lastSeen INTEGER, locationFixed INTEGER)");
		// One row with BAG bound as its address and shouldConnect 0, so the upgrade must keep
		// existing rows.
		old.execSQL("INSERT INTO sensors (name, address, color, shouldConnect) VALUES ('Bag', ?, '#ff212121', 0)",
				new Object[] { BAG });
		old.close();
		SQLiteDatabase helper = SQLiteDatabase.openOrCreateDatabase(Host.app().getDatabasePath("proximity.sqlite"), null);
		helper.setVersion(1);
		helper.close();

		start();

		Sensor sensor = Engine.getInstance().getSensorByAddress(BAG);
		assertNotNull(sensor);
		assertEquals(Consts.HOP_SOUND_URI, sensor.getAlarmUri());
		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// This query fails if alarmUri is missing, and the count of 1 shows the old Bag row
		// survived the upgrade.
		Cursor cursor = upgraded.rawQuery("SELECT alarmUri FROM sensors", null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		upgraded.close();
	}
}
