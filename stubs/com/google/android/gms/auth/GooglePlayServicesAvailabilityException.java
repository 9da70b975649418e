/*
 * Stand-in for Google Play services' "services unavailable" token failure, which this host lacks;
 * google-api-client-android's GoogleAccountCredential catches it and reads its status code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
