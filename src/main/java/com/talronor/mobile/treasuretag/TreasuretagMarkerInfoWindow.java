/*
 * Supplies the contents of Google Maps info windows for up to three kinds of marker: the lost
 * sensor, the user's location and the found sensor. Each kind has one layout, inflated once in the
 * constructor and filled again whenever its marker's window opens. Markers must first be
 * registered with addMarker under one of the three type constants. getInfoContents matches the
 * clicked marker against them and returns null for any other marker, which leaves that window to
 * the map's default rendering. The sensor and lost-sensor data are fixed at construction.
 */
package com.talronor.mobile.treasuretag;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronor.mobile.treasuretag.datamodel.LostSensor;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;

/**
 * Custom marker dialog.
 */
public class TreasuretagMarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
	
	private final View mTreasuretagContents;
	private final View mMyLocationContents;
	private final View mTreasuretagFoundContents;
	/**
	 * Maps each type constant to its marker; registering a type again replaces the earlier marker.
	 */
	private HashMap<Integer, Marker> mMarkers;
	private Context mContext;
	private Sensor mSensor;
	private LostSensor mLostSensor;
	
	public static final int TREASURETAG_MARKER = 0;
	public static final int MY_LOCATION_MARKER = 1;
	public static final int TREASURETAG_FOUND_MARKER = 2;

	TreasuretagMarkerInfoWindow(Context context, LayoutInflater inflater, Sensor sensor, LostSensor lostSensor) {
		mTreasuretagContents = inflater.inflate(R.layout.treasuretag_marker_info_contents, null);
		mMyLocationContents = inflater.inflate(R.layout.treasuretag_marker_user_location, null);
		mTreasuretagFoundContents = inflater.inflate(R.layout.treasuretag_marker_found, null);
		mContext = context;
		mSensor = sensor;
		mLostSensor = lostSensor;
		mMarkers = new HashMap<Integer, Marker>();
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// Returning null keeps the default window frame, filled by getInfoContents.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {

		View v = null;
		
		// Each type is checked for presence before get, so a type never registered is skipped
		// instead of dereferencing null.
		if ( mMarkers.containsKey(TREASURETAG_MARKER) && mMarkers.get(TREASURETAG_MARKER).equals(marker) ) {
			render(marker, mTreasuretagContents);
			v = mTreasuretagContents;
		} else if ( mMarkers.containsKey(MY_LOCATION_MARKER) && mMarkers.get(MY_LOCATION_MARKER).equals(marker) ) {
			render(marker, mMyLocationContents);
			v = mMyLocationContents;
		} else if ( mMarkers.containsKey(TREASURETAG_FOUND_MARKER) && mMarkers.get(TREASURETAG_FOUND_MARKER).equals(marker) ) {
			render(marker, mTreasuretagFoundContents);
			v = mTreasuretagFoundContents;
		}
		
		return v;
	}

	@TargetApi(16)
	private void render(Marker marker, View view) {
		
		if ( mMarkers.containsKey(TREASURETAG_MARKER) && mMarkers.get(TREASURETAG_MARKER).equals(marker) ) {
			SensorBackgroundView sensorBackgroundImage = (SensorBackgroundView) view.findViewById(R.id.sensorBackgroundImage);
			sensorBackgroundImage.setSensor(mSensor);
			
			ImageView sensorImage = (ImageView) view.findViewById(R.id.sensorImage);
			Drawable drawable = Utils.getSensorIcon(mContext, mSensor.getSensorIcon(), true);
			sensorImage.setBackground(drawable); 
			TextView sensorName = (TextView) view .findViewById(R.id.sensorName);
			sensorName.setText(mSensor.getName());

			TextView nearbyAddress = (TextView) view .findViewById(R.id.nearbyAddress);
			// The lost-sensor marker adds the nearby address and last-seen text from the
			// LostSensor.
			nearbyAddress.setText(mLostSensor.getNearbyAddress());

			TextView lastSeen = (TextView) view.findViewById(R.id.lastSeen);
			lastSeen.setText(Utils.getLastSeenText(mContext, mLostSensor.getLastSeen()));
		} else if ( mMarkers.containsKey(MY_LOCATION_MARKER) && mMarkers.get(MY_LOCATION_MARKER).equals(marker) ) {
			TextView sensorName = (TextView) view .findViewById(R.id.userLocation);
			// The user-location window shows only the marker's title.
			sensorName.setText(marker.getTitle());
		} else if ( mMarkers.containsKey(TREASURETAG_FOUND_MARKER) && mMarkers.get(TREASURETAG_FOUND_MARKER).equals(marker) ) {
			// The found marker shows the sensor's background, icon and name, without the address
			// and last-seen lines.
			SensorBackgroundView sensorBackgroundImage = (SensorBackgroundView) view.findViewById(R.id.sensorBackgroundImage);
			sensorBackgroundImage.setSensor(mSensor);
			
			ImageView sensorImage = (ImageView) view.findViewById(R.id.sensorImage);
			Drawable drawable = Utils.getSensorIcon(mContext, mSensor.getSensorIcon(), true);
			sensorImage.setBackground(drawable); 
			TextView sensorName = (TextView) view .findViewById(R.id.sensorName);
			sensorName.setText(mSensor.getName());
		}
	}
	
	/**
	 * Must be called after the marker is added to the map and before its window opens; type should
	 * be one of the three constants, or the marker is never matched.
	 */
	public void addMarker(Marker marker, int type) {
		
		mMarkers.put(type, marker);
	}
}
