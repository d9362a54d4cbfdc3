package prinenix.geocam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, taking pictures as a device does: a JPEG of the set picture size, a plain
 * grey scene, handed to the jpeg callback. With failing set, the capture gives no picture data.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    public static final int SCENE = Color.rgb(128, 128, 128);
    /**
     * Static, so it stays set across tests until changed. GalleryTest clears it before each run.
     */
    public static boolean failing;
    /**
     * The flash mode in the parameters at the moment of capture, for tests to check afterwards.
     */
    public static String flashAtShot;

    @RealObject
    private Camera camera;

    private int displayOrientation;

    /** Unlike Robolectric's, a device's camera keeps its sensor orientation when the preview turns. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        // Returns what setDisplayOrientation stored, or 0 if it was never called.
        return displayOrientation;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Parameters params = camera.getParameters();
        flashAtShot = params.getFlashMode();
        // A failed capture hands the callback an empty array, never null.
        byte[] data = new byte[0];
        if (!failing) {
            Camera.Size size = params.getPictureSize();
            // The JPEG takes the current picture size, so a size chosen in the menu shows in the
            // file.
            Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            scene.eraseColor(SCENE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
            data = out.toByteArray();
        }
        // Only the jpeg callback is called. shutter and raw are never invoked.
        jpeg.onPictureTaken(data, camera);
    }
}
