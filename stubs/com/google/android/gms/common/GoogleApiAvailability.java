/*
 * Stand-in for Google Play services' availability check, which this host lacks: the stand-in
 * services (GoogleSignIn, GoogleAuthUtil) are always there, so it reports SUCCESS and no error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    public static GoogleApiAvailability getInstance() {
        return new GoogleApiAvailability();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
