// Stand-in for the phone's camera under Robolectric: takePicture hands the jpeg callback the JPEG
// that the test puts in front of the lens (Robolectric's own ShadowCamera hands over an empty array).
package com.drasavio.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowFaceCamera extends ShadowCamera {

    public static byte[] picture;

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, camera);
    }
}
