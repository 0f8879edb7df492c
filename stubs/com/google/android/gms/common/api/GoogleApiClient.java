package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** Stand-in for Google Play Services' client: its sign-in options and whether it is connected. */
public class GoogleApiClient {

    private final GoogleSignInOptions signInOptions;
    private boolean connected;

    private GoogleApiClient(GoogleSignInOptions signInOptions) {

        this.signInOptions = signInOptions;
    }

    public static final class Builder {

        private GoogleSignInOptions signInOptions;

        public Builder(Context context) {
        }

        public Builder addApi(String api, GoogleSignInOptions options) {

            signInOptions = options;
            return this;
        }

        public GoogleApiClient build() {

            return new GoogleApiClient(signInOptions);
        }
    }

    public GoogleSignInOptions getSignInOptions() { return signInOptions; }

    public boolean isConnected() { return connected; }

    /**
     * Connects at once; in Play Services connect is asynchronous, and isConnected stays false
     * until the connection callback.
     */
    public void connect() { connected = true; }

    public void disconnect() { connected = false; }

    public void clearDefaultAccountAndReconnect() {

        Auth.GoogleSignInApi.signOut(this);
        disconnect();
        connect();
    }
}
