/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): makes marker icons.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_AZURE = 210.0f;

	/**
	 * The hue is ignored, so every marker gets the same icon.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
