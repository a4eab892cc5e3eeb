/*
 * Connects sensors one at a time in arrival order: the head of connectingSensors is the sensor
 * being connected, and each time a head starts, the listener gets onStartConnection and a
 * 30-second timer task is scheduled. If that task fires while its sensor is still queued, the
 * listener gets onConnectionTimeout, the sensor is dropped and the next head starts.
 * removeConnection also advances to the next head, or stops everything once the queue is empty.
 */
package com.talronor.mobile.treasuretag.datamodel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ConnectionQueue {

	private ConnectionQueueListener listener;
	private Timer searchTimer;
	/**
	 * Milliseconds each head sensor gets before timing out: 30000, or 30 seconds.
	 */
	private final int SEARCH_TIME = 30000;
	private TimerTask currentConnection;
	/**
	 * Stays true from the first start until the queue empties, so addConnection does not restart
	 * the countdown for the sensor already connecting.
	 */
	private boolean isWorking = false;
	private Vector<Sensor> connectingSensors = new Vector<>();

	public ConnectionQueue(ConnectionQueueListener listener) {
		this.listener = listener;
		searchTimer = new Timer();
	}

	private synchronized void startSearchingTimer() {
		isWorking = true;
		stopSearchingTimer();
		Sensor sensor = connectingSensors.firstElement();
		listener.onStartConnection(sensor);
		// A cancelled java.util.Timer rejects new tasks, so stopSearchingTimer drops it and a
		// fresh one is made here.
		if(searchTimer == null) {
			searchTimer = new Timer();
		}
		currentConnection = new ConnectionTimerTask(sensor);
		searchTimer.schedule(currentConnection, SEARCH_TIME);
	}

	private synchronized void stopSearchingTimer() {
		if(searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}
		if(currentConnection != null) {
			currentConnection.cancel();
		}
	}


	/**
	 * Check if queue already has the sensor and add if not.
	 */
	public synchronized boolean addConnection(Sensor sensor) {
		// Sensors that are already connected or already queued are refused, so each sensor appears
		// at most once.
		if (!connectingSensors.contains(sensor) && !sensor.isConnected()) {
			connectingSensors.add(sensor);
			if(!isWorking) {
				startSearchingTimer();
			}
			return true;
		}
		return false;
	}

	public synchronized void removeConnection(Sensor sensor) {
		connectingSensors.remove(sensor);
		// Removing any sensor restarts the countdown and onStartConnection for the current head,
		// even when the removed one was not the head.
		if (!connectingSensors.isEmpty()) {
			startSearchingTimer();
		} else {
			stopSearchingTimer();
			isWorking = false;
		}
	}

	/**
	 * Vector.firstElement throws NoSuchElementException on an empty queue, so check
	 * isAnyConnectionEstablishing first.
	 */
	public Sensor getActualConnecting() {
		return connectingSensors.firstElement();
	}

	public boolean isAnyConnectionEstablishing() {
		return connectingSensors.size() > 0;
	}

	public boolean isSensorConnecting(Sensor sensor) {
		return connectingSensors.contains(sensor);
	}

	public interface ConnectionQueueListener {
        void onStartConnection(Sensor sensor);
        void onConnectionTimeout(Sensor sensor);
    }

	private class ConnectionTimerTask extends TimerTask {

		private Sensor sensor;
		/**
		 * Lets run skip the timeout if cancel came after the Timer had already begun this task.
		 */
		private boolean cancelled = false;

		public ConnectionTimerTask(Sensor sensor) {
			this.sensor = sensor;
		}

		@Override
		public void run() {
			// Runs on the Timer thread, so the timeout callback arrives off the main thread. The
			// queue's lock keeps the main thread's changes of the timer fields out meanwhile.
			synchronized (ConnectionQueue.this) {
				if (!cancelled && connectingSensors.contains(sensor)) {
					listener.onConnectionTimeout(sensor);
					connectingSensors.remove(sensor);
				}
				// Runs whether or not a timeout fired: moves on to the next head, or clears
				// isWorking when nothing is left.
				if(!connectingSensors.isEmpty()) {
					startSearchingTimer();
				} else {
					isWorking = false;
				}
			}
		}

		@Override
		public boolean cancel() {
			super.cancel();
			cancelled = true;
			return true;
		}


	}


}
