/*
 * Keeps app preferences in a private SharedPreferences file named tools_settings, behind a single
 * shared instance. Each setter writes one key through apply, and each getter reads the same key
 * with a fixed default for when it was never written. Enums are stored as ints through their
 * getValue and fromValue pairs, except EPosition, which is stored as its angle. The colour getters
 * have no setters here and fall back to colour resources.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.EMode;

public class Settings {

    private Context context;
    private SharedPreferences prefs;

    /**
     * Created on the first getInstance call and reused afterwards; a context passed on later calls
     * is ignored.
     */
    private static Settings instance;

    private Settings(Context context) {
        // Keeping the application context means the instance does not hold on to whichever
        // Activity first asked for it.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("tools_settings", Context.MODE_PRIVATE);
    }

    /**
     * Each save opens its own editor; apply updates the in-memory values at once and writes to
     * disk in the background, so a getter called right after sees the new value.
     */
    private void saveBoolean(String key, boolean param) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, param);
        editor.apply();
    }

    private void saveFloat(String key, float param) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, param);
        editor.apply();
    }

    private void saveInt(String key, int param) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, param);
        editor.apply();
    }

    private void saveString(String key, String param) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, param);
        editor.apply();
    }

    /**
     * def is a colour resource id; it is resolved on every call, even when a stored int exists,
     * and is returned only if nothing was stored under the key.
     */
    private int getColor(String key, int def) {
        return prefs.getInt(key, ContextCompat.getColor(context, def));
    }

    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    public void setActivityMode(EActivityMode val) {
        saveInt("activity_mode", val.getValue());
    }

    public void setEco(boolean val) {
        saveBoolean("common_eco", val);
    }

    public void setMeasure(EMeasure val) {
        saveInt("common_measure", val.getValue());
    }

    public void setLanguage(String val) {
        saveString("lang", val);
    }

    public void setLevelAccurateTenth(boolean val) {
        saveBoolean("level_accurate_tenth", val);
    }

    /**
     * Each orientation has its own key, so calibrating one side leaves the other three unchanged.
     */
    public void setLevelCalibration(EOrientation orientation, float val) {
        switch (orientation) {
            case TOP:
                saveFloat("level_calibration_top", val);
                break;
            case RIGHT:
                saveFloat("level_calibration_right", val);
                break;
            case BOTTOM:
                saveFloat("level_calibration_bottom", val);
                break;
            case LEFT:
                saveFloat("level_calibration_left", val);
                break;
        }
    }

    public void setLevelCalibrationPitch(float val) {
        saveFloat("level_calibration_pitch", val);
    }

    public void setLevelCalibrationRoll(float val) {
        saveFloat("level_calibration_roll", val);
    }

    public void setLevelShowRuler(boolean val) {
        saveBoolean("level_show_ruler", val);
    }

    public void setLevelSound(boolean val) {
        saveBoolean("level_sound", val);
    }

    public void setLevelOrientationMode(EOrientationMode val) {
        saveInt("level_orientation_mode", val.getValue());
    }

    public void setRulerCalibration(float val) {
        saveFloat("ruler_calibration", val);
    }

    public void setRulerMode(EMode val) {
        saveInt("ruler_mode", val.getValue());
    }

    /**
     * The angle is stored rather than a separate value, and getRotateOrigin maps it back with
     * fromAngle.
     */
    public void setRotateOrigin(EPosition val) {
        saveInt("rotate_origin", val.getAngle());
    }

    public void setRulerShowBottom(boolean val) {
        saveBoolean("ruler_show_bottom", val);
    }

    public void setRulerGrid(boolean val) {
        saveBoolean("ruler_grid", val);
    }

    public void setRulerShowLeft(boolean val) {
        saveBoolean("ruler_show_left", val);
    }

    public void setRulerShowRight(boolean val) {
        saveBoolean("ruler_show_right", val);
    }

    public void setRulerShowTop(boolean val) {
        saveBoolean("ruler_show_top", val);
    }

    public EActivityMode getActivityMode() {
        // Defaults to BUBBLE_LEVEL when no mode was saved.
        return EActivityMode.fromValue(prefs.getInt("activity_mode", EActivityMode.BUBBLE_LEVEL.getValue()));
    }

    public boolean isEco() {
        // Eco mode is on until set otherwise.
        return prefs.getBoolean("common_eco", true);
    }

    public EMeasure getMeasure() {
        return EMeasure.fromValue(prefs.getInt("common_measure", EMeasure.CM.getValue()));
    }

    public String getLanguage() {
        // Returns the string default when no language was saved.
        return prefs.getString("lang", "default");
    }

    public boolean isLevelAccurateTenth() {
        return prefs.getBoolean("level_accurate_tenth", true);
    }

    /**
     * Returns 0 for an orientation with no saved value, and for any orientation outside the four
     * handled cases.
     */
    public float getLevelCalibration(EOrientation orientation) {
        switch (orientation) {
            case TOP:
                return prefs.getFloat("level_calibration_top", 0);
            case RIGHT:
                return prefs.getFloat("level_calibration_right", 0);
            case BOTTOM:
                return prefs.getFloat("level_calibration_bottom", 0);
            case LEFT:
                return prefs.getFloat("level_calibration_left", 0);
            default:
                return 0;
        }
    }

    public float getLevelCalibrationPitch() {
        return prefs.getFloat("level_calibration_pitch", 0);
    }

    public float getLevelCalibrationRoll() {
        return prefs.getFloat("level_calibration_roll", 0);
    }

    /**
     * Each landing and vertical colour returns its colour resource until an int is stored under
     * its key.
     */
    public int getLandingColor() {
        return getColor("level_color_landing", R.color.colorLanding);
    }

    public int getLandingCenterColor() {
        return getColor("level_color_landing_center", R.color.colorLandingCenter);
    }

    public int getLandingCircleColor() {
        return getColor("level_color_landing_circle", R.color.colorLandingCircle);
    }

    public int getLandingCircleCenterColor() {
        return getColor("level_color_landing_circle_center", R.color.colorLandingCircleCenter);
    }

    public int getVerticalColor() {
        return getColor("level_color_vertical", R.color.colorVertical);
    }

    public int getVerticalAngleColor() {
        return getColor("level_color_vertical_angle", R.color.colorVerticalAngle);
    }

    public int getVerticalCenterColor() {
        return getColor("level_color_vertical_center", R.color.colorVerticalCenter);
    }

    public boolean isLevelShowRuler() {
        return prefs.getBoolean("level_show_ruler", false);
    }

    public boolean isLevelSound() {
        return prefs.getBoolean("level_sound", false);
    }

    public EOrientationMode getLevelOrientationMode() {
        return EOrientationMode.fromValue(prefs.getInt("level_orientation_mode", EOrientationMode.AUTO.getValue()));
    }

    public float getRulerCalibration() {
        // 1.0 when no ruler calibration was saved.
        return prefs.getFloat("ruler_calibration", 1.0f);
    }

    public EMode getRulerMode() {
        // ONEPOINT when no ruler mode was saved.
        return EMode.fromValue(prefs.getInt("ruler_mode", EMode.ONEPOINT.getValue()));
    }

    public EPosition getRotateOrigin() {
        // Defaults to RIGHT, stored and read back as its angle.
        return EPosition.fromAngle(prefs.getInt("rotate_origin", EPosition.RIGHT.getAngle()));
    }

    /**
     * Top and bottom scales show by default; left, right and the grid do not.
     */
    public boolean isRulerShowBottom() {
        return prefs.getBoolean("ruler_show_bottom", true);
    }

    public boolean isRulerGrid() {
        return prefs.getBoolean("ruler_grid", false);
    }

    public boolean isRulerShowLeft() {
        return prefs.getBoolean("ruler_show_left", false);
    }

    public boolean isRulerShowRight() {
        return prefs.getBoolean("ruler_show_right", false);
    }

    public boolean isRulerShowTop() {
        return prefs.getBoolean("ruler_show_top", true);
    }
}
