/*
 * Checks the camera plug-in on a Robolectric device with a back camera (0) and a front camera (1):
 * listing and naming, focal length and video formats, display orientation, the permission flow,
 * frame capture and focus modes. setUp first resets the plug-in singleton through
 * UnityTestHost.launch, then declares the cameras, then fetches a fresh instance and idles the
 * main looper so its queued attachment runs. Tests change a camera's behaviour by editing the
 * Parameters that declareCamera returns, which the plug-in reads when it opens that camera. The
 * camera the plug-in holds open is reached by reflection, so its shadow can deliver frames and
 * report preview and release state.
 */
package com.selvotra.fusioncam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.selvotra.UnityTestHost;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class FusionCamAndroidTest {

    private FusionCamAndroid fusionCam;

    /** The device: a back camera (0) and a front camera (1), with the parameters a device reports. */
    @Before
    public void setUp() throws Exception {

        // launch must come before getInstance: it clears the static instance, so the next
        // getInstance builds a plug-in bound to this test's activity and not one left over from an
        // earlier test.
        UnityTestHost.launch(FusionCamAndroid.class);
        declareCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "4.2");
        declareCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "2.1");
        fusionCam = FusionCamAndroid.getInstance();
        UnityTestHost.idle();
    }

    /**
     * Calling it again with an existing id replaces that camera's info, as mirrorsFrontOrientation
     * does. It returns the Parameters so a test can add or remove keys before the plug-in reads
     * them.
     */
    private static Camera.Parameters declareCamera(int id, int facing, int orientation, String focalLength) {

        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        final Camera.Parameters parameters = Camera.open(id).getParameters();
        parameters.set("focal-length", focalLength);
        parameters.set("horizontal-view-angle", "62.5");
        // Value lists use the comma-separated form of Camera.Parameters, so "auto,daylight" gives
        // two white balance modes and "auto,continuous-video" gives the two focus modes that
        // focuses switches between.
        parameters.set("whitebalance-values", "auto,daylight");
        parameters.set("focus-mode-values", "auto,continuous-video");
        return parameters;
    }

    private Camera selectedCamera() throws Exception {

        // Reads the private field "cam", which holds the camera the plug-in opened in selectCamera
        // and kept for capture and focus.
        return (Camera)UnityTestHost.field(fusionCam, "cam");
    }

    /** C1 */
    @Test
    public void listsCameras() {

        assertEquals(2, fusionCam.getCameraCount());
        assertEquals("Primary (Back)", fusionCam.getCameraName(0));
        assertEquals("Secondary (Front)", fusionCam.getCameraName(1));
        assertFalse(fusionCam.isCameraFrontFacing(0));
        assertTrue(fusionCam.isCameraFrontFacing(1));
        assertEquals(90, fusionCam.getRawCameraOrientation(0));
        // The front camera is declared at 270 but reported as 90, because a front camera's value
        // is mirrored: 360 - 270 = 90.
        assertEquals(90, fusionCam.getRawCameraOrientation(1));
    }

    /** A front camera's orientation is mirrored, and stays within 0 to 270. */
    @Test
    public void mirrorsFrontOrientation() {

        declareCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90, "2.1");
        // Mirrored 90 gives 360 - 90 = 270.
        assertEquals(270, fusionCam.getRawCameraOrientation(1));
        declareCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0, "2.1");
        // A raw 0 stays 0 and not 360, which keeps every result in the 0 to 270 range.
        assertEquals(0, fusionCam.getRawCameraOrientation(1));
    }

    /** C2, and 0 / no formats for a camera that can't be opened. */
    @Test
    public void readsCameraProperties() throws Exception {

        assertTrue(fusionCam.selectCamera(0));
        assertEquals(4.2f, fusionCam.getCameraFocalLength(0), 0.001f);
        assertEquals(2.1f, fusionCam.getCameraFocalLength(1), 0.001f);
        // Camera 1 is read while camera 0 stays selected, so formats can be listed without
        // switching the open camera.
        final Object[] formats = fusionCam.getVideoFormats(1);
        assertEquals(2, formats.length);
        assertEquals(640, UnityTestHost.field(formats[1], "width"));
        assertEquals(480, UnityTestHost.field(formats[1], "height"));
        assertEquals(30, UnityTestHost.field(formats[1], "maxFps"));
        // The field of view comes from the "horizontal-view-angle" value that declareCamera set to
        // 62.5.
        assertEquals(62.5f, UnityTestHost.field(formats[1], "horizontalFieldOfView"));
        // Reading camera 1's properties must leave the selected camera 0 open for capture.
        assertFalse(shadowOf(selectedCamera()).isReleased());

        // Camera 2 was never declared, so it can't be opened; the plug-in answers 0 and an empty
        // format array instead of letting the error through.
        assertEquals(0f, fusionCam.getCameraFocalLength(2), 0f);
        assertEquals(0, ((Object[])fusionCam.getVideoFormats(2)).length);
    }

    /** C3 */
    @Test
    public void readsDisplayOrientation() {

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // ROTATION_270 is reported as 270 degrees.
        assertEquals(270, fusionCam.getCurrentDisplayOrientation());
    }

    /** C4: a request made before the fragment attaches is sent from onAttach. */
    @Test
    public void requestsCameraPermission() throws Exception {

        // Launches a second time inside the test, so the permission is requested on a new instance
        // before its fragment attaches.
        final Activity activity = UnityTestHost.launch(FusionCamAndroid.class).get();
        fusionCam = FusionCamAndroid.getInstance();
        fusionCam.requestCameraPermission();
        // The request counts as waiting at once, even though it is only sent once the fragment
        // attaches during the idle below.
        assertTrue(fusionCam.isWaitingForUserResponse());
        UnityTestHost.idle();
        assertFalse(fusionCam.hasCameraPermission());
        assertFalse(fusionCam.shouldShowRequestCameraPermissionRationale());
        // grantRequested asserts that the request names only the camera permission, then grants it
        // and delivers the result; that clears the wait and turns hasCameraPermission true.
        UnityTestHost.grantRequested(activity, Manifest.permission.CAMERA);
        assertFalse(fusionCam.isWaitingForUserResponse());
        assertTrue(fusionCam.hasCameraPermission());
    }

    /** C5: a delivered frame is queued, read at its address, converted and handed back. */
    @Test
    public void capturesFrames() throws Exception {

        assertTrue(fusionCam.selectCamera(0));
        // Format 1 is the 640x480 at 30 fps entry that readsCameraProperties checks.
        fusionCam.setVideoFormat(1);
        assertTrue(fusionCam.startCapture());
        final ShadowCamera camera = shadowOf(selectedCamera());
        assertTrue(camera.isPreviewing());

        // The camera fills the buffer it was given
        final byte[] buffer = camera.getAddedCallbackBuffers().get(0);
        // The callback buffer is 640 * 480 * 2 = 614400 bytes, sized from the chosen format.
        assertEquals(640 * 480 * 2, buffer.length);
        Arrays.fill(buffer, (byte)7);
        // Filling with 7 and marking the first byte 42 lets the reads below check both ends of the
        // frame.
        buffer[0] = 42;
        camera.invokePreviewCallback(buffer);
        assertEquals(1, fusionCam.getAvailableFrameCount());
        assertTrue(fusionCam.getOldestFrameTimestamp() > 0);

        // getOldestFrameYUV answers a raw memory address rather than an array, so the test reads
        // it through sun.misc.Unsafe, taken from its private theUnsafe field.
        final long address = fusionCam.getOldestFrameYUV(640, 480);
        final Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        final Unsafe unsafe = (Unsafe)theUnsafe.get(null);
        assertEquals(42, unsafe.getByte(address));
        // The last byte sits at address + 614399 and still holds 7, which shows the whole buffer
        // was copied and not just its start.
        assertEquals(7, unsafe.getByte(address + buffer.length - 1));
        assertNotEquals(0, fusionCam.getOldestFrameRGBA(640, 480));
        // A size that doesn't match the frame answers 0 in place of an address; 640x240 shows that
        // a mismatch in only one dimension is enough.
        assertEquals(0, fusionCam.getOldestFrameYUV(320, 240));
        assertEquals(0, fusionCam.getOldestFrameRGBA(640, 240));

        fusionCam.discardOldestFrame();
        assertEquals(0, fusionCam.getAvailableFrameCount());
        // Discarding the frame gives its buffer back to the camera: the same array appears again
        // as the second added callback buffer.
        assertSame(buffer, camera.getAddedCallbackBuffers().get(1));

        fusionCam.stopCapture();
        assertFalse(camera.isPreviewing());
        camera.invokePreviewCallback(buffer);
        // A callback the camera delivers after stopCapture is not queued.
        assertEquals(0, fusionCam.getAvailableFrameCount());

        // Capture starts again in the format chosen before
        assertTrue(fusionCam.startCapture());
        camera.invokePreviewCallback(buffer);
        // startCapture is called with no new setVideoFormat, and the 640x480 frame still converts,
        // so the chosen format survives a stop.
        assertNotEquals(0, fusionCam.getOldestFrameRGBA(640, 480));
        fusionCam.destroy();
        assertTrue(camera.isReleased());
        // destroy releases the camera and also drops the converter held in yuvConvertScript.
        assertNull(UnityTestHost.field(fusionCam, "yuvConvertScript"));
    }

    /** Capture starts on a camera without white balance whose pictures can't have the preview's size. */
    @Test
    public void startsCaptureWithoutWhiteBalanceOrPictureSize() throws Exception {

        final Camera.Parameters parameters = declareCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "4.2");
        parameters.remove("whitebalance-values");
        // Only 1280x960 is listed as a picture size, so the 640x480 preview size is not a
        // supported picture size; capture must start anyway.
        parameters.set("picture-size-values", "1280x960");
        assertTrue(fusionCam.selectCamera(0));
        fusionCam.setVideoFormat(1);
        assertTrue(fusionCam.startCapture());
        assertTrue(shadowOf(selectedCamera()).isPreviewing());
    }

    /** startCapture refuses a device without NV21 previews. */
    @Test
    public void refusesCaptureWithoutNV21() throws Exception {

        // With only jpeg listed as a preview format, NV21 is missing, so startCapture answers
        // false and no preview runs.
        declareCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "4.2").set("preview-format-values", "jpeg");
        assertTrue(fusionCam.selectCamera(0));
        fusionCam.setVideoFormat(0);
        assertFalse(fusionCam.startCapture());
        assertFalse(shadowOf(selectedCamera()).isPreviewing());
    }

    /** C6 */
    @Test
    public void focuses() throws Exception {

        assertTrue(fusionCam.selectCamera(0));
        fusionCam.setVideoFormat(0);
        assertTrue(fusionCam.startCapture());
        final Camera camera = selectedCamera();
        // Starting capture leaves the camera in continuous-video focus mode.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        // startAutoFocus switches to auto mode and asks the camera to focus; the focus callback
        // then reports success.
        assertTrue(fusionCam.startAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // enterContinuousVideoMode afterwards switches back to continuous-video.
        assertTrue(fusionCam.enterContinuousVideoMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
    }

    /** Both focus calls answer false where the mode is not supported. */
    @Test
    public void refusesUnsupportedFocusModes() {

        final Camera.Parameters parameters = declareCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "4.2");
        // Only "fixed" is supported, so neither auto nor continuous-video can be set, and both
        // calls below answer false.
        parameters.set("focus-mode-values", "fixed");
        parameters.setFocusMode("fixed");
        assertTrue(fusionCam.selectCamera(0));
        assertFalse(fusionCam.startAutoFocus());
        assertFalse(fusionCam.enterContinuousVideoMode());
    }
}
