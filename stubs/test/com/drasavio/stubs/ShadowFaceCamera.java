// Stand-in for the phone's camera under Robolectric: takePicture hands the jpeg callback the JPEG
// that the test puts in front of the lens (Robolectric's own ShadowCamera hands over an empty array);
// like a phone, it opens only with the CAMERA permission and takes a picture only while previewing.
package com.drasavio.stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowFaceCamera extends ShadowCamera {

    public static byte[] picture;

    @RealObject
    private Camera camera;

    /** As a phone does: no camera for an app that has not been let use it. */
    @Implementation
    protected static Camera open(int cameraId) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    /** As a phone does: a picture needs a running preview, and taking it stops the preview. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        // Only jpeg is called, and synchronously; Android's Camera calls shutter, raw and jpeg
        // later, after the capture.
        jpeg.onPictureTaken(picture, camera);
    }
}
