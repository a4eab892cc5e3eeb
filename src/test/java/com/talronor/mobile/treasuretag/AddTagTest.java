package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.ScanRecordParser;
import com.talronor.mobile.treasuretag.datamodel.ScanRecordParser.ADVERT_TYPE;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.host.Host;
import com.talronor.mobile.treasuretag.host.StandInTag;

import org.junit.Test;

/** Jobs 2 and 16: adding tags by scan and by NFC, and the records they rest on. */
public class AddTagTest extends AppRun {

	private String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	@Test
	public void scanFindsATagAndContinueAddsItToTheTagsTab() {
		start();
		vendorTag(KEYS, "Keys").advertise();
		Host.idleFor(10000);
		assertEquals(Host.app().getString(R.string.NLPreciousTagFoundText), text(R.id.status));
		assertEquals(Host.app().getString(R.string.NLPreciousTagConnectedText), text(R.id.informationText));

		main.get().findViewById(R.id.continueButton).performClick();
		Host.idle();
		Sensor sensor = Engine.getInstance().getSensorByAddress(KEYS);
		assertEquals("Keys", sensor.getName());
		assertTrue(sensor.isNokiaSensorByColor());
		assertEquals(0, main.get().getActionBar().getSelectedNavigationIndex());
		assertEquals(1, grid().getAdapter().getCount());
	}

	@Test
	public void noTagThenTryAgainFindsSeveral() {
		start();
		Host.idleFor(10000);
		assertEquals(Host.app().getString(R.string.NLPreciousNoPreciousTagsFoundText), text(R.id.status));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.tryButton).getVisibility());

		main.get().findViewById(R.id.tryButton).performClick();
		vendorTag(KEYS, "Keys").advertise();
		vendorTag(BAG, "Bag").advertise();
		Host.idleFor(10000);
		assertEquals("2 tags found", text(R.id.status));
	}

	@Test
	public void knownTagsAndDevicesWithoutLinkLossAreLeftOut() {
		start();
		StandInTag keys = vendorTag(KEYS, "Keys");
		addByScan(keys);
		main.get().getActionBar().setSelectedNavigationItem(1);
		Host.idle();
		keys.advertise();
		byte[] heartRateOnly = { 2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18 };
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(vendorTag(BAG, "Watch").getDevice(), -60, heartRateOnly);
		}
		Host.idleFor(10000);
		assertEquals(Host.app().getString(R.string.NLPreciousNoPreciousTagsFoundText), text(R.id.status));
	}

	@Test
	public void advertisementWithSeveralStructures() {
		byte[] otherMaker = { 3, 0x03, 0x0F, 0x18, 4, (byte) 0xFF, 0x4C, 0x00, 0x05 };
		assertEquals("180F", ScanRecordParser.getAdvertisements(otherMaker, ADVERT_TYPE.PROFILE));
		assertNull(ScanRecordParser.getAdvertisements(otherMaker, ADVERT_TYPE.COLOR));
		assertNull(ScanRecordParser.getAdvertisements(new byte[] { 5, 0x03, 0x0F }, ADVERT_TYPE.PROFILE));
	}

	@Test
	public void outOfBandPayloadRules() {
		byte[] payload = { 14, 0, 0x01, (byte) 0xBB, (byte) 0xAA, 0x22, 0x11, 0x00, 5, 0x09, 'K', 'e', 'y', 's' };
		assertTrue(ScanRecordParser.isValidDevice(payload));
		assertEquals(KEYS, ScanRecordParser.getAddress(payload));
		assertEquals("Keys", ScanRecordParser.getSensorName(payload));
		assertFalse(ScanRecordParser.isValidDevice(new byte[] { 5, 0, 1, 2, 3 }));
		payload[0] = 20;
		assertFalse(ScanRecordParser.isValidDevice(payload));
	}

	@Test
	public void nfcAddsAndConnectsANewTag() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		main.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.getNfcTag()));
		assertTrue(Host.waitFor(() -> Engine.getInstance().getSensorByAddress(KEYS) != null));
		Sensor sensor = Engine.getInstance().getSensorByAddress(KEYS);
		assertTrue(Host.waitFor(sensor::isConnected));
		assertEquals("Keys", sensor.getName());
		assertTrue(sensor.isNokiaSensorByColor());
		assertEquals(0, main.get().mViewPager.getCurrentItem());

		StandInTag junior = new StandInTag(Host.app(), BAG, "Junior", 0x0A, Host.app().getColor(R.color.TreasuretagWhite));
		main.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, junior.getNfcTag()));
		assertTrue(Host.waitFor(() -> Engine.getInstance().getSensorByAddress(BAG) != null));
		assertEquals(Utils.getColor(Host.app(), "0A"), Engine.getInstance().getSensorByAddress(BAG).getBackgroundColor());
		assertTrue(Host.waitFor(Engine.getInstance().getSensorByAddress(BAG)::isConnected));
	}

	@Test
	public void nfcOpensTheViewOfASetUpTag() {
		start();
		StandInTag tag = vendorTag(KEYS, "Keys");
		Sensor sensor = addAndSetUp(tag);
		main.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.getNfcTag()));
		assertTrue(Host.waitFor(() -> nextStarted(SensorViewActivity.class)));
		SensorViewActivity view = launch(SensorViewActivity.class);
		assertEquals(sensor.getName(), view.getTitle().toString());
		assertTrue(view.getIntent().getBooleanExtra("sensorConnect", false));
	}
}
