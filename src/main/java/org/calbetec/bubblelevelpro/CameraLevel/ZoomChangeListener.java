/*
 * Receives zoom values that ZoomButton produces while its marker is dragged.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

interface ZoomChangeListener {
    void zoomChange(float zoom);
}
