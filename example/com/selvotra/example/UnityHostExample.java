/*
 * Drives the plug-ins end to end the way a Unity game script would, inside a Robolectric run, and
 * prints what each one answers instead of asserting it. It first builds the device: one back
 * camera with the parameters the camera plug-in reads, then Unity's activity, then the Bluetooth
 * LE feature and an enabled adapter. The plug-in singletons are then fetched and the main looper
 * idled, so that work they queued on the main thread runs before any call. The camera, the BLE
 * scan, the notification, and the helper, permission and Play Services queries then follow in
 * turn.
 */
package com.selvotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import com.selvotra.UnityTestHost;
import com.selvotra.fusioncam.FusionCamAndroid;
import com.selvotra.fusioncore.ble.FusionCoreApi;
import com.selvotra.googleplay.GooglePlay;
import com.selvotra.nativehelpers.NativeHelpers;
import com.selvotra.nativehelpers.PermissionsManager;
import com.selvotra.notifications.NotificationService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays Unity's part: launches its activity on a device with one camera and Bluetooth LE, then
 * calls each plug-in as a game script would and prints what it answers. Run it with
 * {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {

        // The device: one back camera, Bluetooth LE switched on
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera reports a mount orientation of 90 degrees; only a front camera's value is
        // mirrored by the plug-in, so this back camera keeps 90.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The values set below go on the Parameters that the shadow camera hands out, with no
        // setParameters call; the plug-in is expected to read them when it opens camera 0 itself.
        final Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("focal-length", "4.2");
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("whitebalance-values", "auto");
        // setup() takes the activity through create, start and resume, so the plug-ins find a
        // running activity to attach to.
        final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The feature flag and the enabled adapter are set before any FusionCoreApi call, because
        // the BLE support and enabled checks below read them.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // The game script
        final FusionCamAndroid fusionCam = FusionCamAndroid.getInstance();
        final FusionCoreApi fusionCore = FusionCoreApi.getInstance();
        final PermissionsManager permissions = PermissionsManager.getInstance();
        // Runs the main-thread work the getInstance calls queued, such as attaching a fragment, so
        // later calls don't find the plug-ins half set up.
        UnityTestHost.idle();

        System.out.println("FusionCam: " + fusionCam.getCameraCount() + " camera(s)");
        for (int i = 0; i < fusionCam.getCameraCount(); i++) {
            final StringBuilder formats = new StringBuilder();
            // getVideoFormats is cast to Object[], and each format's width, height and maxFps are
            // read by reflection because the plug-in keeps those fields private.
            for (Object format : (Object[])fusionCam.getVideoFormats(i)) {
                formats.append(' ').append(UnityTestHost.field(format, "width")).append('x')
                        .append(UnityTestHost.field(format, "height")).append('@')
                        .append(UnityTestHost.field(format, "maxFps"));
            }
            System.out.println("FusionCam: camera " + i + " \"" + fusionCam.getCameraName(i) + "\", focal length "
                    + fusionCam.getCameraFocalLength(i) + ", formats" + formats);
        }
        fusionCam.selectCamera(0);
        fusionCam.setVideoFormat(0);
        // startCapture answers with a boolean, so a device that can't start a preview prints false
        // here rather than throwing.
        System.out.println("FusionCam: capture started: " + fusionCam.startCapture());
        fusionCam.stopCapture();
        fusionCam.destroy();
        // The frame count is read after stopCapture and destroy, so it shows what is left queued
        // once the camera has been given up.
        System.out.println("FusionCam: capture stopped, " + fusionCam.getAvailableFrameCount() + " frame(s) waiting");

        System.out.println("FusionCore: BLE supported " + FusionCoreApi.isBluetoothLESupported()
                + ", enabled " + fusionCore.isBluetoothEnabled());
        // The scan runs in the background; the loop polls every 50 ms and has no timeout, so it
        // relies on the scan ending on its own.
        fusionCore.scanForDevices(300);
        while (fusionCore.isScanningForDevices()) {
            Thread.sleep(50);
        }
        System.out.println("FusionCore: scan finished, " + fusionCore.getNumberOfDevicesDiscovered() + " device(s) found");

        final Bundle extras = new Bundle();
        extras.putString(NotificationService.EXTRA_CONTENT_TITLE, "Energy refilled");
        // Notification id 1 is due one minute ahead (60000 ms after now), and the extras carry
        // only a title; the alarm count printed next shows whether the service handed it to
        // AlarmManager.
        NotificationService.getInstance().requestNotification(1, System.currentTimeMillis() + 60000, false, extras);
        System.out.println("Notifications: " + shadowOf(activity.getSystemService(AlarmManager.class))
                .getScheduledAlarms().size() + " alarm(s) scheduled");

        System.out.println("NativeHelpers: useObb " + NativeHelpers.useObb()
                + ", canOpenURL(https://selvotra.com/) " + NativeHelpers.canOpenURL("https://selvotra.com/"));
        // The answer to requestPermission is printed beside isWaitingForUserResponse, which shows
        // whether a prompt is still open for the user.
        System.out.println("PermissionsManager: camera permission asked " + permissions.requestPermission(Manifest.permission.CAMERA)
                + ", waiting for the user " + permissions.isWaitingForUserResponse());
        System.out.println("GooglePlay: Play Services available " + GooglePlay.isGooglePlayServicesAvailable());
    }
}
