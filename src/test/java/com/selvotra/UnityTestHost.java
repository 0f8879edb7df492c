package com.selvotra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
