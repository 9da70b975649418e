/*
 * Stand-in for Google Play services' token failure that the user can resolve, which this host
 * lacks; google-api-client-android's GoogleAccountCredential catches it and reads its intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
