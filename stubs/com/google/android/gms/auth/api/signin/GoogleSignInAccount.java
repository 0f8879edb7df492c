package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play Services' signed-in account. */
public class GoogleSignInAccount {

    /**
     * Five fields only; Play Services accounts also carry e-mail and tokens.
     */
    private final String id, displayName, givenName, familyName, serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String givenName, String familyName, String serverAuthCode) {

        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() { return id; }

    public String getDisplayName() { return displayName; }

    public String getGivenName() { return givenName; }

    public String getFamilyName() { return familyName; }

    public String getServerAuthCode() { return serverAuthCode; }
}
