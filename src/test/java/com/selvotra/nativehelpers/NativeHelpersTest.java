/*
 * Tests NativeHelpers' static helpers under Robolectric, against a UnityPlayerActivity built in
 * setUp whose onCreate stores it as UnityPlayer.currentActivity. Each test either seeds a system
 * service of that activity (the package manager or the secure settings) or clears a static cache,
 * and then checks the helper's answer.
 */
package com.selvotra.nativehelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHelpersTest {

    private Activity activity;

    @Before
    public void setUp() {

        // setup() runs the lifecycle through resume, so onCreate has set
        // UnityPlayer.currentActivity before any test body runs.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** H1: true only when an installed activity handles the URL. */
    @Test
    public void opensOnlyHandledURLs() {

        // Registers one fake browser for an ACTION_VIEW of exactly this URL. The custom-scheme URL
        // below has no entry, so nothing resolves it.
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://selvotra.com/")), browser);
        assertTrue(NativeHelpers.canOpenURL("https://selvotra.com/"));
        assertFalse(NativeHelpers.canOpenURL("selvotra-game://level/3"));
    }

    /** H2 */
    @Test
    public void readsAndroidID() {

        // Puts a known value in the shadow secure settings so the helper's result can be compared
        // with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", NativeHelpers.getAndroidID());
    }

    /** H3: read from the player settings in the assets. */
    @Test
    public void readsUseObbFromPlayerSettings() throws Exception {

        final Field settings = NativeHelpers.class.getDeclaredField("settings");
        settings.setAccessible(true);
        // Nulling the static cache makes useObb load the settings again. Afterwards the cache must
        // hold a Bundle with the useObb key.
        settings.set(null, null);
        assertFalse(NativeHelpers.useObb());
        assertTrue(((Bundle)settings.get(null)).containsKey("useObb"));
    }
}
