package org.calbetec.bubblelevelpro;

/**
 * Text screen on how the level calibration works.
 */
public class ActivityCalibrationLevelHelp extends ActivityLevelHelp {

    @Override
    protected String getText() {
        return getString(R.string.calibration_level_help_text);
    }
}
