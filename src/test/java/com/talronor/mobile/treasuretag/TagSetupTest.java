/*
 * These tests drive the app by tapping grid tiles and clicking setup buttons, with StandInTag
 * answering over the shadow GATT. They check the outcome in three places: the Engine's Sensor
 * objects, the values StandInTag holds in its characteristics, and rows read straight from
 * files/databases/proximity.sqlite. Connecting, saving and alerting finish on work the test does
 * not run itself, so results are awaited with Host.waitFor. That call polls every 25 ms for up to
 * 5 seconds and idles the main looper between polls, where a single Host.idle would not be enough.
 */
package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Switch;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.database.TreasuretagDatabaseHelper;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.UUID;

/** Jobs 3, 4 and 6: the Tags grid, setting up a tag and trying its alerts. */
public class TagSetupTest extends AppRun {

	@Test
	public void tappingANewVendorTagConnectsItAndOpensSetup() {
		start();
		addByScan(vendorTag(KEYS, "Keys"));
		tapTile(0);
		// The dialog is captured right after the tap, while the connection is in progress. Later
		// in the test the latest dialog could be a different one.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> nextStarted(SensorSetupActivity.class)));
		// Once setup is opened the connecting progress dialog must be gone, so it cannot stay over
		// the setup screen.
		assertFalse(progress.isShowing());
		assertTrue(Engine.getInstance().sensors().get(0).isConnected());
	}

	@Test
	public void thirdPartyTagGetsTheNoticeThenSetup() {
		start();
		// A null colour code builds a third-party tag without the configuration service. Tapping
		// it leads to NonNokiaSensorActivity before setup.
		addByScan(new StandInTag(Host.app(), BAG, "Bag", null, 0));
		tapTile(0);
		assertTrue(Host.waitFor(() -> nextStarted(NonNokiaSensorActivity.class)));
		Activity notice = launch(NonNokiaSensorActivity.class);
		notice.findViewById(R.id.continueButton).performClick();
		assertTrue(nextStarted(SensorSetupActivity.class));
		launch(SensorSetupActivity.class).findViewById(R.id.saveSensorSettingsButton).performClick();
		Sensor sensor = Engine.getInstance().getSensorByAddress(BAG);
		assertTrue(sensor.isSetup());
		// The saved tag is set up, but it is not counted as a vendor tag by its colour.
		assertFalse(sensor.isNokiaSensorByColor());
	}

	@Test
	public void aFifthTagGetsTheTooManyAlert() throws Exception {
		start();
		TreasuretagDatabaseHelper database = new TreasuretagDatabaseHelper(Host.app());
		database.openDataBase();
		// Four tags are written straight to the database, at addresses 00:11:22:AA:CC:00 to 03 and
		// with shouldConnect false, so that only their count matters.
		for (int i = 0; i < 4; i++) {
			Sensor stored = new Sensor();
			stored.setName("Tag " + i);
			stored.setAddress("00:11:22:AA:CC:0" + i);
			stored.setBackgroundColor("#ff212121");
			stored.setShouldConnect(false);
			database.addSensor(stored);
		}
		database.close();
		// The activity and engine are restarted so the four rows are loaded. The scanned Keys tag
		// then sits after them, as tile 4.
		main.pause().stop().destroy();
		freshEngine();
		start();
		addByScan(vendorTag(KEYS, "Keys"));
		tapTile(4);
		assertEquals(Host.app().getText(R.string.NLPreciousTooManySensorsDialogText), messageOf(latestAlert()));
		// Besides the alert, no connection is started for the fifth tag.
		assertFalse(Engine.getInstance().isSensorConnecting(Engine.getInstance().getSensorByAddress(KEYS)));
	}

	@Test
	public void firstSaveConfiguresTheTagOverGattAndStoresIt() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		addByScan(tag);
		tapTile(0);
		assertTrue(Host.waitFor(() -> nextStarted(SensorSetupActivity.class)));
		SensorSetupActivity setup = launch(SensorSetupActivity.class);
		Sensor sensor = Engine.getInstance().getSensorByAddress(KEYS);

		// Requesting and then clearing focus around setText walks the name field through the same
		// focus changes a user makes when leaving it.
		setup.findViewById(R.id.sensorName).performClick();
		TextView nameEdit = (TextView) setup.findViewById(R.id.sensorNameEdit);
		nameEdit.requestFocus();
		nameEdit.setText("House keys");
		nameEdit.clearFocus();
		((Switch) setup.findViewById(R.id.alarmOnPhoneSwitch)).setChecked(false);
		setup.findViewById(R.id.alertToneButton).performClick();
		Intent picker = shadowOf(setup).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/12");
		// The picked tone must be openable by the shadow media player, so its media info is
		// registered before the result is delivered.
		Host.addMediaInfo(tone);
		shadowOf(setup).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked tone reaches the Sensor at once, before the save button is pressed.
		assertEquals(tone, sensor.getAlarmUri());

		setup.findViewById(R.id.saveSensorSettingsButton).performClick();
		assertTrue(setup.isFinishing());
		// isSetup turns true only after the GATT writes complete, so it is polled. idleFor(1000)
		// then lets delayed main-looper work run before the final values are read.
		assertTrue(Host.waitFor(sensor::isSetup));
		Host.idleFor(1000);
		assertEquals("House keys", sensor.getName());
		// The phone alarm switch was turned off, while the tag alarm and phone vibration keep
		// their defaults of on.
		assertTrue(sensor.isSensorAlert() && !sensor.isPhoneAlert() && sensor.isVibratePhoneAlert());
		// After the first save, the tag holds 2 in both its application flag and its link-loss
		// alert level.
		assertArrayEquals(new byte[] { 2 }, tag.getValue(StandInTag.CONFIGURATION, StandInTag.APPLICATION_FLAG));
		assertArrayEquals(new byte[] { 2 }, tag.getValue(StandInTag.LINK_LOSS, StandInTag.ALERT_LEVEL));
		// The key-press characteristic's client configuration descriptor must hold
		// ENABLE_NOTIFICATION_VALUE, because StandInTag.pressButton only notifies when it does.
		BluetoothGattDescriptor keyPressSubscription = sensor.getBluetoothGatt()
				.getService(StandInTag.CONFIGURATION).getCharacteristic(UUID.fromString("90008808-0000-1000-8000-0002EE000001"))
				.getDescriptor(StandInTag.CLIENT_CONFIGURATION);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, keyPressSubscription.getValue());

		SQLiteDatabase database = SQLiteDatabase.openDatabase(
				new File(Host.app().getFilesDir(), "databases/proximity.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Read from the file itself: phoneAlert is stored as 0 and alarmUri as the tone's URI
		// string.
		Cursor cursor = database.rawQuery("SELECT name, phoneAlert, alarmUri FROM sensors WHERE address = ?", new String[] { KEYS });
		assertTrue(cursor.moveToFirst());
		assertEquals("House keys", cursor.getString(0));
		assertEquals(0, cursor.getInt(1));
		assertEquals(tone.toString(), cursor.getString(2));
		cursor.close();
		database.close();
	}

	@Test
	public void anotherTagDroppingLeavesTheNewTagsSetupOpen() {
		start();
		StandInTag bag = vendorTag(BAG, "Bag");
		// Bag is connected and set up first, so it can drop later while the Keys setup is open.
		addAndSetUp(bag);
		addByScan(vendorTag(KEYS, "Keys"));
		tapTile(1);
		assertTrue(Host.waitFor(() -> nextStarted(SensorSetupActivity.class)));
		SensorSetupActivity setup = launch(SensorSetupActivity.class);
		Dialog shown = ShadowDialog.getLatestDialog();
		bag.drop();
		Host.idle();
		// The same dialog is still the latest, so Bag dropping raised no new dialog over the
		// setup. The setup screen also keeps running.
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertFalse(setup.isFinishing());
	}

	@Test
	public void muteAllInSetupTurnsEveryAlertOff() {
		start();
		Sensor sensor = addAndSetUp(vendorTag(KEYS, "Keys"));
		// An "id" extra opens SensorSetupActivity for a sensor that already exists, rather than
		// for a newly scanned one.
		Intent edit = new Intent(Host.app(), SensorSetupActivity.class).putExtra("id", sensor.getId());
		SensorSetupActivity setup = org.robolectric.Robolectric.buildActivity(SensorSetupActivity.class, edit).setup().get();
		setup.findViewById(R.id.muteAllSensorButton).performClick();
		assertTrue(sensor.isMuted());
		// Mute all sets the sensor muted and also turns the tag alarm switch off on screen.
		assertFalse(((Switch) setup.findViewById(R.id.alarmOnSensorSwitch)).isChecked());
	}

	@Test
	public void aFailedApplicationFlagWriteReconnects() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		BluetoothGatt gatt = sensor.getBluetoothGatt();
		// The write callback is called by hand with a non-zero status; BluetoothGatt.GATT_SUCCESS
		// is 0, so the app treats this as a failed write of the application flag.
		shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt,
				gatt.getService(StandInTag.CONFIGURATION).getCharacteristic(StandInTag.APPLICATION_FLAG), 133);
		Host.idle();
		// Recovery means a new BluetoothGatt object that is connected, not the old one brought
		// back.
		assertTrue(Host.waitFor(() -> sensor.getBluetoothGatt() != null && sensor.getBluetoothGatt() != gatt && sensor.isConnected()));
		assertNotSame(gatt, sensor.getBluetoothGatt());
	}

	@Test
	public void tryAlertsRingsTheTagAndThePhoneAndVibrates() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		Intent edit = new Intent(Host.app(), SensorSetupActivity.class).putExtra("id", sensor.getId());
		SensorSetupActivity setup = org.robolectric.Robolectric.buildActivity(SensorSetupActivity.class, edit).setup().get();
		assertTrue(setup.findViewById(R.id.tryAlertsButton).isEnabled());
		setup.findViewById(R.id.tryAlertsButton).performClick();
		assertTrue(nextStarted(HowItWorksActivity.class));
		HowItWorksActivity tryAlerts = launch(HowItWorksActivity.class);
		// The try-alerts screen is given window focus by hand, and that focus is what this test
		// relies on to start the alerts.
		tryAlerts.onWindowFocusChanged(true);

		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration starts away from the test's own steps, so it is polled with waitFor.
		assertTrue(Host.waitFor(() -> shadowOf(vibrator).isVibrating()));
		assertArrayEquals(new byte[] { 2 }, tag.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL));
		// The music stream is set to 80% of its maximum, truncated. For example, a maximum of 15
		// gives (int) 12.0 = 12.
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void anAlarmSoundThatCannotPlayLeavesRingerAndVolumeAsTheyWere() {
		start();
		Sensor sensor = addAndSetUp(vendorTag(KEYS, "Keys"));
		// No addMediaInfo call registers this URI, so the shadow media player cannot open it.
		sensor.setAlarmUri(Uri.parse("content://media/internal/audio/media/404"));
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		Engine.getInstance().playPhoneAlert(sensor);
		// When the sound cannot play, the silent ringer mode and the music volume of 2 must be
		// left as they were.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
