/*
 * Opens the default camera on each resume, turns the preview to match the display, and starts it
 * once both the camera and the surface exist. The zoom and flash buttons come in through
 * setControlButton and are shown only when the camera's parameters support them. Their callbacks
 * write new Camera.Parameters. onPause drops the flash listener and releases the camera, so every
 * resume opens it again.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.calbetec.bubblelevelpro.IClickListener;
import org.calbetec.bubblelevelpro.R;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview below Lollipop, with the old camera API, shown in a PreviewSurface. Zoom and
 * flashlight work through Camera.Parameters.
 */
public class CameraFragment extends Fragment implements ICameraFragment, IClickListener, ZoomChangeListener, SurfaceHolder.Callback {
    private CameraFlashlightButton flashlight;
    private ZoomButton zoomButton;
    private PreviewSurface previewSurface;
    private Camera camera;
    /**
     * Torch state as set by this fragment. It goes back to off on each resume, because the camera
     * is reopened.
     */
    private boolean flashIsOn = false;
    /**
     * Kept by the SurfaceHolder callbacks, so the preview starts only on a surface that exists.
     */
    private boolean surfaceReady = false;

    public static CameraFragment newInstance() {
        CameraFragment fragment = new CameraFragment();
        // A retained instance keeps this fragment object, and the buttons set on it, when the
        // activity is re-created.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        previewSurface = view.findViewById(R.id.preview_surface);
        previewSurface.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Camera.open() with no argument opens the first back camera. It returns null when
            // there is none and throws when the camera can't be opened; either way camera ends up
            // null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) return;

        // The preview is turned by the back camera's mounting angle less the display's rotation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: a sensor orientation of 90 on a display turned 90° gives (90 - 90 + 360) % 360
        // = 0, and the unturned display gives 90. Adding 360 keeps the value from going negative
        // before the modulo.
        int rotation = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(rotation);

        Camera.Parameters parameters = camera.getParameters();
        previewSurface.adjustViewSize(parameters.getPreviewSize(), rotation);
        // requestLayout makes the adjusted size take effect on the next layout pass.
        previewSurface.requestLayout();
        // Does nothing if the surface isn't created yet. surfaceCreated starts the preview later.
        startPreview(previewSurface.getHolder());

        if (zoomButton != null && parameters.isZoomSupported()) {
            // Gives the button the camera's largest zoom index as its range.
            zoomButton.setZoomListener(this, parameters.getMaxZoom(), 0);
            zoomButton.setVisibility(View.VISIBLE);
        }
        flashIsOn = false;
        if (flashlight != null) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Only torch mode counts. A camera without it gets an invisible button that still
            // takes up its space.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashlight.switchOn(false);
                flashlight.setVisibility(View.VISIBLE);
                flashlight.setListener(this);
            } else {
                flashlight.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (flashlight != null) flashlight.setListener(null);
        if (camera != null) {
            // The preview stops before the camera is released. Nulling the camera makes the zoom
            // and flash callbacks do nothing while paused.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        // Needs both a camera and a created surface. Whichever of onResume and surfaceCreated
        // comes second starts the preview.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Once the surface is marked gone, a later resume waits for the next surfaceCreated before
        // starting the preview.
        surfaceReady = false;
    }

    @Override
    public void setControlButton(ZoomButton zoomButton, CameraFlashlightButton flashlight) {
        this.zoomButton = zoomButton;
        this.flashlight = flashlight;
    }

    @Override
    public void zoomChange(float value) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        // Camera zoom is an integer index, so the button's float is rounded (2.6 becomes 3). The
        // button is still given the unrounded value.
        parameters.setZoom(Math.round(value));
        camera.setParameters(parameters);
        zoomButton.setZoom(value);
    }

    @Override
    public void onClick(View v) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        // Toggles using the local flag, not by reading the camera's current flash mode.
        parameters.setFlashMode(flashIsOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        // The flag flips only after setParameters returns, so a call that throws leaves it
        // unchanged.
        flashIsOn = !flashIsOn;
        flashlight.switchOn(flashIsOn);
    }
}
