package com.talronor.mobile.treasuretag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.talronor.mobile.treasuretag.datamodel.BluetoothActionItem;
import com.talronor.mobile.treasuretag.datamodel.BluetoothActionItem.ACTION_TYPE;
import com.talronor.mobile.treasuretag.datamodel.BluetoothActionQueue;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.datamodel.SensorAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the background jobs rest on: the Bluetooth action queue and a tile's state icon. */
public class RulesTest extends AppRun {

	private final List<BluetoothActionItem> run = new ArrayList<>();
	private final BluetoothActionQueue queue = new BluetoothActionQueue(new BluetoothActionQueue.BluetoothActionListener() {
		@Override
		public void runNextAction(BluetoothActionItem item) {
			run.add(item);
		}

		@Override
		public void bluetoothInteractionChanged(Sensor sensor, boolean hasAction) {
		}
	});

	private static Sensor sensor(String address) {
		Sensor sensor = new Sensor();
		sensor.setAddress(address);
		sensor.setName(address);
		sensor.setBackgroundColor("#ff212121");
		return sensor;
	}

	@Test
	public void actionsRunOneAtATimeInOrderAndAStoppedOneWaits() {
		Sensor keys = sensor(KEYS);
		// The second Connect for the same sensor never runs: after the first completes, Read comes
		// next.
		BluetoothActionItem connect = new BluetoothActionItem(keys, ACTION_TYPE.Connect);
		BluetoothActionItem read = new BluetoothActionItem(keys, null, ACTION_TYPE.Read);
		BluetoothActionItem write = new BluetoothActionItem(keys, null, ACTION_TYPE.Write);
		queue.addAction(connect);
		queue.addAction(new BluetoothActionItem(keys, ACTION_TYPE.Connect));
		queue.addAction(read);
		queue.addAction(write);
		// Only the first action starts; the others wait until runNextAction reports the sensor
		// done.
		assertEquals(Arrays.asList(connect), run);
		assertTrue(queue.isSensorConnecting(keys));

		queue.runNextAction(keys);
		assertEquals(Arrays.asList(connect, read), run);
		// A stopped action is skipped by runNextAction and started later by
		// checkForStoppedActions.
		queue.stopAction(write);
		queue.runNextAction(keys);
		assertEquals(2, run.size());
		queue.checkForStoppedActions();
		assertEquals(Arrays.asList(connect, read, write), run);
		queue.runNextAction(keys);
		assertFalse(queue.isAnyAction(keys));
	}

	@Test
	public void aCompletionForASensorWithNothingQueuedLeavesTheRunningActionAlone() {
		Sensor keys = sensor(KEYS);
		BluetoothActionItem connect = new BluetoothActionItem(keys, ACTION_TYPE.Connect);
		queue.addAction(connect);
		// A completion for a sensor with nothing queued must not advance another sensor's queue.
		queue.runNextAction(sensor(BAG));
		assertTrue(queue.isSensorConnecting(keys));
		assertEquals(Arrays.asList(connect), run);
	}

	@Test
	public void removingASensorsActionsStartsTheNextSensors() {
		start();
		Sensor keys = sensor(KEYS);
		Sensor bag = sensor(BAG);
		queue.addAction(new BluetoothActionItem(keys, ACTION_TYPE.Connect));
		BluetoothActionItem bagConnect = new BluetoothActionItem(bag, ACTION_TYPE.Connect);
		queue.addAction(bagConnect);
		// Bag's connect waited behind Keys' connect, and removing Keys' actions starts it.
		queue.removeAll(KEYS);
		assertEquals(bagConnect, run.get(run.size() - 1));
		assertFalse(queue.isAnyAction(keys));
	}

	@Test
	public void aTileShowsOneStateIconWarningFirstThenBatteryThenMuted() {
		start();
		Sensor sensor = sensor(KEYS);
		sensor.setSetup(true);
		sensor.setConnected(true);
		// Level 5 counts as low and level 6 does not, as the later steps show.
		sensor.setBatteryLevel(5);
		sensor.setOutOfRange(true);
		SensorAdapter adapter = new SensorAdapter(main.get(), Arrays.asList(sensor));
		FrameLayout parent = new FrameLayout(main.get());

		// Out of range wins over low battery.
		View tile = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.sensorGridWarningImage).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.sensorGridBatteryImage).getVisibility());

		sensor.setOutOfRange(false);
		sensor.setCannotConnect(false);
		// Passing the old tile back exercises the recycled-view path, which must reset every icon.
		tile = adapter.getView(0, tile, parent);
		assertEquals(View.VISIBLE, tile.findViewById(R.id.sensorGridBatteryImage).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.sensorGridMutedImage).getVisibility());

		sensor.setBatteryLevel(6);
		tile = adapter.getView(0, tile, parent);
		assertEquals(View.GONE, tile.findViewById(R.id.sensorGridBatteryImage).getVisibility());
		// With nothing else to show, this sensor's muted icon appears, and the set-up marker stays
		// hidden because setSetup(true) was called.
		assertEquals(View.VISIBLE, tile.findViewById(R.id.sensorGridMutedImage).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.sensorGridSetUp).getVisibility());
	}
}
