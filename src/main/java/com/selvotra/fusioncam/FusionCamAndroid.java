package com.selvotra.fusioncam;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * FusionCam is a component which can capture a stream of video frames from a
 * choice of physical camera devices onboard the device, retrieve individual
 * video frames for use as textures within a Unity scene, and retrieve camera
 * properties such as focal length or field of view, needed for correct
 * alignment of a virtual camera. This is the Android-native portion of our
 * NativePlugin for FusionCam.
 *
 *  <p><div class="pf-warning">Android Video Format Limitation:
 *  FusionCam currently supports only one video format at a time. The video
 *  format must be selected with setVideoFormat before capture is started.</div>
 */
public class FusionCamAndroid extends Fragment {

    //Our log tag for Android
    public static final String TAG = "SelvoTra-FusionCam";

    //The number of callback buffers handed to the camera, which bounds the
    //number of frames that can wait in our pending queue at once.
    private static final int MAX_PENDING_FRAMES = 1;

    //Our fragment tag and a request code for camera permissions.
    private static final String FRAGMENT_TAG = "com.selvotra.fusioncam.FusionCamAndroid";
    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 4001;

    //A reference to our current camera, and corresponding camera ID
    private int activeCameraId = -1;
    private Camera cam = null;

    //The active video format currently selected for use
    private int selectedNativeVideoFormatId = -1;
    private NativeVideoFormat selectedNativeVideoFormat;

    //A set of pending frames which have been returned by the Android camera
    //preview callback, but not yet supplied to the Fusion library.
    //The camera's callback adds to it on its own thread, so every access is synchronised.
    private List<PendingFrame> pendingFrames = Collections.synchronizedList(new LinkedList<PendingFrame>());

    //Render script components for image format conversion.
    private Allocation yuvIn, rgbaOut;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private RenderScript yuvConvertScript;

    //A surface texture passed to setPreviewTexture(...) so that the camera
    //delivers preview frames to our callback; its contents are not used.
    private SurfaceTexture previewTexture;

    //Latest info on frame returned by getOldestFrameRGBA/YUV, retained until
    //such time as the oldest frame is discarded/converted again.
    private byte[] cachedLastFrameRGBA;
    private byte[] cachedLastFrameYUV;
    private long cachedLastFrameRGBAAddress;
    private long cachedLastFrameYUVAddress;

    //Whether a camera permission request is to be made once the fragment
    //has been attached to an activity (picked up in onAttach).
    private boolean wantRequestCameraPermission;

    //Whether we are currently waiting for a result of a camera permissions
    //request to be reported to us by the Android OS.
    private boolean waitingForUserResponse;

    //Whether we are currently waiting for auto-focus to complete
    private boolean doingAutoFocus;

    ////////////////////////////////////////////////////////////////////////////////
    //PRIVATE INNER CLASSES

    /**
     * A camera frame in the pending queue, retaining the raw YUV (NV21)
     * formatted image which we were given by the preview callback and the
     * time the frame arrived, so that it can be converted later as required.
     */
    private class PendingFrame {

        byte[] yuvData;
        long timestamp;

        /**
         * The timestamp is wall-clock milliseconds taken when the callback runs, not a capture
         * time from the sensor.
         */
        PendingFrame(byte[] yuvData) {
            this.yuvData = yuvData;
            this.timestamp = System.currentTimeMillis();
        }

    }

    /**
     * Used to represent a video format exposed to our Unity developer, with
     * essential properties which they may need to access, such as the physical
     * frame size, frame rate, or field of view.
     */
    private class NativeVideoFormat {

        public final int width, height, maxFps;
        public final float horizontalFieldOfView;

        public NativeVideoFormat(int width, int height, int maxFps,
            float horizontalFieldOfView) {

            this.width = width;
            this.height = height;
            this.maxFps = maxFps;
            this.horizontalFieldOfView = horizontalFieldOfView;

        }

    }

    ////////////////////////////////////////////////////////////////////////////////
    //PRIVATE (INSTANCE) FIELDS

    private static FusionCamAndroid instance;

    ////////////////////////////////////////////////////////////////////////////////
    //PRIVATE METHODS

    /**
     * Gets the Camera.Parameters of the camera specified by the cameraId,
     * using the active camera if it matches, or otherwise opening the camera
     * and releasing it again once the parameters are received. If the
     * operation fails, such as if we are unable to open the camera, null
     * will be returned and no exception thrown.
     */
    @Nullable
    private Camera.Parameters getCameraParameters(int cameraId) {

        //Open the requested camera - either shared or new, shared needs
        //no clean-up, new camera we close at end of the retrieval.
        Camera camToUse;
        // When the requested camera is the active one it is borrowed and must not be released
        // here; any other camera is opened just for this query. Camera.open throws if the camera
        // is held elsewhere, which is reported as null.
        if(activeCameraId == cameraId) {
            camToUse = cam;
        } else {
            try {
                camToUse = Camera.open(cameraId);
            } catch (Exception exc) {
                Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera: " + exc.getMessage());
                return null;
            }
        }

        //Sanity check we got something
        if(camToUse == null) {

            Log.d(TAG, "Warning: getCameraParameters couldn't open requested camera ("
                + cameraId + ")");
            return null;

        }

        //Interrogate the camera for properties
        Camera.Parameters toReturn = null;
        try {
            toReturn = camToUse.getParameters();
        } catch (Exception ex) {
            Log.d(TAG, "Warning: getCameraParameters caught exception getting parameters: " +
                ex.getMessage());
        }

        //Tidy up if needed and return
        if(activeCameraId != cameraId) {
            // Releases the temporarily opened camera even when getParameters failed, so a failed
            // query never leaves a camera open.
            camToUse.release();
        }
        return toReturn;

    }

    /**
     * Gets the singleton instance of FusionCamAndroid, and lazily constructs and
     * adds it to the current Unity activity's fragment list if needed, so that
     * we can request camera permissions etc. This can only be done once the Unity
     * application's activity is running. Returns null if the fragment cannot be
     * created.
     */
    public static FusionCamAndroid getInstance() {

        //If the fusion camera fragment (note: this is an Android thing, not a Fusion
        //thing) hasn't been added to our main activity, look up the current activity
        //and add it now before returning a reference.
        if(instance == null) {
            try {

                instance = new FusionCamAndroid();
                FragmentManager manager = UnityPlayer.currentActivity.getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.add(instance, FRAGMENT_TAG);
                trans.commit();

            } catch (Throwable t) {

                Log.e(TAG, "Cannot get FusionCamAndroid fragment", t);
                // The constructor assigns instance before loading the library, so it is cleared
                // here to let the next call retry. Catching Throwable also covers
                // UnsatisfiedLinkError from System.loadLibrary and a null current activity.
                instance = null;

            }
        }

        return instance;

    }

    ////////////////////////////////////////////////////////////////////////////////
    //NATIVE METHODS

    private static native long pinArray(byte[] source);
    /**
     * A non-zero address from pinArray must be released exactly once, with the same array it
     * pinned; 0 means nothing is pinned, which the cached address fields rely on.
     */
    private static native void releaseArray(byte[] source, long obj);

    ////////////////////////////////////////////////////////////////////////////////
    //PUBLIC INTERFACE

    /**
     * Constructor which records the singleton instance and loads our native library.
     */
    public FusionCamAndroid() {

        //Save a ref to the single instance used by Unity, and load our native library.
        instance = this;

        Log.d(TAG, "Initialising " + TAG);
        // The native library provides pinArray and releaseArray, so it must load before any frame
        // is fetched.
        System.loadLibrary("fusioncam-android-armv7");

    }

    public void destroy() {

        //Stop a capture that is still running, which destroys its conversion objects.
        if(yuvConvertScript != null) {

            stopCapture();

        }
        if(cam != null) {

            cam.release();
            cam = null;
            // Resetting the ID stops getCameraParameters from borrowing the released camera.
            activeCameraId = -1;

        }

    }

    public void discardOldestFrame() {

        // Precondition: at least one frame is pending (getAvailableFrameCount() > 0); on an empty
        // queue remove(0) throws IndexOutOfBoundsException.
        PendingFrame oldest = pendingFrames.remove(0);
        byte[] bytes = oldest.yuvData;

        //Release the pinned frame RGBA or YUV data from the previous call, if any.
        if(cachedLastFrameRGBAAddress != 0) {

            releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
            cachedLastFrameRGBAAddress = 0;

        }
        if(cachedLastFrameYUVAddress != 0) {

            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
            cachedLastFrameYUVAddress = 0;

        }

        //Hand the discarded frame's buffer back to the camera for reuse.
        cam.addCallbackBuffer(bytes);

    }

    /**
     * Precondition: a camera is selected. Returns false only when continuous video focus is
     * unsupported, and true when it is already active or has just been applied.
     */
    public boolean enterContinuousVideoMode() {

        //Switch to continuous video focus, if not already in it.
        Camera.Parameters parameters = cam.getParameters();
        String mode = parameters.getFocusMode();
        if(!mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

            List<String> supportedModes = parameters.getSupportedFocusModes();
            if(!supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

                Log.w(TAG, "Continuous video mode not supported");
                return false;

            } else {

                //Set and apply
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Log.d(TAG, "Entered continuous video mode");
                cam.setParameters(parameters);

            }

        }

        return true;

    }

    public int getAvailableFrameCount() {

        return pendingFrames.size();

    }

    public int getCameraCount() {

        return Camera.getNumberOfCameras();

    }

    public float getCameraFocalLength(int cameraID) {

        Camera.Parameters parameters = getCameraParameters(cameraID);
        if(parameters != null) {

            return parameters.getFocalLength();

        } else {

            // 0.0f stands for failure to read the camera's parameters.
            return 0.0f;

        }

    }

    public String getCameraName(int cameraId) {

        //Get the camera description Java object and use it to create a friendly name.
        //We distinguish front versus back, and camera 0 (primary) versus the others
        //(secondary).
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        //Construct a string for the type
        String name = "";
        // Only ID 0 is called Primary, so names need not be unique; two other cameras facing the
        // same way get the same name.
        if(cameraId == 0) {
            name += "Primary";
        } else {
            name += "Secondary";
        }
        if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            name += " (Front)";
        } else {
            name += " (Back)";
        }

        return name;

    }

    public int getCurrentDisplayOrientation() {

        WindowManager windowManager = (WindowManager)UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 for the four quarter turns, so this yields 0, 90, 180 or 270
        // degrees.
        return windowManager.getDefaultDisplay().getRotation() * 90;

    }

    /**
     * Precondition: setVideoFormat and then startCapture have run, which create
     * cachedLastFrameRGBA and the RenderScript allocations, and at least one frame is pending.
     * Returns 0 on a size mismatch; a non-zero address stays valid until discardOldestFrame or
     * stopCapture releases it.
     */
    public long getOldestFrameRGBA(int width, int height) {

        //Check that the frame size is what we're expecting
        if(width != selectedNativeVideoFormat.width || height != selectedNativeVideoFormat.height) {

            Log.d(TAG, "Warning: getOldestFrameRGBA expected frame size did not match that configured with setVideoFormat");
            return 0;

        }

        //Grab the bytes of the oldest frame, which is in NV21 (YUV) format.
        byte[] bytes = pendingFrames.get(0).yuvData;

        //Run the rgba conversion into our cached RGBA array.
        yuvIn.copyFromUnchecked(bytes);
        yuvToRgbIntrinsic.forEach(rgbaOut);
        // cachedLastFrameRGBA is width * height * 4 bytes, e.g. 1228800 for 640x480, matching the
        // width x height RGBA_8888 rgbaOut that copyTo fills.
        rgbaOut.copyTo(cachedLastFrameRGBA);

        //Pin this in memory and get the address, releasing the pin of an earlier call, if any.
        if(cachedLastFrameRGBAAddress != 0) {

            releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);

        }
        cachedLastFrameRGBAAddress = pinArray(cachedLastFrameRGBA);
        return cachedLastFrameRGBAAddress;

    }

    public long getOldestFrameTimestamp() {

        return pendingFrames.get(0).timestamp;

    }

    /**
     * Precondition: setVideoFormat has run and at least one frame is pending. The address points
     * into the camera's own callback buffer, so it is only valid until discardOldestFrame unpins
     * that array and returns it to the camera.
     */
    public long getOldestFrameYUV(int width, int height) {

        //Check that the frame size is what we're expecting
        if(width != selectedNativeVideoFormat.width || height != selectedNativeVideoFormat.height) {

            Log.d(TAG, "Warning: getOldestFrameYUV expected frame size did not match that configured with setVideoFormat");
            return 0;

        }

        //Grab the bytes of the oldest frame, which is in NV21 (YUV) format,
        //and pin the array so that native code can get hold of them, releasing
        //the pin of an earlier call, if any.
        if(cachedLastFrameYUVAddress != 0) {

            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);

        }
        cachedLastFrameYUV = pendingFrames.get(0).yuvData;
        cachedLastFrameYUVAddress = pinArray(cachedLastFrameYUV);
        return cachedLastFrameYUVAddress;

    }

    public int getRawCameraOrientation(int cameraId) {

        //Get the description of the camera from Android, and also the orientation
        //flag in this description.
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int orientation = camInfo.orientation;

        //For a front-facing camera, use 360 minus the reported orientation.
        if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Examples: a reported 270 becomes 90, 90 becomes 270, and 0 stays 0.
            orientation = (360 - orientation) % 360;
        }

        return orientation;

    }

    public NativeVideoFormat[] getVideoFormats(int cameraID) {

        //Create our video format array to return
        NativeVideoFormat[] toReturn;

        //Open the requested camera and get its parameters
        Camera.Parameters parameters = getCameraParameters(cameraID);
        if(parameters != null) {

            //Get the horizontal field of view, shared by all formats
            float hFov = parameters.getHorizontalViewAngle();

            //Construct an array of NativeVideoFormats exposing the supported preview
            //sizes, each reported with a fixed 30 fps.
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            toReturn = new NativeVideoFormat[sizes.size()];
            // The array order follows getSupportedPreviewSizes, which is what makes the index
            // passed to setVideoFormat meaningful.
            for (int i = 0; i < toReturn.length; i++) {

                Camera.Size s = sizes.get(i);
                // The frame rate is always reported as 30, whatever the device supports for that
                // size.
                toReturn[i] = new NativeVideoFormat(s.width, s.height, 30, hFov);

            }

        } else {

            //Empty array - camera couldn't be opened, or some other error
            //prevented interrogation of the Android framework.
            toReturn = new NativeVideoFormat[0];
        }

        //Return
        return toReturn;

    }

    public boolean hasCameraPermission() {

        //Prior to Android 6.0 (API level 23), camera permission is granted at install time.
        if(Build.VERSION.SDK_INT < 23) {

            return true;

        } else {

            return (UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        }

    }

    public boolean isCameraFrontFacing(int cameraID) {

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, camInfo);
        return (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

    }

    public boolean isWaitingForUserResponse() {

        return waitingForUserResponse;

    }

    @Override
    public void onAttach(Context context) {

        //Call fragment implementation, then if we were waiting to request
        //camera permission, do it now and clear the flag, so we don't end
        //up requesting permissions twice if onAttach is called again.
        super.onAttach(context);
        if(wantRequestCameraPermission) {

            requestCameraPermissionInner();
            wantRequestCameraPermission = false;

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        //If this is the camera, then report whether we have been successful
        if(requestCode == REQUEST_CAMERA_PERMISSION) {

            // An empty grantResults means the request was interrupted, and it is treated as a
            // denial; either way the wait flag is cleared.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "User granted camera permission");

            } else {

                Log.w(TAG, "User denied camera permission");

            }

            waitingForUserResponse = false;

        }

    }

    public void refreshCameras() {

    }

    public void requestCameraPermission() {

        //Note that we're waiting for the user's response.
        waitingForUserResponse = true;

        //If we're already attached, send the request now; otherwise, store
        //a flag and send the request from onAttach.
        if (!isAdded() || (getActivity() == null)) {

            wantRequestCameraPermission = true;

        } else {

            requestCameraPermissionInner();

        }

    }

    public void requestCameraPermissionInner() {

        if (Build.VERSION.SDK_INT >= 23) {

            //Camera is a dangerous permission, so on Android 6 and above
            //the user has to grant it at runtime.
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);

        } else {

            //Granted at install time, so there is no answer to wait for.
            waitingForUserResponse = false;

        }

    }

    public boolean selectCamera(int cameraId) {

        //Release any existing camera and close
        if (activeCameraId != -1) {

            cam.release();

        }
        // The ID is cleared before opening so that, if the open fails, getCameraParameters will
        // not treat cam as a shared active camera.
        activeCameraId = -1;

        //Try to open the specified camera
        try {

            cam = Camera.open(cameraId);

        } catch (Exception exc) {

            Log.d(TAG, "Warning: selectCamera couldn't open requested camera: " + exc.getMessage());
            return false;

        }

        //Sanity check we received the camera object
        if (cam == null) {

            Log.d(TAG, "Warning: selectCamera couldn't open requested camera (" + cameraId + ")");
            return false;

        }

        //Store the ID of the active camera and return
        activeCameraId = cameraId;
        return true;

    }

    /**
     * Precondition: selectCamera has succeeded and formatIndex is within getVideoFormats for that
     * camera. Otherwise the lookup throws ArrayIndexOutOfBoundsException, including when the
     * parameters could not be read and the list is empty. Must be called before startCapture,
     * which sizes its buffers and allocations from this format.
     */
    public void setVideoFormat(int formatIndex) {

        //Store the index within the list of formats returned by getVideoFormats
        //for the active camera.
        selectedNativeVideoFormatId = formatIndex;

        //Get the selected format now in NativeVideoFormat form, so that capture
        //set-up can pull this info directly as required.
        selectedNativeVideoFormat = getVideoFormats(activeCameraId)[selectedNativeVideoFormatId];

        //Allocate the RGBA output array up-front; it is reused for every converted
        //frame to avoid per-frame allocation.
        cachedLastFrameRGBA = new byte[selectedNativeVideoFormat.width * selectedNativeVideoFormat.height * 4];

    }

    public boolean shouldShowRequestCameraPermissionRationale() {

        //See the Android docs for further info.
        if (Build.VERSION.SDK_INT >= 23) {

            return shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

        } else {

            return false;

        }

    }

    public boolean startAutoFocus() {

        //Enter auto-focus mode
        Camera.Parameters parameters = cam.getParameters();
        String mode = parameters.getFocusMode();
        // This leaves the camera in FOCUS_MODE_AUTO, replacing the continuous video focus set by
        // startCapture; enterContinuousVideoMode switches back.
        if(!mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {

            List<String> supportedModes = parameters.getSupportedFocusModes();
            if(!supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

                Log.w(TAG, "Auto-focus mode not supported");
                return false;

            } else {

                //Set and apply
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cam.setParameters(parameters);
                Log.d(TAG, "Entering auto-focus mode");

            }

        }

        //Note that we're doing auto-focus, then trigger auto-focus and log
        //the result reported by the callback.
        doingAutoFocus = true;
        Log.d(TAG, "Starting auto-focus");
        // Camera.autoFocus is only valid while preview is running, so this belongs after
        // startCapture. doingAutoFocus is set before the call and cleared in the callback whatever
        // the outcome.
        cam.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {

                if(!success) {

                    Log.w(TAG, "Auto-focus failed");

                } else {

                    Log.d(TAG, "Auto-focus succeeded");

                }
                doingAutoFocus = false;

            }
        });
        return true;

    }

    public boolean startCapture() {

        //Get the current camera parameters, and adjust them as needed.
        Camera.Parameters parameters = cam.getParameters();

        //Use continuous video focus, auto white balance and video stabilisation
        //where the device supports them.
        List<String> supportedModes = parameters.getSupportedFocusModes();
        if(supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        }
        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
        if(supportedWhiteBalance != null && supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {

            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        }
        if(parameters.isVideoStabilizationSupported()) {

            parameters.setVideoStabilization(true);

        }

        //Set the preview size (also used for the picture and video sizes, where
        //the camera supports it for them), then an NV21 preview format. Both are
        //needed for us to be able to get hold of the image, and otherwise we
        //return failure here.
        Camera.Size sizeRequest = cam.new Size(selectedNativeVideoFormat.width, selectedNativeVideoFormat.height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Camera.Size equality compares width and height, so the freshly built size matches a
        // supported entry of the same dimensions.
        if(!sizes.contains(sizeRequest)) {

            Log.e(TAG, "startCapture failed because preview size not supported by device!");
            return false;

        }
        // Nothing set here takes effect until setParameters below, so the early returns for size
        // or format leave the camera's settings as they were.
        parameters.setPreviewSize(selectedNativeVideoFormat.width,
                                  selectedNativeVideoFormat.height);
        if(parameters.getSupportedPictureSizes().contains(sizeRequest)) {

            parameters.setPictureSize(selectedNativeVideoFormat.width,
                    selectedNativeVideoFormat.height);

        }
        //A null list means that video always has the preview size.
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        if(videoSizes == null || videoSizes.contains(sizeRequest)) {

            parameters.set("video-size",
                    selectedNativeVideoFormat.width+"x"+selectedNativeVideoFormat.height);

        }
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        if (formats.contains(ImageFormat.NV21)) {

            //Receive preview frames as byte arrays in NV21 format
            parameters.setPreviewFormat(ImageFormat.NV21);

        } else {

            //Frames in other formats cannot be handled by this implementation
            Log.e(TAG, "startCapture failed because NV21 format not supported by device!");
            return false;

        }

        //Hint to the camera that we're recording video.
        parameters.setRecordingHint(true);

        //Commit the parameter changes we've been making
        cam.setParameters(parameters);

        //The camera needs a preview target before it delivers preview frames to
        //our callback, so we bind a SurfaceTexture which is otherwise unused.
        try {

            previewTexture = new SurfaceTexture(0);
            cam.setPreviewTexture(previewTexture);

        } catch(Exception ex) {

            Log.e(TAG, "startCapture failed to attach a surface texture for camera preview");
            return false;

        }

        //Allocate the RGBA output array again if stopCapture dropped it.
        if(cachedLastFrameRGBA == null) {

            cachedLastFrameRGBA = new byte[selectedNativeVideoFormat.width * selectedNativeVideoFormat.height * 4];

        }

        //Register callback buffers for the camera to fill with frames, so that
        //no allocation is needed per frame. The size is the frame dimensions
        //multiplied by the NV21 bits per pixel rounded up to whole bytes.
        int requiredByteArraySize = selectedNativeVideoFormat.width * selectedNativeVideoFormat.height *
                (int)Math.ceil(ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0f);
        // The camera only delivers a frame when it holds a free callback buffer. Each queued frame
        // keeps its buffer until discardOldestFrame hands it back, so the queue never holds more
        // than MAX_PENDING_FRAMES frames, and no new frames arrive while it is full.
        for(int i = 0; i < MAX_PENDING_FRAMES; i++) {

            //Create and register a new byte array of the required size
            //for the camera.
            byte[] array = new byte[requiredByteArraySize];
            cam.addCallbackBuffer(array);

        }

        //Set the camera callback, which fills the buffers passed in above; they
        //are handed back to the camera in discardOldestFrame.
        cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {

                //Add the frame to our queue of received frames; it stays on the
                //queue until discarded, so the order is preserved.
                if(bytes == null) {

                    Log.e(TAG, "setPreviewCallbackWithBuffer: bytes null, callback buffer probably incorrectly sized");

                } else {

                    // bytes is one of the registered callback buffers, so the queued frame shares
                    // that array rather than copying it.
                    pendingFrames.add(new PendingFrame(bytes));

                }

            }
        });

        //Start the preview
        cam.startPreview();

        //Setup the YUV--RGBA conversion render script.
        yuvConvertScript = RenderScript.create(UnityPlayer.currentActivity);
        // The conversion objects are built after startPreview, so frames may already be queued;
        // getOldestFrameRGBA can only be used once startCapture has returned true.
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(yuvConvertScript, Element.U8_4(yuvConvertScript));
        Type.Builder tb = new Type.Builder(yuvConvertScript, Element.U8(yuvConvertScript));
        // yuvIn is a flat byte allocation of exactly requiredByteArraySize, because
        // copyFromUnchecked in getOldestFrameRGBA copies a whole callback buffer into it; the two
        // sizes must stay equal.
        tb.setX(requiredByteArraySize);
        Type t = tb.create();
        yuvIn = Allocation.createTyped(yuvConvertScript, t, Allocation.USAGE_SCRIPT);
        yuvToRgbIntrinsic.setInput(yuvIn);
        Type.Builder tbOut = new Type.Builder(yuvConvertScript, Element.RGBA_8888(yuvConvertScript));
        tbOut.setX(selectedNativeVideoFormat.width);
        tbOut.setY(selectedNativeVideoFormat.height);
        Type tOut = tbOut.create();
        rgbaOut = Allocation.createTyped(yuvConvertScript, tOut, Allocation.USAGE_SCRIPT);

        return true;

    }

    public void stopCapture() {

        //Stop the preview, then remove the preview callback and the preview texture.
        try {

            cam.stopPreview();
            cam.setPreviewCallback(null);
            cam.setPreviewTexture(null);

        } catch (Exception e) {

            Log.d(TAG, "Failed to remove preview from camera: " + e.getMessage());

        }
        if(previewTexture != null) {

            previewTexture.release();
            previewTexture = null;

        }

        //Destroy the conversion objects; startCapture makes them again.
        if(yuvConvertScript != null) {

            yuvIn.destroy();
            rgbaOut.destroy();
            yuvToRgbIntrinsic.destroy();
            yuvConvertScript.destroy();
            yuvConvertScript = null;

        }

        //Fully clear our pending frames queue, as we don't want old camera
        //frames once capture has stopped.
        pendingFrames.clear();

        //Release the pinned frame RGBA or YUV data from the previous call, if any.
        if(cachedLastFrameRGBAAddress != 0) {

            // Pins are released before the arrays are dropped, since releaseArray needs the same
            // array that was pinned.
            releaseArray(cachedLastFrameRGBA, cachedLastFrameRGBAAddress);
            cachedLastFrameRGBAAddress = 0;

        }
        cachedLastFrameRGBA = null;
        if(cachedLastFrameYUVAddress != 0) {

            releaseArray(cachedLastFrameYUV, cachedLastFrameYUVAddress);
            cachedLastFrameYUVAddress = 0;

        }
        cachedLastFrameYUV = null;

    }

}
