package com.talronor.mobile.treasuretag.datamodel;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Service used to manage GATT queue operation to satisfy constraints of Android Bluetooth
 * interface that allows only one operation on a particular connection.
 */
public class BluetoothActionQueue {

	/**
	 * One FIFO list shared by all sensors; the head item is the one the listener is currently
	 * executing.
	 */
	private ArrayList<BluetoothActionItem> actionItems;
	private BluetoothActionListener listener;
	
	public BluetoothActionQueue(BluetoothActionQueue.BluetoothActionListener listener) {
		this.actionItems = new ArrayList<>();
		this.listener = listener;
	}

	public void setListener(BluetoothActionQueue.BluetoothActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Simplified method for adding an characteristic operation into Bluetooth action queue.
	 * @param sensor Sensor this action is intended to
	 * @param characteristic Characteristic
	 * @param actionType Operation type (Read, Write)
	 */
	public void addCharacteristic(Sensor sensor, BluetoothGattCharacteristic characteristic, BluetoothActionItem.ACTION_TYPE actionType) {
		BluetoothActionItem action = new BluetoothActionItem(sensor, characteristic, actionType);
		addAction(action);
	}

	public void addCharacteristic(Sensor sensor,
								  BluetoothGattCharacteristic characteristic,
								  BluetoothActionItem.ACTION_TYPE actionType,
								  boolean enable) {
		BluetoothActionItem action = new BluetoothActionItem(sensor, characteristic, actionType, enable);
		addAction(action);
	}
	
	public void addDescriptor(Sensor sensor, BluetoothGattDescriptor descriptor) {
		BluetoothActionItem action = new BluetoothActionItem(sensor, descriptor);
		addAction(action);
	}

	/**
	 * Add an action to action queue
	 * @param action New action to be executed in the future
	 */
	public void addAction(BluetoothActionItem action) {


		if (canAddAction(action)) {
			// Checked before adding. Only an action added to an empty queue runs at once; the rest
			// wait for runNextAction(Sensor) after the running one completes.
			boolean canRunAction = actionItems.isEmpty();
            actionItems.add(action);
			queueChanged(action.getSensor());
			if (canRunAction) {
				runAction(action);
			}
		}
	}
	
	/**
	 * Only Connect is deduplicated. A second Connect for the same Sensor instance (compared by
	 * identity) is dropped; other types may repeat.
	 */
	private boolean canAddAction(BluetoothActionItem bluetoothAction) {
		if (bluetoothAction.getActionType() == BluetoothActionItem.ACTION_TYPE.Connect) {
			for(BluetoothActionItem action : actionItems) {
				if (action.getSensor() == bluetoothAction.getSensor() && action.getActionType() ==
						BluetoothActionItem.ACTION_TYPE.Connect) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	private void runAction(BluetoothActionItem action) {
		BluetoothActionItem nextAction = getNextAction(action.getSensor());
		if (nextAction != null) {
			listener.runNextAction(nextAction);
		}
	}

	/**
	 * Check if sensor has any action queued.
	 * @param sensor Sensor
	 * @return true, if sensor has any actions queued, otherwise false
	 */
	public boolean isAnyAction(Sensor sensor) {
		for(BluetoothActionItem action : actionItems) {
			if (action.getSensor() == sensor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dequeue previous action and execute next one.
	 * @param sensor Sensor
	 */
	public void runNextAction(Sensor sensor) {
		// A sensor with nothing queued has nothing to complete, so another sensor's running
		// action stays at the head. A null sensor, one removed meanwhile, still completes the head.
		if (sensor == null || isAnyAction(sensor)) {
			removeLastAction(sensor);
			next(sensor);
		}
	}

	private void next(Sensor sensor) {
		BluetoothActionItem nextAction = getNextAction(sensor);
		// A stopped head is not dispatched, and the queue stays stalled until startAction or
		// checkForStoppedActions.
		if (nextAction != null && nextAction.isStopped() == false) {
            listener.runNextAction(nextAction);
		}
	}

	private void removeLastAction(Sensor sensor) {
		// With no sensor, getNextAction returns the overall head, so that item is removed;
		// otherwise this sensor's oldest one.
		BluetoothActionItem actionToBeDeleted = getNextAction(sensor);
		actionItems.remove(actionToBeDeleted);
		queueChanged(sensor);
	}

	/**
	 * Get an oldest action queued for sensor
	 * @param sensor Sensor
	 * @return first (oldest) action for this sensor
	 */
	public BluetoothActionItem getNextAction(Sensor sensor) {
		if (!actionItems.isEmpty()) {
			for(BluetoothActionItem action : actionItems) {
				if (action.getSensor() == sensor) {
					return action;
				}
			}
			// Falls back to the head item, even if it belongs to another sensor; returns null only
			// when the queue is empty.
			return actionItems.get(0);
		}
		return null;
	}

	private void queueChanged(Sensor sensor) {

		int actions = 0;
		for(BluetoothActionItem action : actionItems) {
			if (action.getSensor() == sensor) {
				actions++;
			}
		}

		// Fires only at counts 0 and 1. A second queued action sends nothing, while dropping from
		// 2 to 1 reports true again.
		if (actions == 0) {
			listener.bluetoothInteractionChanged(sensor, false);
		} else if (actions == 1) {
			listener.bluetoothInteractionChanged(sensor, true);
		}


	}

	/**
	 * Removes all actions assigned to sensor
	 * @param address Sensor address
	 */
	public void removeAll(String address) {

		Sensor sensor = Engine.getInstance().getSensorByAddress(address);

		Iterator<BluetoothActionItem> iter = actionItems.iterator();
		ArrayList<BluetoothActionItem> itemsToBeDeleted = new ArrayList<>();
		while (iter.hasNext()) {
			BluetoothActionItem item = iter.next();
			// Matches by address, ignoring case, not by Sensor identity; an item with a null
			// sensor throws NullPointerException here.
			if (address.equalsIgnoreCase(item.getSensor().getAddress())) {
				itemsToBeDeleted.add(item);
			}
		}

		if (!itemsToBeDeleted.isEmpty()) {

			// At least one item matched, so the list is not empty. Items are collected in list
			// order, so the first deleted one is the head only if the head had this address.
			BluetoothActionItem currentAction = actionItems.get(0);
			actionItems.removeAll(itemsToBeDeleted);
			// The running action was removed, so start the next queued one
			if (itemsToBeDeleted.get(0) == currentAction) {
				// All of this sensor's items are gone, so next falls through to the new head,
				// which belongs to another sensor.
				next(sensor);
			}
		}


		if(sensor != null) {
			queueChanged(sensor);
		}
	}

	public void stopAction(BluetoothActionItem item) {
		item.setStopped(true);
	}

	public void startAction(BluetoothActionItem item) {
		if (item.isStopped()) {
			item.setStopped(false);
			// next runs the sensor's oldest item, which need not be this one.
			next(item.getSensor());
		}
	}

	public BluetoothActionItem getFirstStoppedAction() {
		for(BluetoothActionItem item : actionItems) {
			if (item.isStopped()) {
				return item;
			}
		}
		return null;
	}

	public void checkForStoppedActions() {
		BluetoothActionItem item = getFirstStoppedAction();
		if (item != null) {
			startAction(item);
		}
	}

	public boolean isSensorConnecting(Sensor sensor) {
		for(BluetoothActionItem item : actionItems) {
			if (item.getSensor() == sensor && item.getActionType() == BluetoothActionItem.ACTION_TYPE.Connect) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Interface used to notify observer about queue state changes
	 */
	public interface BluetoothActionListener {
		void runNextAction(BluetoothActionItem item);

		void bluetoothInteractionChanged(Sensor sensor, boolean hasAction);
	}

}
