/*
 * Callbacks a sensor source uses to report pose and angle readings, calibration changes and
 * results, and orientation-mode switches.
 */
package org.calbetec.bubblelevelpro;

public interface IOrientation {
    void onOrientationChanged(EOrientation orientation, float pitch, float roll, float balance);
    void onBalanceCalibrationChange(EOrientation position);
    void onPlaneCalibrationChange();
    void onCalibrationReset(boolean success);
    void onOrientationModeChanged(EOrientationMode mode);
}
