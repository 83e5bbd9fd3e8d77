/*
 * Stand-in for Google sign-in's account (play-services-auth), a sign-in service that is not
 * rebuilt here.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
