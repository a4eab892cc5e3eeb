/*
 * Robolectric tests of what MainActivity does at launch and just after it: the tab layout when no
 * tag is stored, the alerts for a phone without Bluetooth LE, with Bluetooth off or with GPS off,
 * what happens when Bluetooth is switched off while a tag is connected, and the About page's
 * links. Some tests use the inherited start(). The others call Host.prepare and then change one
 * setting before Host.start, because prepare switches Bluetooth and GPS on and MainActivity reads
 * them while it starts. A click or broadcast can queue work on the main looper, so Host.idle()
 * runs that work before the assertions read its effect.
 */
package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void withBleShowsThreeTabsAndAddTagWhenNoTagIsStored() {
		MainActivity activity = start();
		// Three tabs are shown. With nothing stored, index 1 is the ADD TAG tab and it is the one
		// selected.
		assertEquals(3, activity.getActionBar().getTabCount());
		assertEquals("ADD TAG", ((TextView) activity.getActionBar().getTabAt(1).getCustomView()
				.findViewById(R.id.tabText)).getText().toString());
		// The action bar's selection and the ViewPager's page are separate states, so both are
		// checked. A mismatch would show one tab highlighted over another tab's page.
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertEquals(1, activity.mViewPager.getCurrentItem());
	}

	@Test
	public void withoutBleShowsNotSupportedAlertThatClosesTheApp() {
		// Passing false drops FEATURE_BLUETOOTH_LE, which is the only difference from a normal
		// launch here.
		Host.prepare(false);
		main = Host.start(new Intent(Intent.ACTION_MAIN));
		AlertDialog alert = latestAlert();
		assertEquals(Host.app().getText(R.string.BLENotSupported), messageOf(alert));
		// While the not-supported alert is up, the action bar has no selected tab. In a normal
		// launch, tab 1 is selected.
		assertNull(main.get().getActionBar().getSelectedTab());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// performClick runs the button's listener, but anything it posts to the main looper only
		// runs here, before isFinishing is read.
		Host.idle();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void bluetoothOffAsksForItAndCancelClosesTheApp() {
		Host.prepare(true);
		// This must come after Host.prepare, which sets the adapter enabled; called before
		// prepare, the adapter would be switched back on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main = Host.start(new Intent(Intent.ACTION_MAIN));
		AlertDialog alert = latestAlert();
		assertEquals(Host.app().getText(R.string.NLPreciousBluetoothNeededDialogText), messageOf(alert));
		// The negative button is the cancel choice of the Bluetooth request, and it closes the
		// app.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void gpsOffAsksForLocationSettings() {
		Host.prepare(true);
		LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// This turns GPS off after prepare had turned it on. The network provider stays enabled,
		// so only the GPS check can raise this alert.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main = Host.start(new Intent(Intent.ACTION_MAIN));
		AlertDialog alert = latestAlert();
		assertEquals(Host.app().getText(R.string.NoGPSDialogText), messageOf(alert));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The positive button opens the system location settings with startActivityForResult, and
		// this shadow call reads that request back.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(main.get()).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void bluetoothSwitchedOffLaterDropsTagsAndAsksForIt() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		// The tag is added and set up first, so the later assertions can show the switch-off
		// cutting an existing connection.
		Sensor sensor = addAndSetUp(tag);
		assertTrue(sensor.isConnected());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The app learns of the change from this ACTION_STATE_CHANGED broadcast carrying
		// STATE_OFF, sent after the shadow adapter is set disabled so the two agree.
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Host.idle();
		// The sensor is disconnected and its BluetoothGatt is released to null, not just marked
		// disconnected.
		assertTrue(!sensor.isConnected() && sensor.getBluetoothGatt() == null);
		assertEquals(Host.app().getText(R.string.NLPreciousBluetoothNeededDialogText), messageOf(latestAlert()));
		assertTrue(latestAlert().isShowing());
		// Switching Bluetooth off drops the connection but keeps the tag: the engine still lists
		// one sensor.
		assertEquals(1, Engine.getInstance().sensors().size());
	}

	@Test
	public void aboutShowsTheVersionAndLinksAndAddTagLeadsToLearnMore() {
		MainActivity activity = start();
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.appName)).getText().toString());
		// This pivot text opens LEARN_MORE_CONTENT_URL in a browser with ACTION_VIEW, and the
		// other one opens LearnMoreActivity inside the app.
		activity.findViewById(R.id.NLTreasuretagPivotTextButton).performClick();
		Intent browser = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(com.talronor.mobile.treasuretag.fragment.FragmentConst.LEARN_MORE_CONTENT_URL, browser.getDataString());
		activity.findViewById(R.id.NLTreasuretagTreasuretagPivotText).performClick();
		assertTrue(nextStarted(LearnMoreActivity.class));
		// launch() builds the started LearnMoreActivity, so the first child of its content frame
		// can be checked for the link text.
		android.view.ViewGroup content = (android.view.ViewGroup) launch(LearnMoreActivity.class).findViewById(android.R.id.content);
		assertEquals(Host.app().getText(R.string.NLPreciousLearnMoreLinkText), ((TextView) content.getChildAt(0)).getText());
	}
}
