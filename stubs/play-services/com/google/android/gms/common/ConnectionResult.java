/*
 * Stand-in for Google Play services (not served by any registry here): the result a client hands to
 * OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
