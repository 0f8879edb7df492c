package com.selvotra;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Plays Unity's part for the tests: launches its activity, on which the plug-ins attach. */
public final class UnityTestHost {

    /** Launches Unity's activity and forgets the plug-in instance that an earlier test made. */
    public static ActivityController<UnityPlayerActivity> launch(Class<?> plugin) throws Exception {

        final Field instance = plugin.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Reads a field that the plug-in keeps to itself, as the device or the game sees it. */
    public static Object field(Object owner, String name) throws Exception {

        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs what the main thread has queued, such as a fragment being attached. */
    public static void idle() {

        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission request that the plug-in sent, as a user who grants it. */
    public static void grantRequested(Activity activity, String permission) {

        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {permission},
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(activity.getApplication()).grantPermissions(permission);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED}));
    }
}
