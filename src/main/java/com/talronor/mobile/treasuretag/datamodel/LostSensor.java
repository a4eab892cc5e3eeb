package com.talronor.mobile.treasuretag.datamodel;

/**
 * Where and when a set-up tag was last seen before its link dropped. The location is valid only
 * once locationFixed is set.
 */
public class LostSensor {

	private long id;
	private String sensorAddress;
	private String nearbyAddress;
	private double latitude;
	private double longitude;
	private long lastSeen;
	private boolean locationFixed;

	public void setId(long id) {
		this.id = id;
	}

	public String getSensorAddress() {
		return sensorAddress;
	}

	public void setSensorAddress(String sensorAddress) {
		this.sensorAddress = sensorAddress;
	}

	public String getNearbyAddress() {
		return nearbyAddress;
	}

	public void setNearbyAddress(String nearbyAddress) {
		this.nearbyAddress = nearbyAddress;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isLocationFixed() {
		return locationFixed;
	}

	public void setLocationFixed(boolean locationFixed) {
		this.locationFixed = locationFixed;
	}
}
