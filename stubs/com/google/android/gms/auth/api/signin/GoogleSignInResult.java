package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play Services' sign-in result: a status and, on success, the account. */
public class GoogleSignInResult {

    private final Status status;
    private final GoogleSignInAccount account;

    public GoogleSignInResult(Status status, GoogleSignInAccount account) {

        this.status = status;
        this.account = account;
    }

    public boolean isSuccess() { return status.isSuccess(); }

    public Status getStatus() { return status; }

    public GoogleSignInAccount getSignInAccount() { return account; }
}
