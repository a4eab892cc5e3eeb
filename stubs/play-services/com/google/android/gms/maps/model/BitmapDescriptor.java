/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): a marker's icon; it
 * keeps the hue it was made with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
