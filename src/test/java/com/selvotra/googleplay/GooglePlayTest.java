/*
 * Checks the Google Play sign-in plug-in on a Robolectric device: the Play Services check,
 * interactive and silent sign-in, sign-out, following the activity's lifecycle, and failure
 * reporting. setUp resets the singleton, keeps the activity controller so lifecycle steps can be
 * driven later, and idles the main looper so the plug-in's queued attachment runs. The user's side
 * is played by answering the account picker's started intent with a result code and extras, or by
 * passing a result straight to onResult. Each test checks the getters the game reads, mainly the
 * sign-in status integers named below.
 */
package com.selvotra.googleplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.selvotra.UnityTestHost;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    /**
     * The test's names for the integers that getSignInStatus answers.
     */
    private static final int NOT_STARTED = 0, IN_PROGRESS = 1, FAILED = 2, FAILED_TRY_NON_QUIET_MODE = 3,
            SUCCEEDED = 4, FAILED_REJECTED_BY_USER = 5;

    private ActivityController<UnityPlayerActivity> unity;
    private Activity activity;
    private GooglePlay googlePlay;

    @Before
    public void setUp() throws Exception {

        // The controller is kept so signsOutAndFollowsTheActivity can pause, stop, start and
        // resume the activity.
        unity = UnityTestHost.launch(GooglePlay.class);
        activity = unity.get();
        googlePlay = GooglePlay.getInstance();
        UnityTestHost.idle();
    }

    private void installPlayServices() {

        // Installing a package under this name is what makes isGooglePlayServicesAvailable answer
        // true in these tests.
        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /** Starts the account picker and answers it, as the user would. */
    private void signInInteractively(int resultCode, Intent answer) {

        // requestLogin(false) is the interactive sign-in; it starts the account picker, and the
        // picker's intent must carry the client id given to createApiClient.
        googlePlay.requestLogin(false);
        assertEquals(IN_PROGRESS, googlePlay.getSignInStatus());
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("client-1", picker.intent.getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));
        shadowOf(activity).receiveResult(picker.intent, resultCode, answer);
    }

    /** G1: without Play Services the dialog shows; the update's RESULT_OK builds the client again. */
    @Test
    public void checksPlayServices() {

        assertFalse(GooglePlay.isGooglePlayServicesAvailable());
        googlePlay.createApiClient("client-1", false);
        // Without Play Services, createApiClient shows a dialog instead of building a client.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        installPlayServices();
        assertTrue(GooglePlay.isGooglePlayServicesAvailable());
        // Delivering RESULT_OK for this request code after the install builds the client again, so
        // the interactive sign-in below can start a picker.
        googlePlay.onActivityResult(1001, Activity.RESULT_OK, null);
        signInInteractively(Activity.RESULT_CANCELED, null);
    }

    /** G2: an interactive sign-in that returns an account, then a silent one that finds it. */
    @Test
    public void signsIn() {

        installPlayServices();
        googlePlay.createApiClient("client-1", true);
        // The account id, display name and server auth code in the picker's answer come back
        // through the matching getters.
        signInInteractively(Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "1234")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Player One")
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "code-5678"));
        assertEquals(SUCCEEDED, googlePlay.getSignInStatus());
        assertEquals("1234", googlePlay.getAccountId());
        assertEquals("Player One", googlePlay.getDisplayName());
        assertEquals("code-5678", googlePlay.getServerAuthCode());

        googlePlay.createApiClient("client-1", true);
        // Building the client again resets the status to NOT_STARTED.
        assertEquals(NOT_STARTED, googlePlay.getSignInStatus());
        googlePlay.requestLogin(true);
        // The silent sign-in (true) finds the account from the earlier interactive sign-in and
        // succeeds without any picker.
        assertEquals(SUCCEEDED, googlePlay.getSignInStatus());
        assertEquals("1234", googlePlay.getAccountId());
    }

    /** G3: after clearDefaultAccount a silent sign-in needs the user; onStop and onResume disconnect and connect. */
    @Test
    public void signsOutAndFollowsTheActivity() throws Exception {

        installPlayServices();
        googlePlay.createApiClient("client-1", false);
        signInInteractively(Activity.RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "1234"));
        googlePlay.clearDefaultAccount();
        assertEquals(NOT_STARTED, googlePlay.getSignInStatus());
        googlePlay.requestLogin(true);
        // Once the default account is cleared, a silent sign-in can't complete and asks for the
        // interactive path instead.
        assertEquals(FAILED_TRY_NON_QUIET_MODE, googlePlay.getSignInStatus());

        // The client is a private field, read by reflection to check its connection directly.
        final GoogleApiClient client = (GoogleApiClient)UnityTestHost.field(googlePlay, "apiClient");
        assertTrue(client.isConnected());
        unity.pause().stop();
        assertFalse(client.isConnected());
        unity.start().resume();
        // Stopping the activity disconnects the client, and starting and resuming it connects
        // again.
        assertTrue(client.isConnected());
    }

    /** The user backing out, another error, and a success with no account. */
    @Test
    public void reportsFailures() {

        installPlayServices();
        googlePlay.createApiClient("client-1", false);
        signInInteractively(Activity.RESULT_CANCELED, null);
        // A cancelled picker is reported as rejected by the user, not as a general failure.
        assertEquals(FAILED_REJECTED_BY_USER, googlePlay.getSignInStatus());

        googlePlay.onResult(new GoogleSignInResult(new Status(8, "Internal error"), null));
        assertEquals(FAILED, googlePlay.getSignInStatus());
        // The error code and message are taken from the result's status as given.
        assertEquals(8, googlePlay.getErrorCode());
        assertEquals("Internal error", googlePlay.getErrorMessage());

        googlePlay.onResult(new GoogleSignInResult(new Status(0, null), null));
        assertEquals(FAILED, googlePlay.getSignInStatus());
        // A status of 0 that brings no account still counts as FAILED, with the code 0 passed
        // through.
        assertEquals(0, googlePlay.getErrorCode());
    }
}
