/*
 * Stand-in for Google sign-in (play-services-auth), a sign-in service that is not rebuilt here.
 * It signs a local account in: the result of the sign-in intent gives that account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT_NAME = "authAccount";
    static final String LOCAL_ACCOUNT_NAME = "local.user@localhost";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_NAME) == null) {
            // A missing account fails the task with IllegalStateException here, where the library
            // fails it with ApiException.
            return Tasks.forException(new IllegalStateException("no account in the sign-in result"));
        }
        return Tasks.forResult(new GoogleSignInAccount(new Account(data.getStringExtra(EXTRA_ACCOUNT_NAME), "com.google")));
    }
}
