/*
 * Drives the PermissionsManager singleton through one request made before its fragment attaches
 * and one made after, using UnityTestHost to launch the host and answer the system prompt.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.selvotra.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    /** P1: a request made before the fragment attaches is sent once it does; the answer ends the wait. */
    @Test
    public void requestBeforeAttachIsSentOnAttachAndAnswered() throws Exception {

        final Activity activity = UnityTestHost.launch(PermissionsManager.class).get();
        final PermissionsManager manager = PermissionsManager.getInstance();
        assertTrue(manager.requestPermission(Manifest.permission.CAMERA));
        // Nothing has been started yet: the request is held until the fragment attaches, which the
        // idle below allows.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        UnityTestHost.idle();

        // While the camera request is pending, a second request is refused, and the camera is
        // neither granted nor flagged for a rationale.
        assertFalse(manager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(manager.hasPermission(Manifest.permission.CAMERA));
        assertFalse(manager.shouldShowPermissionRationale(Manifest.permission.CAMERA));
        // Answering the prompt ends the wait and grants the permission.
        UnityTestHost.grantRequested(activity, Manifest.permission.CAMERA);
        assertFalse(manager.isWaitingForUserResponse());
        assertTrue(manager.hasPermission(Manifest.permission.CAMERA));

        // Attached now, a new request goes out at once
        assertTrue(manager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
