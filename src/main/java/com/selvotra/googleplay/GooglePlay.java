/*
 * A fragment with no UI that links a Unity game to Google Sign-In. getInstance attaches one
 * fragment to the current Unity activity, and createApiClient builds and connects a
 * GoogleApiClient that asks for a server auth code. requestLogin then starts a silent or an
 * interactive sign-in. Both paths end in onResult, which sets the account, error and status fields
 * that the public getters read. Callers must call createApiClient before requestLogin, and should
 * read account or error details only once the status shows success or failure.
 */
package com.selvotra.googleplay;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

public class GooglePlay extends Fragment implements ResultCallback<GoogleSignInResult>
{
    public static final String TAG = "SelvoTra-GooglePlay";
    public static final String FRAGMENT_TAG = "com.selvotra.googleplay.GooglePlay";
    private static final int REQUEST_CODE_SIGN_IN = 1000;
    private static final int REQUEST_PLAY_SERVICES_UPDATE = 1001;

    /**
     * The numeric ids are what getSignInStatus returns to the caller, so they must stay stable;
     * for example 3 tells the caller to retry with an interactive sign-in.
     */
    private enum SignInStatus
    {
        NOT_STARTED(0),
        IN_PROGRESS(1),
        FAILED(2),
        FAILED_TRY_NON_QUIET_MODE(3),
        SUCCEEDED(4),
        FAILED_REJECTED_BY_USER (5);

        private final int id;
        SignInStatus(int id)
        {
            this.id = id;
        }
        public int getId() {return this.id;}
    }
    private GoogleApiClient apiClient;
    private GoogleSignInAccount signedInAccount;
    private Status errorStatus;
    private SignInStatus signInStatus = SignInStatus.NOT_STARTED;
    /**
     * These keep the arguments of the last createApiClient call, so the client can be rebuilt with
     * the same values after the Play Services update dialog returns.
     */
    private String pendingClientId;
    private boolean pendingForceCodeForRefreshToken;

    /**
     * The constructor also sets this field, so a fragment the system recreates replaces the static
     * reference.
     */
    static GooglePlay instance;

    public static boolean isGooglePlayServicesAvailable()
    {
        GoogleApiAvailability apiAvail = GoogleApiAvailability.getInstance();
        int status = apiAvail.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Creates the fragment lazily and adds it to the Unity activity under FRAGMENT_TAG. If
     * anything throws, it logs the error and returns null, and a later call tries again.
     */
    public static GooglePlay getInstance()
    {
        if (instance == null)
        {
            try
            {
                instance = new GooglePlay();
                FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(instance, FRAGMENT_TAG);
                transaction.commit();
            } catch (Throwable t)
            {
                Log.e(TAG, "Cannot get GooglePlay fragment", t);
                instance = null;
            }
        }
        return instance;
     }

     public GooglePlay()
     {
         Log.i(TAG, "Initialising " + TAG);
         instance = this;
     }

    // return true if the device has Play Services; otherwise show the resolution dialog when possible
    private boolean checkPlayServicesAvailable()
    {
        boolean returnValue = true;
        GoogleApiAvailability apiAvail = GoogleApiAvailability.getInstance();
        int status = apiAvail.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (status != ConnectionResult.SUCCESS)
        {
            returnValue = false;
            // Only user-resolvable errors show a dialog, whose result comes back to
            // onActivityResult as REQUEST_PLAY_SERVICES_UPDATE; other errors just return false.
            if (apiAvail.isUserResolvableError(status))
            {
                Dialog dialog = apiAvail.getErrorDialog(UnityPlayer.currentActivity, status, REQUEST_PLAY_SERVICES_UPDATE);
                dialog.show();
            }
        }
        return returnValue;
    }

    /**
     * Any existing client is disconnected before a new one is built, and all sign-in state is
     * reset, so the status goes back to 0.
     */
    public void createApiClient(final String serverClientId, boolean forceCodeForRefreshToken)
    {
        if (apiClient != null)
        {
            apiClient.disconnect();
            apiClient = null;
        }
        resetInternalState();

        Log.d(TAG, "serverClientId = " + serverClientId);

        // This must come after resetInternalState, which clears both pending fields.
        pendingClientId = serverClientId;
        pendingForceCodeForRefreshToken = forceCodeForRefreshToken;

        // If Play Services are missing, apiClient stays null until the update dialog reports
        // success.
        if (checkPlayServicesAvailable())
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(serverClientId, forceCodeForRefreshToken)
                    .build();
            apiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            apiClient.connect();
        } else
        {
            Log.d(TAG, "Play services are not available - displaying dialog");
        }
    }

    private void resetInternalState()
    {
        this.signedInAccount = null;
        this.errorStatus = null;
        this.signInStatus = SignInStatus.NOT_STARTED;
        pendingClientId = null;
        pendingForceCodeForRefreshToken = false;
    }

    /**
     * The status is set to IN_PROGRESS (1) first, so a caller polling getSignInStatus waits until
     * it changes. The interactive result arrives through onActivityResult, and the silent result
     * through the callback to onResult.
     */
    public void requestLogin(boolean doSilent)
    {
        signInStatus = SignInStatus.IN_PROGRESS;
        if (doSilent == false)
        {
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
        } else
        {
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
            pendingResult.setResultCallback(this);
        }
    }

    /**
     * After the default account is cleared, the status goes back to NOT_STARTED and the stored
     * account and error are dropped.
     */
    public void clearDefaultAccount()
    {
        apiClient.clearDefaultAccountAndReconnect();
        resetInternalState();
    }

    @Override
    public void onResult(@NonNull GoogleSignInResult googleSignInResult)
    {
        // A success without an account still counts as FAILED, and the result's status is stored
        // so the error getters have a value.
        if (googleSignInResult.isSuccess())
        {
            signedInAccount = googleSignInResult.getSignInAccount();
            if (signedInAccount != null)
            {
                signInStatus = SignInStatus.SUCCEEDED;
                Log.d(TAG, "Signed in to account: " + signedInAccount.getDisplayName()
                                + ", " + signedInAccount.getId()
                                + ", " + signedInAccount.getFamilyName()
                                + ", " + signedInAccount.getGivenName()
                );
            }
            else
            {
                signInStatus = SignInStatus.FAILED;
                errorStatus = googleSignInResult.getStatus();
                Log.d(TAG, "Got success, but signed in account was null!");
            }
        }
        else
        {
            errorStatus = googleSignInResult.getStatus();
            Log.d(TAG, "Got error result: " + errorStatus.toString());
            // a silent sign-in that needs user interaction is reported so the caller can retry non-silently
            if (errorStatus.getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SIGN_IN_REQUIRED)
            {
                signInStatus = SignInStatus.FAILED_TRY_NON_QUIET_MODE;
            }
            else if (errorStatus.getStatusCode() == com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
            {
                signInStatus = SignInStatus.FAILED_REJECTED_BY_USER;
            }
            else
            {
                signInStatus = SignInStatus.FAILED;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The interactive sign-in result is turned back into a GoogleSignInResult, so both sign-in
        // paths are handled by the same onResult logic.
        if (requestCode == REQUEST_CODE_SIGN_IN)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            onResult(result);
        }
        else if (requestCode == REQUEST_PLAY_SERVICES_UPDATE && resultCode == Activity.RESULT_OK)
        {
            createApiClient(pendingClientId, pendingForceCodeForRefreshToken);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This pairs with the disconnect in onStop, so the client is connected only while the
        // fragment is active.
        if (apiClient != null)
        {
            apiClient.connect();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (apiClient != null)
        {
            apiClient.disconnect();
        }
    }

    public int getSignInStatus()
    {
        return signInStatus.getId();
    }

    /**
     * errorStatus is set only when a sign-in fails or returns no account, so read it only after
     * getSignInStatus reports a failure.
     */
    public int getErrorCode()
    {
        return errorStatus.getStatusCode();
    }

    public String getErrorMessage()
    {
        return errorStatus.getStatusMessage();
    }

    /**
     * The server auth code exists only after a successful sign-in (status 4), and createApiClient
     * requested it for the given server client id.
     */
    public String getServerAuthCode()
    {
        return signedInAccount.getServerAuthCode();
    }

    public String getAccountId() { return signedInAccount.getId(); }

    public String getDisplayName() { return signedInAccount.getDisplayName(); }
}
