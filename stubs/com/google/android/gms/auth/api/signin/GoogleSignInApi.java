package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play Services' sign-in API. The account picker answers through the
 * activity result: an account in its extras signs in and becomes the device's default account,
 * which a silent sign-in finds.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_GIVEN_NAME = "givenName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    /**
     * Lives only in this object's memory and is lost with the process; Play Services keep the
     * signed-in account on the device.
     */
    private GoogleSignInAccount defaultAccount;

    public Intent getSignInIntent(GoogleApiClient client) {

        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, client.getSignInOptions().serverClientId);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {

        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in cancelled"), null);
        }
        defaultAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS, null), defaultAccount);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {

        if (defaultAccount == null) {
            return new OptionalPendingResult<>(new GoogleSignInResult(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required"), null));
        }
        return new OptionalPendingResult<>(new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS, null), defaultAccount));
    }

    /** Forgets the default account. */
    public void signOut(GoogleApiClient client) {

        // Returns nothing, unlike Play Services, whose signOut hands back a pending status.
        defaultAccount = null;
    }
}
