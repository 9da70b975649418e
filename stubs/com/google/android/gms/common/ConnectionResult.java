/*
 * Stand-in for Google Play services' connection status codes, which this host lacks.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
