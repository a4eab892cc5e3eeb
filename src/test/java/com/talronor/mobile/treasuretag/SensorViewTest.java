package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;

/** Job 7: one tag's view, opened from the grid or a notification. */
public class SensorViewTest extends AppRun {

	private StandInTag tag;
	private Sensor sensor;
	private SensorViewActivity view;

	private void openFromGrid() {
		start();
		tag = vendorTag(KEYS, "Keys");
		sensor = addAndSetUp(tag);
		tapTile(0);
		assertTrue(nextStarted(SensorViewActivity.class));
		view = launch(SensorViewActivity.class);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void openedFromTheGridShowsTheConnectedTag() {
		openFromGrid();
		assertEquals("Keys", view.getTitle().toString());
		assertEquals(Host.app().getString(R.string.NLPreciousConnectedTileText), text(R.id.connectionStatusText));
		assertEquals(Host.app().getString(R.string.NLPreciousHereRangeText), text(R.id.distanceDescriptiveText));
		assertTrue(shown(R.id.batteryImage) && shown(R.id.playSensorBtnn));
		assertFalse(shown(R.id.replaceBatteryText) || shown(R.id.openMapButton) || shown(R.id.lastSeenText));
	}

	@Test
	public void aNotificationOpensTheTagsView() {
		start();
		sensor = addAndSetUp(vendorTag(KEYS, "Keys"));
		// A main-activity intent flagged notificationPush, with the sensor id, must open that
		// tag's view.
		main.newIntent(new Intent(Host.app(), MainActivity.class).putExtra("notificationPush", true).putExtra("id", sensor.getId()));
		assertTrue(nextStarted(SensorViewActivity.class));
		assertEquals("Keys", launch(SensorViewActivity.class).getTitle().toString());
	}

	@Test
	public void distanceFollowsTheSignalAndBatteryItsLevel() {
		openFromGrid();
		// A signal of -75 reads as nearby and -81 as far; two seconds lets the view refresh
		// between readings.
		tag.setRssi(-75);
		Host.idleFor(2000);
		assertEquals(Host.app().getString(R.string.NLPreciousNearbyRangeText), text(R.id.distanceDescriptiveText));
		tag.setRssi(-81);
		Host.idleFor(2000);
		assertEquals(Host.app().getString(R.string.NLPreciousFarRangeText), text(R.id.distanceDescriptiveText));
		// The replace-battery text shows at level 5 and hides again at 6.
		tag.setBatteryLevel(5);
		Host.idle();
		assertTrue(shown(R.id.replaceBatteryText));
		tag.setBatteryLevel(6);
		Host.idle();
		assertFalse(shown(R.id.replaceBatteryText));
	}

	@Test
	public void playThenStopRingsTheTag() {
		openFromGrid();
		view.findViewById(R.id.playSensorBtnn).performClick();
		Host.idleFor(500);
		assertArrayEquals(new byte[] { 1 }, tag.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL));
		assertEquals(Host.app().getString(R.string.NLPreciousStopButtonText), text(R.id.playSensorBtnn));
		view.findViewById(R.id.playSensorBtnn).performClick();
		Host.idleFor(500);
		assertArrayEquals(new byte[] { 0 }, tag.getValue(StandInTag.IMMEDIATE_ALERT, StandInTag.ALERT_LEVEL));
		assertEquals(Host.app().getString(R.string.NLPreciousPlayTagButtonIconText), text(R.id.playSensorBtnn));
	}

	@Test
	public void disconnectThenConnectByHand() {
		openFromGrid();
		// The same button disconnects and connects; a manual disconnect records that the tag
		// should not be connected and shows its last-seen text.
		view.findViewById(R.id.connectSensorBtn).performClick();
		Host.idle();
		assertEquals(Host.app().getString(R.string.NLPreciousDisconnectedTileText), text(R.id.connectionStatusText));
		assertFalse(sensor.shouldConnect());
		assertTrue(shown(R.id.lastSeenText));
		view.findViewById(R.id.connectSensorBtn).performClick();
		assertTrue(Host.waitFor(sensor::isConnected));
		assertEquals(Host.app().getString(R.string.NLPreciousConnectedTileText), text(R.id.connectionStatusText));
	}

	@Test
	public void removeAsksFirstThenForgetsTheTag() {
		openFromGrid();
		shadowOf(view).clickMenuItem(R.id.removeSensor);
		AlertDialog confirm = latestAlert();
		assertEquals(Host.app().getText(R.string.NLPreciousRemoveTagDialogText), messageOf(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertNull(Engine.getInstance().getSensorByAddress(KEYS));
		assertTrue(view.isFinishing());
	}

	@Test
	public void editHandsTheSaveBackToTheTagsTab() {
		openFromGrid();
		shadowOf(view).clickMenuItem(R.id.editSensor);
		assertTrue(nextStarted(SensorSetupActivity.class));
		SensorSetupActivity setup = launch(SensorSetupActivity.class);
		setup.findViewById(R.id.saveSensorSettingsButton).performClick();
		// The view must pass the setup's saved result on to its own caller as RESULT_OK.
		shadowOf(view).receiveResult(new Intent(view, SensorSetupActivity.class), shadowOf(setup).getResultCode(),
				shadowOf(setup).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// Tab 2 is selected first, so returning to tab 0 shows that the main activity handled the
		// forwarded result.
		main.get().getActionBar().setSelectedNavigationItem(2);
		shadowOf(main.get()).receiveResult(new Intent(main.get(), SensorViewActivity.class), shadowOf(view).getResultCode(),
				shadowOf(view).getResultIntent());
		assertEquals(0, main.get().getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void connectionTimeoutExplainsWithOrWithoutAKnownPlace() {
		openFromGrid();
		// Disconnecting first creates the lost record that the next lines change.
		view.findViewById(R.id.connectSensorBtn).performClick();
		Host.idle();
		// Without a known place the dialog only mentions interference and hides its positive
		// button.
		Engine.getInstance().getLost(KEYS).setLocationFixed(false);
		Engine.getInstance().onConnectionTimeout(sensor);
		Host.idle();
		AlertDialog dialog = latestAlert();
		assertEquals(Host.app().getText(R.string.NLPreciousCannotFindTagInterferingDialogText), messageOf(dialog));
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();

		// With a known place, the message offers the map and the positive button opens
		// FindSensorActivity.
		Engine.getInstance().getLost(KEYS).setLocationFixed(true);
		Engine.getInstance().onConnectionTimeout(sensor);
		Host.idle();
		dialog = latestAlert();
		assertTrue(messageOf(dialog).toString().startsWith(Host.app().getString(R.string.NLPreciousCannotFindTagOpenMapDialogText)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(nextStarted(FindSensorActivity.class));
	}
}
