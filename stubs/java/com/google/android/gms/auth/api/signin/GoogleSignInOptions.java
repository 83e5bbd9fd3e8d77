/*
 * Stand-in for Google sign-in's options (play-services-auth), a sign-in service that is not
 * rebuilt here. It carries nothing: the local sign-in grants every scope.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            return this;
        }

        /**
         * Requested email and scopes are dropped here, while the library keeps them in the options
         * it builds.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
