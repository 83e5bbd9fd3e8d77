/*
 * Stand-in for Google sign-in's Scope (play-services), a sign-in service that is not rebuilt here.
 */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
