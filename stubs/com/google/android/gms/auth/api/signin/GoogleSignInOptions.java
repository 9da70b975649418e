/*
 * Stand-in for Google Play services' sign-in options, which this host lacks (see GoogleSignIn).
 * The stand-in's account always comes with its email address, so the options carry nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
