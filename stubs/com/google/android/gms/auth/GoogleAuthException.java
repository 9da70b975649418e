/*
 * Stand-in for Google Play services' token failure, which this host lacks (see GoogleAuthUtil).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
