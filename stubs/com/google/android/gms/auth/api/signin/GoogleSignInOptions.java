package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play Services' sign-in options: the server client id that is asked for. */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String serverClientId;
    final boolean forceCodeForRefreshToken;

    private GoogleSignInOptions(String serverClientId, boolean forceCodeForRefreshToken) {

        this.serverClientId = serverClientId;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
    }

    public static final class Builder {

        private String serverClientId;
        private boolean forceCodeForRefreshToken;

        public Builder(GoogleSignInOptions options) {

            serverClientId = options.serverClientId;
            forceCodeForRefreshToken = options.forceCodeForRefreshToken;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {

            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public GoogleSignInOptions build() {

            return new GoogleSignInOptions(serverClientId, forceCodeForRefreshToken);
        }
    }
}
