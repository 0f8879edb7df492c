package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play Services' sign-in options: the server client id that is asked for. */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {

        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        private String serverClientId;

        public Builder(GoogleSignInOptions options) {

            serverClientId = options.serverClientId;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {

            // Ignores forceCodeForRefreshToken, which Play Services honour to force a
            // refresh-token grant.
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {

            return new GoogleSignInOptions(serverClientId);
        }
    }
}
