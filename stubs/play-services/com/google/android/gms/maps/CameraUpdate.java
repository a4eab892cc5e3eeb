/*
 * Stand-in for the Google Maps Android API (a renderer, not served by any registry here): a move of the
 * camera, to a position or to the centre of bounds.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
