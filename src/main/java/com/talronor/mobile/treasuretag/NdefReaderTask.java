package com.talronor.mobile.treasuretag;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;

import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.ScanRecordParser;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.fragment.FragmentConst;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Turns an NFC tag into a Sensor in the background. Then, on the UI thread, it opens the sensor
 * view or the setup screen.
 */
class NdefReaderTask extends AsyncTask<Tag, Void, Sensor> {

	private final Activity activity;

	NdefReaderTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Process NFC tag and returns sensor object according to data
	 */
	@Override
	protected Sensor doInBackground(Tag... params) {
		Sensor sensor = null;

		Tag tag = params[0];

		Ndef ndef = Ndef.get(tag);
		if (ndef == null) {
			return sensor;
		}

		// The cached message needs no tag I/O. It is null when the tag has no NDEF message.
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();

		if (ndefMessage != null) {
			NdefRecord[] records = ndefMessage.getRecords();

			// iterate over NDEF message to find our record
			for (NdefRecord ndefRecord : records) {

				String type = new String(ndefRecord.getType());
				// Only Bluetooth OOB MIME records are parsed. The first one that reads returns. If
				// one throws, the next record is tried.
				if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA
						&& type.equals(Consts.NFC_PAIRING_RECORD_TYPE)) {
					try {
						return readRecord(ndefRecord);
					} catch (UnsupportedEncodingException e) {
						// malformed tag - ignored
					} catch (Exception e) {
						Log.e("TreasureTag", "NdefReaderTask - doInBackground()");
					}
				}
			}
		}

		return sensor;
	}

	private Sensor readRecord(NdefRecord record) throws UnsupportedEncodingException {

		Sensor sensor = null;

		byte[] payload = record.getPayload();

		// check if found parsable Bluetooth device record according to protocol required in
		// Android documentation
		if (ScanRecordParser.isValidDevice(payload)) {

			// parse address
			String address = ScanRecordParser.getAddress(payload);

			// check if there is already sensor in engine with that address - no action
			// preformed
			sensor = Engine.getInstance().getSensorByAddress(address);
			// A known address returns the existing sensor, so no duplicate is added.
			if (sensor != null)
				return sensor;

			// create, set and add sensor with connection
			sensor = new Sensor();

			Log.e("NFC Payload", Arrays.toString(payload));
			// parse device name
			String sensorName = ScanRecordParser.getSensorName(payload);

			String color;

			try {
				// The last payload byte, as two hex digits like the scan gives, is the key for
				// Utils.getColor. On any failure the fallback is DefaultSensorColor as
				// "#" plus ARGB hex, e.g. 0xFF112233 gives "#ff112233".
				byte colorByte = payload[payload.length - 1];
				color = Utils.getColor(this.activity, Utils.getHexValue(colorByte));
			} catch (Exception ex) {
				color = String.format("#%s", Integer.toHexString(activity.getResources()
						.getColor(R.color.DefaultSensorColor)));
			}

			sensor.setAddress(address);
			sensor.setName(sensorName);
			// New sensors start as not set up, so onPostExecute routes them to setup.
			sensor.setSetup(false);
			sensor.setBackgroundColor(color);

			Engine.getInstance().addSensor(sensor);
			Engine.getInstance().connect(sensor);
		}

		return sensor;
	}

	@Override
	protected void onPostExecute(Sensor sensor) {
		super.onPostExecute(sensor);

		if (sensor != null) {
			// Connect is requested again for any sensor still not connected, including one just
			// created in readRecord.
			if (!sensor.isConnected()) {
				Engine.getInstance().connect(sensor);
			}

			if (sensor.isSetup()) {
				startSensorViewActivity(sensor);
			} else {
				// A sensor not yet set up goes to setup only once connected. Otherwise
				// MainActivity shows its Home tab.
				if (sensor.isConnected()) {
					startSensorSetupActivity(sensor);
				} else if (MainActivity.class.isInstance(this.activity)) {
					((MainActivity) activity).mViewPager.setCurrentItem(FragmentConst.HOME_FRAGMENT);
				}
			}
		}

	}

	private void startSensorViewActivity(Sensor sensor) {

		Intent myIntent = new Intent(activity, SensorViewActivity.class);

		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("id", sensor.getId());
		myIntent.putExtra("sensorConnect", true);

		// MainActivity checks 103 and 102 for "sensorSaved".
		activity.startActivityForResult(myIntent, Consts.SENSOR_VIEW_ACTIVITY);

	}

	private void startSensorSetupActivity(Sensor sensor) {
		Intent myIntent = new Intent(activity, SensorSetupActivity.class);

		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("sensorAddress", sensor.getAddress());

		activity.startActivityForResult(myIntent, Consts.SETUP_SENSOR_ACTIVITY);
	}

}
