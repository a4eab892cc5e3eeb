/*
 * Stand-in for Google Play services (not served by any registry here): the callbacks of the old client API.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The library's version of this interface also declares connect, disconnect and isConnected, but
 * this stub declares none of them.
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
