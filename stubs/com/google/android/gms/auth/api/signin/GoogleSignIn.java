/*
 * Stand-in for Google Play services' sign-in, which this host lacks. It signs in the account named
 * by the JVM system property standin.google.account (none set: sign-in fails). The signed-in account
 * and the scopes granted to each account are kept in the app's SharedPreferences, and a signed-in
 * account is added to AccountManager as a "com.google" account, as the device would hold it.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {

    /** Application context of the last getClient call; the sign-in answer is stored through it. */
    static Context context;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("standin_google_signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("account", null);
        if (email == null)
            return null;
        return new GoogleSignInAccount(email, prefs.getStringSet("scopes_" + email, Collections.<String>emptySet()));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null)
            return false;
        for (Scope scope : scopes) {
            if (!account.grantedScopes.contains(scope.getScopeUri()))
                return false;
        }
        return true;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        GoogleSignIn.context = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    /** The answer to getSignInIntent: the account of standin.google.account, else status 12500 (sign-in failed). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = new Task<>();
        String email = System.getProperty("standin.google.account");
        if (email == null || email.isEmpty()) {
            task.complete(null, new ApiException(12500));
            return task;
        }
        prefs(context).edit().putString("account", email).commit();
        GoogleSignInAccount account = getLastSignedInAccount(context);
        AccountManager.get(context).addAccountExplicitly(account.getAccount(), null, null);
        task.complete(account, null);
        return task;
    }

    /** The user grants the scopes at once; the request's result reaches the activity when the host answers it. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Set<String> granted = new HashSet<>(account.grantedScopes);
        for (Scope scope : scopes)
            granted.add(scope.getScopeUri());
        prefs(activity).edit().putStringSet("scopes_" + account.getEmail(), granted).commit();
        activity.startActivityForResult(new Intent("standin.google.REQUEST_PERMISSIONS"), requestCode);
    }
}
