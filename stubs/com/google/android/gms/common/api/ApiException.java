/*
 * Stand-in for Google Play services' failure of a call, which this host lacks (see GoogleSignIn).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
