/*
 * Passes route points from a message to a FindSensorActivity held by weak reference. A queued
 * message therefore does nothing once the activity is gone or before setActivity is called. Only
 * messages whose what equals 1 are handled; they carry an ArrayList of LatLng under
 * "directionPoints", which is drawn as a polyline.
 */
package com.talronor.mobile.treasuretag;

import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Default handler with reference to map 
 *
 */
public class MapDirectionHandler extends Handler {
	private WeakReference<FindSensorActivity> reference = new WeakReference<FindSensorActivity>(null);
	
	public void setActivity(FindSensorActivity map) {
		reference = new WeakReference<FindSensorActivity>(map);
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		FindSensorActivity map = reference.get();

		if (map != null) {
			// check message
			if (msg.what == 1) {
				
				// retrieve polyline from message object
				ArrayList<LatLng> directionPoint = (ArrayList<LatLng>) msg.getData()
						.getSerializable("directionPoints");
				map.addPolyline(directionPoint);
			} 
		}
	}
}
