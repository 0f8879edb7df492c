package com.google.android.gms.common.api;

/** Stand-in for Google Play Services' common status codes. */
public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    /** A silent sign-in found no account: the user has to sign in. */
    public static final int SIGN_IN_REQUIRED = 4;
}
