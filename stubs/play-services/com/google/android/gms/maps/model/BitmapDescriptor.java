/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): a marker's icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
