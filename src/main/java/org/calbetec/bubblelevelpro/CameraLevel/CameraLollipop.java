/*
 * Extends Camera2BasicFragment with a torch toggle and a crop-based zoom, driven by two buttons
 * the host supplies. The host must pass the buttons through setControlButton before the camera
 * opens, because openCamera is where they are shown and wired to this fragment. closeCamera
 * detaches the flashlight listener. Both the torch and the zoom change mPreviewRequestBuilder and
 * resubmit it as the repeating request of mCaptureSession.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.view.View;

import org.calbetec.bubblelevelpro.IClickListener;
import org.calbetec.bubblelevelpro.R;

/**
 * Basic fragments for the Camera.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraLollipop extends Camera2BasicFragment implements IClickListener, ZoomChangeListener, ICameraFragment {
  private CameraFlashlightButton flashlight;
  private ZoomButton zoomButton;
  /**
   * Camera id compared with mCameraId; the torch toggles only when the open camera has this id.
   */
  public static final String CAMERA_BACK = "0";
  /**
   * Crop region most recently sent with the preview request.
   */
  private Rect zoom;
  /**
   * Flag indicating if the flash is on or off.
   */
  private boolean mFlashIsOn = false;

  public CameraLollipop() {
    super();
  }

  public static CameraLollipop newInstance() {
    CameraLollipop fragment = new CameraLollipop();
    fragment.setRetainInstance(true);
    return fragment;
  }

  private void closeFlashlight() {
    if (flashlight != null) flashlight.setListener(null);
  }

  private void closeZoom() {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.flashlight:
        try {
          // mFlashIsOn and the button change only after setRepeatingRequest succeeds; on
          // CameraAccessException both keep their previous state.
          if (mFlashSupported && mCameraId.equals(CAMERA_BACK)) {
            if (!mFlashIsOn) {
              mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
              mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            } else {
              mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
              mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            }
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
            mFlashIsOn = !mFlashIsOn;
            if (flashlight != null) flashlight.switchOn(mFlashIsOn);
          }
        } catch (CameraAccessException e) {
          e.printStackTrace();
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume resets the torch flag and the button to off.
    mFlashIsOn = false;
    if (flashlight != null) flashlight.switchOn(false);
  }

  private void openFlashlight() {
    if (flashlight != null && mCameraId != null) {
      if (mFlashSupported) {
        flashlight.setVisibility(View.VISIBLE);
        flashlight.setListener(this);
      } else {
        flashlight.setVisibility(View.INVISIBLE);
      }
    }
  }

  private void openZoom() {
    // Zoom is offered only above 1x; the button works in the range 0..maximumZoomLevel-1 and
    // zoomChange adds the 1 back.
    if (zoomButton != null && maximumZoomLevel > 1) {
      zoomButton.setZoomListener(this, maximumZoomLevel - 1, 0);
      zoomButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setControlButton(ZoomButton zoomButton, CameraFlashlightButton flashlight) {
    this.zoomButton = zoomButton;
    this.flashlight = flashlight;
  }

  @Override
  public void zoomChange(float value) {
    if (mCharacteristics == null) return;
    try {
      Rect rect = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      if (rect == null) return;
      // The value is clamped to 1..maximumZoomLevel and inverted to give the fraction of the
      // sensor kept. Example: value 1 on a 4000x3000 array gives 0.5, cropW 1000 and cropH 750, so
      // the rect is 1000,750 to 3000,2250, the centred half-size region.
      float zoom = value + 1;
      if (zoom < 1) zoom = 1;
      if (zoom > maximumZoomLevel) zoom = maximumZoomLevel;
      zoom = 1 / zoom;
      int cropW = (rect.width() - Math.round(rect.width() * zoom)) / 2;
      int cropH = (rect.height() - Math.round(rect.height() * zoom)) / 2;
      this.zoom = new Rect(cropW, cropH, rect.width() - cropW,
        rect.height() - cropH);
      mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
        this.zoom);
      mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
        mCaptureCallback, mBackgroundHandler);
      zoomButton.setZoom(value);
    } catch (Exception e) {
    }
  }

  @Override
  protected void openCamera(int width, int height) {
    super.openCamera(width, height);
    openFlashlight();
    openZoom();
  }

  @Override
  protected void closeCamera() {
    super.closeCamera();
    closeFlashlight();
    closeZoom();
  }
}
