/*
 * Opens the first back-facing camera and streams its preview into the layout's TextureView.
 * onResume starts a background handler thread, then either opens the camera at once if the texture
 * is ready or waits for the surface listener. Once the device opens, a single-output session
 * starts a repeating preview request on that thread. onPause closes the session, the device and
 * the surface before stopping the thread. The camera id, characteristics, flash and zoom limits,
 * request builder, session and handler are protected, so subclasses can read them once opening has
 * filled them in.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.calbetec.bubblelevelpro.R;

import java.util.Collections;

/**
 * Shows the back camera's preview with camera2 in a TextureView. The camera is opened on a
 * background thread once the preview surface is ready, and closed on pause.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2BasicFragment extends Fragment {

    /**
     * Set by openCamera to the chosen back camera's id. It stays null until a back camera is
     * found.
     */
    protected String mCameraId;
    protected CameraCharacteristics mCharacteristics;
    /**
     * True only when the camera reports a flash unit. A missing report counts as no flash.
     */
    protected boolean mFlashSupported;
    /**
     * Largest digital zoom factor the camera reports. It stays 1, meaning no zoom, when the value
     * is missing or no back camera was picked.
     */
    protected float maximumZoomLevel = 1;
    /**
     * Created per session with the preview template and aimed at the preview surface. onConfigured
     * adds continuous autofocus to it before building the repeating request.
     */
    protected CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Set in onConfigured and cleared by closeCamera. It is null while no session runs.
     */
    protected CameraCaptureSession mCaptureSession;
    /**
     * Empty callback passed with the repeating request. Being protected, a subclass can replace it
     * to see capture results.
     */
    protected CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
    };
    /**
     * Handler on the background thread, where device, session and capture callbacks run. It is
     * null between onPause and the next onResume.
     */
    protected Handler mBackgroundHandler;

    private HandlerThread mBackgroundThread;
    private TextureView mTextureView;
    /**
     * Set in onOpened and cleared on disconnect, error or closeCamera. onConfigured checks it to
     * drop a session that arrives after closing.
     */
    private CameraDevice mCameraDevice;
    /**
     * Wraps the texture for one session and is released in closeCamera.
     */
    private Surface mPreviewSurface;

    /**
     * Only installed when the texture wasn't ready in onResume. It opens the camera with the
     * texture's size once the texture appears.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Its callbacks run on the background handler given to openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCameraDevice = cameraDevice;
            // The preview session needs an open device, so it is built here and not earlier.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Closes and forgets the device. The preview stays stopped until a later onResume
            // opens the camera again.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Handled like a disconnect: the device is closed and nothing is retried.
            onDisconnected(cameraDevice);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only stored here. Opening the camera waits for onResume.
        mTextureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread and handler must exist before openCamera, because the handler is passed to
        // the open call and to the session calls.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        // An existing texture won't fire onSurfaceTextureAvailable again, so the camera is opened
        // directly with the view's current size.
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Closing comes before quitting, so the handler still exists while the session and device
        // shut down.
        closeCamera();
        // quitSafely lets messages that are already due run before the looper stops.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
        super.onPause();
    }

    /**
     * Picks the back camera and reads what the controls need, then opens it. Without the CAMERA
     * permission nothing is opened.
     */
    protected void openCamera(int width, int height) {
        // Without the permission this just returns. ConfirmationDialog is the shown way to ask for
        // it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first back-facing camera is used. If there is none, nothing opens and the
            // fields keep their earlier values.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is skipped, like a front or external one.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                mCameraId = cameraId;
                mCharacteristics = characteristics;
                Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // The null check stops a missing report from throwing when the Boolean is unboxed.
                mFlashSupported = flash != null && flash;
                Float zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                maximumZoomLevel = zoom == null ? 1 : zoom;
                // The outcome arrives at mStateCallback on the background thread.
                manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            // Access and permission failures are only logged, and the preview stays empty.
            e.printStackTrace();
        }
    }

    /**
     * Closes the session, then the device, then the surface, nulling each one, so a second call
     * does nothing more.
     */
    protected void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Builds a preview request and a session whose only output is a surface wrapping the view's
     * texture.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // The buffer takes the view's own pixel size, for example 1080×1920 for a 1080×1920
            // view, not a size chosen from the camera's list.
            texture.setDefaultBufferSize(mTextureView.getWidth(), mTextureView.getHeight());
            mPreviewSurface = new Surface(texture);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mCameraDevice.createCaptureSession(Collections.singletonList(mPreviewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed while the session was being set up.
                    if (mCameraDevice == null) return;
                    mCaptureSession = session;
                    try {
                        // Continuous autofocus is set on the shared builder just before the
                        // repeating request is built from it.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // The preview request repeats until the session closes. Results go to
                        // mCaptureCallback on the background thread.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                // A failed configuration leaves no session and no preview, and nothing is retried.
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Explains why the camera level needs the camera. OK asks for the permission; Cancel closes
     * the dialog.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.request_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses request code 0. The answer goes to the hosting activity's
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
