/*
 * Stand-in for Google sign-in's client (play-services-auth), a sign-in service that is not
 * rebuilt here. Its sign-in intent names the local account that the sign-in hands back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, GoogleSignIn.LOCAL_ACCOUNT_NAME);
    }
}
