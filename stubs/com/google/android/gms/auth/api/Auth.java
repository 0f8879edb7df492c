package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/**
 * Stand-in for Google Play Services' sign-in entry point (a sign-in service is not rebuilt here).
 * The game brings the real one.
 */
public final class Auth {

    /** Names the sign-in API to GoogleApiClient.Builder.addApi. */
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
