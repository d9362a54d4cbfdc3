package prinenix.geocam.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;

/**
 * Defines camera preview, and many built-in event handlers
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Shared across all instances; once any start or open failure clears it, preview stays marked
     * disabled until something sets it back.
     */
    public static boolean previewEnabled = true;
    /**
     * True while a view holds an open camera; the shutter refuses to shoot otherwise.
     */
    public static volatile boolean INUSE = false;

    public CameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces let the camera feed frames directly; this call is only needed on
        // old platform versions and ignored on newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Updates internal camera reference and registers an error callback on it
     *
     * @param camera the new camera, or null if none available
     */
    private void setCamera(Camera camera) {
        this.camera = camera;
        INUSE = camera != null;
        if (this.camera != null) {
            this.camera.setErrorCallback(new CameraErrorListener(this));
        }
    }

    /**
     * @return the internal camera reference
     */
    public final Camera getCamera() {
        return this.camera;
    }

    /**
     * Starts the preview, disabling it and reporting the error on failure
     */
    public final void startPreview() {
        try {
            // Throws NullPointerException if no camera was opened; that case is caught below and
            // turns the preview off like any other failure.
            camera.startPreview();
        } catch (Exception exc) {
            previewEnabled = false;
            ToastManager.showToast(getContext(), R.string.previewStartFailed, Toast.LENGTH_LONG);
            GeoCam.LogException(exc);
        }
    }

    /**
     * Restarts the preview after a shot; a failure is only logged.
     */
    public final void startPreviewSafe() {
        try {
            camera.startPreview();
        } catch (Exception exc) {
            GeoCam.LogException(exc);
        }
    }

    /**
     * @return retrieves camera, for use in other classes
     */
    public final Camera getCameraHandle() {
        return this.camera;
    }

    /**
     * Method triggered by AndroidOS when surface changes. We use it to initialize preview
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The preview size follows the screen's aspect ratio, worked out when the camera was
            // set up, rather than the width and height passed in.
            ((GeoCam) getContext()).getCameraManager().setOptimalPreviewSize();
            startPreview();
        } catch (Exception exc) {
            previewEnabled = false;
            GeoCam.LogException(exc);
        }
    }

    /**
     * Creates camera instance
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() takes the default back camera and throws RuntimeException when it is
            // in use or missing, which lands in the second handler.
            setCamera(Camera.open());
            camera.setPreviewDisplay(holder);
            ((GeoCam) getContext()).getCameraManager().setCamera(getContext(), camera);
        } catch (IOException exc) {
            GeoCam.LogException(exc);
            // The camera is already open here, so it must be released before dropping the
            // reference or other apps cannot get it.
            camera.release();
            setCamera(null);
            previewEnabled = false;
            new AlertDialog.Builder(getContext()).setMessage(getContext().getResources()
                    .getString(R.string.previewDisplayFailed))
                    .setNeutralButton("OK", new RetryClickListener(this))
                    .show();
        } catch (RuntimeException exc) {
            GeoCam.LogException(exc);
            // A camera that opened but could not be set up is released here, since
            // surfaceDestroyed will not be called once the callback is detached.
            if (camera != null) {
                camera.release();
                setCamera(null);
            }
            // Preview disabled
            previewEnabled = false;
            // Detaching the callback stops later surfaceChanged and surfaceDestroyed calls from
            // touching a camera that is not open.
            this.holder.removeCallback(this);
            new AlertDialog.Builder(getContext())
                    .setMessage(getContext().getResources().getString(
                                    R.string.cameraUnavailable))
                    .setNeutralButton("OK", new CloseClickListener(this)).show();
        }
    }

    /**
     * Stops preview and releases camera
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // The preview callback is cleared before stopping so no frame arrives on a released
            // camera; release must come last.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            setCamera(null);
        } catch (Exception exc) {
            GeoCam.LogException(exc);
        }
    }

    /**
     * Logs camera errors; when the camera service died the camera is released, since it no
     * longer works.
     */
    private static final class CameraErrorListener implements Camera.ErrorCallback {
        private final CameraView view;

        CameraErrorListener(CameraView view) {
            this.view = view;
        }

        @Override
        public void onError(int error, Camera camera) {
            GeoCam.LogWarning("Camera error " + error);
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                camera.release();
                view.setCamera(null);
                previewEnabled = false;
            }
        }
    }

    /**
     * Opens the camera again on the same surface.
     */
    private static final class RetryClickListener implements DialogInterface.OnClickListener {
        private final CameraView view;

        RetryClickListener(CameraView view) {
            this.view = view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            previewEnabled = true;
            view.surfaceCreated(view.holder);
        }
    }

    /**
     * Closes the activity, which cannot work without a camera.
     */
    private static final class CloseClickListener implements DialogInterface.OnClickListener {
        private final CameraView view;

        CloseClickListener(CameraView view) {
            this.view = view;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((Activity) view.getContext()).finish();
        }
    }
}
