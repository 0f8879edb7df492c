package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play Services' sign-in status codes. */
public final class GoogleSignInStatusCodes {

    /** The user backed out of the account picker. */
    public static final int SIGN_IN_CANCELLED = 12501;
}
