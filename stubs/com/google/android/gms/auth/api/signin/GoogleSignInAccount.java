/*
 * Stand-in for Google Play services' signed-in account, which this host lacks (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    final Set<String> grantedScopes;

    GoogleSignInAccount(String email, Set<String> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in knows no name beyond the address, so its local part is shown. */
    public String getDisplayName() {
        return email.split("@")[0];
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
