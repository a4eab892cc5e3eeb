/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): a map that draws
 * nothing. It keeps the markers, circles, polylines and camera it is given, asks the
 * InfoWindowAdapter for a marker's contents when its info window is shown, and tells the camera
 * listener about each move afterwards on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private final List<CircleOptions> circles = new ArrayList<>();
	private final List<PolylineOptions> polylines = new ArrayList<>();
	private CameraPosition cameraPosition;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;
	private View infoWindowContents;

	/**
	 * This method does nothing here, whereas the library turns on the my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * This method returns nothing, unlike the library, which returns a Circle; addPolyline
	 * likewise returns no Polyline.
	 */
	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
		showInfoWindow(null);
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}

	/**
	 * This method moves the camera at once, the same as moveCamera, with no animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * The library's GoogleMap has neither this method nor the getters below.
	 */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindowContents = null;
		if (marker != null && infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
			infoWindowContents = infoWindowAdapter.getInfoContents(marker);
		}
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public View getInfoWindowContents() {
		return infoWindowContents;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<CircleOptions> getCircles() {
		return circles;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}
}
