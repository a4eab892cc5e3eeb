/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): makes camera
 * moves. Fitting bounds centres them; without a renderer the zoom stays unknown (0).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	/**
	 * Padding is ignored and zoom is fixed at 0, whereas the library picks the zoom that fits the
	 * bounds.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(new CameraPosition(bounds.getCenter(), 0));
	}
}
