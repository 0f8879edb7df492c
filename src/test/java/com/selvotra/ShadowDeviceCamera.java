package com.selvotra;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays the device's camera service: like a device, it can't open a camera that it doesn't have, and refuses a
 * picture size that the camera doesn't support.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    @Implementation
    protected static Camera open(int cameraId) {

        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {

        if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }
}
