/*
 * Stand-in for Google Play services' OAuth token service, which this host lacks, as
 * google-api-client-android's GoogleAccountCredential calls it. It issues "standin-google-<account>",
 * the form the Drive server stand-in accepts, to a "com.google" account on the device.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName))
                return "standin-google-" + accountName;
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Tokens are made afresh on each getToken, so there is no cache to clear. */
    public static void clearToken(Context context, String token) {
    }
}
