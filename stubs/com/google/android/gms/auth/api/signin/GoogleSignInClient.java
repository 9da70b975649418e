/*
 * Stand-in for Google Play services' sign-in client, which this host lacks (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    /**
     * Completes at once for an account signed in earlier; otherwise fails later on the main thread
     * with status 4 (sign-in required), as an answer from the service would.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        final Task<GoogleSignInAccount> task = new Task<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GoogleSignIn.context);
        if (account != null) {
            task.complete(account, null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    task.complete(null, new ApiException(4));
                }
            });
        }
        return task;
    }

    /** Granted scopes stay with the account, as consent outlives a sign-out. */
    public void signOut() {
        GoogleSignIn.prefs(GoogleSignIn.context).edit().remove("account").commit();
    }

    /** The host answers this with onActivityResult; GoogleSignIn.getSignedInAccountFromIntent reads the answer. */
    public Intent getSignInIntent() {
        return new Intent("standin.google.SIGN_IN");
    }
}
