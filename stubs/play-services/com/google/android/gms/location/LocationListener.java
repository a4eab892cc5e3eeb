/*
 * Stand-in for Google Play services (not served by any registry here): the listener that receives fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
