/*
 * Stand-in for Google Play services (not served by any registry here): what a client is asked for:
 * priority, interval, fastest interval and number of updates.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000;
	private long fastestInterval = 600000;
	private int numUpdates = Integer.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	/**
	 * This setter has no check, whereas the library throws IllegalArgumentException for a count of
	 * zero or less.
	 */
	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public int getNumUpdates() {
		return numUpdates;
	}
}
