/*
 * Stand-in for Google Play services (not served by any registry here): the result a client hands to
 * OnConnectionFailedListener. Only the error code is kept.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}
}
