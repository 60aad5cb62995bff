/*
 * Lets a host hand the zoom and flashlight buttons to a camera fragment.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

public interface ICameraFragment {
  void setControlButton(ZoomButton zoomButton, CameraFlashlightButton flashlightButton);
}
