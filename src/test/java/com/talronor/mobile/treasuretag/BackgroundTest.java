package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.HostGeocoder;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Jobs 9 to 15: what Engine does for set-up tags while the app runs. */
public class BackgroundTest extends AppRun {

	/**
	 * Makes the launcher the only running task, so any check of the top task finds another app in
	 * front; it is called before events whose notifications are asserted.
	 */
	private static void sendToBackground() {
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
		ActivityManager activityManager = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setTasks(Collections.singletonList(home));
	}

	/**
	 * Looks up the notification posted under the sensor's id cast to int, so these tests rely on
	 * each tag's notification using its own sensor id.
	 */
	private static Notification notification(Sensor sensor) {
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(notifications).getNotification((int) sensor.getId());
	}

	private static String notificationText(Sensor sensor) {
		return shadowOf(notification(sensor)).getContentText().toString();
	}

	/**
	 * True when the music stream sits at 80 percent of its maximum, truncated: a maximum of 15
	 * gives 12, so a volume of 12 passes and 11 does not.
	 */
	private static boolean phoneRings() {
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f);
	}

	private static boolean phoneVibrates() {
		return shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/**
	 * Builds a fresh tile with no view to recycle, so it reflects sensor state at call time rather
	 * than a view drawn before the event.
	 */
	private View tile(int position) {
		return grid().getAdapter().getView(position, null, grid());
	}

	@Test
	public void linkLossWarnsRingsAndRemembersWhere() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		HostGeocoder.addPlace(60.17, 24.94, "Market Square");
		sendToBackground();
		// Taken before the drop, so a last-seen time at or after it shows the time was recorded
		// for this loss.
		long before = System.currentTimeMillis();
		tag.drop();
		Host.idle();
		assertTrue(sensor.isOutOfRange());
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.sensorGridWarningImage).getVisibility());
		assertTrue(phoneRings() && phoneVibrates());
		assertEquals("Have you left Keys behind?", notificationText(sensor));

		// The lost record gets coordinates only once a position arrives; its address comes from
		// the geocoder entry added above and arrives asynchronously, hence the poll.
		Host.fix(60.17, 24.94);
		LostSensor lost = Engine.getInstance().getLost(KEYS);
		assertTrue(Host.waitFor(() -> "Market Square".equals(lost.getNearbyAddress())));
		assertTrue(lost.isLocationFixed() && lost.getLatitude() == 60.17 && lost.getLastSeen() >= before);
	}

	@Test
	public void theTagsButtonFindsThePhone() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		StandInTag bagTag = vendorTag(BAG, "Bag");
		Sensor bag = addAndSetUp(bagTag);
		sendToBackground();
		tag.pressButton();
		Host.idle();
		assertTrue(phoneRings() && phoneVibrates());
		assertEquals("Keys is looking for your phone", notificationText(sensor));
		assertEquals(Sensor.PlayMode.FIND_ME_PHONE, sensor.getPlayMode());

		// A second tag's loss notification must not replace the first: the Keys notification is
		// still there afterwards, and its content intent, replayed into the main activity, opens
		// the Keys view.
		bagTag.drop();
		Host.idle();
		assertEquals("Have you left Bag behind?", notificationText(bag));
		main.newIntent(shadowOf(notification(sensor).contentIntent).getSavedIntent());
		assertTrue(nextStarted(SensorViewActivity.class));
		assertEquals("Keys", launch(SensorViewActivity.class).getTitle().toString());
	}

	@Test
	public void playRingsEachConnectedTagInTurnUntilStopped() {
		start();
		StandInTag keys = vendorTag(KEYS, "Keys");
		StandInTag bag = vendorTag(BAG, "Bag");
		addAndSetUp(keys);
		addAndSetUp(bag);
		ImageButton play = (ImageButton) main.get().findViewById(R.id.playSensorBtn);
		play.performClick();
		// Keys is rung first and Bag only later within waitFor's time, so connected tags are rung
		// one after another.
		Host.idleFor(500);
		assertArrayEquals(new byte[] { 1 }, keys.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL));
		assertEquals(R.drawable.stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertTrue(Host.waitFor(() -> bag.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL)[0] == 1));

		// A second click stops the cycle; Bag was rung last, so its alert level must be back to 0
		// and the button back to the play drawable.
		play.performClick();
		Host.idleFor(500);
		assertArrayEquals(new byte[] { 0 }, bag.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL));
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void muteAllSilencesEverySetUpTag() throws Exception {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		main.get().findViewById(R.id.buttonMuteAll).performClick();
		Host.idleFor(500);
		assertTrue(sensor.isMuted());
		// On the tag, muting shows up as a link-loss alert level of 0.
		assertArrayEquals(new byte[] { 0 }, tag.getValue(StandInTag.LINK_LOSS, StandInTag.ALERT_LEVEL));
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.sensorGridMutedImage).getVisibility());
		// Destroying the activity and building a new engine checks that the mute was stored.
		main.pause().stop().destroy();
		freshEngine();
		start();
		assertTrue(Engine.getInstance().getSensorByAddress(KEYS).isMuted());
	}

	@Test
	public void removeFromTheGridForgetsTheTagEverywhere() throws Exception {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		// A one-byte file in app storage gives the tag a custom icon whose deletion can be
		// checked.
		try (FileOutputStream icon = Host.app().openFileOutput("keys.jpg", Context.MODE_PRIVATE)) {
			icon.write(1);
		}
		sensor.setCustomSensorIcon("keys.jpg");
		final View tile = tile(0);
		// A real context menu supplies the adapter position; overriding getMenuInfo hands the
		// handler position 0 and the tile directly.
		RoboMenuItem remove = new RoboMenuItem(R.id.removeSensor) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(tile, 0, 0);
			}
		};
		main.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, remove);
		// Nothing is removed until the confirmation dialog's positive button is pressed.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleFor(500);

		assertNull(Engine.getInstance().getSensorByAddress(KEYS));
		assertEquals(0, grid().getAdapter().getCount());
		assertFalse(new File(Host.app().getFilesDir(), "keys.jpg").exists());
		assertFalse(Engine.getInstance().isSensorUsingBle(sensor));
		assertArrayEquals(new byte[] { 1 }, tag.getValue(StandInTag.CONFIGURATION, StandInTag.RESET));
		// Late connect and error broadcasts for the removed address must not bring the tag back:
		// after a restart the stored list is still empty.
		Host.app().sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTED).putExtra(BluetoothLeService.SENSOR_ADDRESS, KEYS));
		Host.app().sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTION_STATE_ERROR)
				.putExtra(BluetoothLeService.SENSOR_ADDRESS, KEYS).putExtra(BluetoothLeService.GATT_STATUS, 133));
		Host.idle();
		main.pause().stop().destroy();
		freshEngine();
		start();
		assertTrue(Engine.getInstance().sensors().isEmpty());
	}

	@Test
	public void lowBatteryShowsTheIconAndNotifiesInTheBackground() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		assertEquals(100, sensor.getBatteryLevel());
		sendToBackground();
		// Level 4 must count as low: the tile's battery icon shows and, with the app in the
		// background, the low-battery text is posted.
		tag.setBatteryLevel(4);
		Host.idle();
		assertEquals(4, sensor.getBatteryLevel());
		assertEquals(View.VISIBLE, tile(0).findViewById(R.id.sensorGridBatteryImage).getVisibility());
		assertEquals(Host.app().getString(R.string.NLPreciousTagBatteryLowText), notificationText(sensor));
	}

	@Test
	public void aDroppedTagIsLookedForAndConnectedAgain() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		tag.drop();
		Host.idle();
		assertNotNull(Engine.getInstance().getLost(KEYS));
		// After the drop the app must start a BLE scan again; the poll allows up to 35 seconds for
		// a scan callback to be registered.
		assertTrue(Host.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 35000));
		tag.comeBack();
		assertTrue(Host.waitFor(sensor::isConnected));
		assertNull(Engine.getInstance().getLost(KEYS));
		assertFalse(sensor.isOutOfRange());
	}

	@Test
	public void aLinkThatEndsInAnErrorIsBuiltAfreshWhenTheTagIsBack() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		BluetoothGatt gatt = sensor.getBluetoothGatt();
		// Calls the GATT callback directly with a non-zero status and a disconnected state, as if
		// the link had ended in an error.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		Host.idle();
		assertFalse(sensor.isConnected());
		// Scanning is started by hand here so the returning tag can be found.
		Engine.getInstance().startScanning();
		tag.comeBack();
		assertTrue(Host.waitFor(sensor::isConnected));
		// After reconnecting, the sensor must hold an open GATT object, not the closed one from
		// the failed link.
		assertFalse(shadowOf(sensor.getBluetoothGatt()).isClosed());
	}
}
