package com.selvotra.nativehelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selvotra.UnityTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    /** P1: a request made before the fragment attaches is sent once it does; the answer ends the wait. */
    @Test
    public void requestBeforeAttachIsSentOnAttachAndAnswered() throws Exception {

        final Activity activity = UnityTestHost.launch(PermissionsManager.class).get();
        final PermissionsManager manager = PermissionsManager.getInstance();
        assertTrue(manager.requestPermission(Manifest.permission.CAMERA));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        UnityTestHost.idle();

        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertFalse(manager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(manager.hasPermission(Manifest.permission.CAMERA));
        assertFalse(manager.shouldShowPermissionRationale(Manifest.permission.CAMERA));

        // The user grants it
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED}));
        assertFalse(manager.isWaitingForUserResponse());
        assertTrue(manager.hasPermission(Manifest.permission.CAMERA));

        // Attached now, a new request goes out at once
        assertTrue(manager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
