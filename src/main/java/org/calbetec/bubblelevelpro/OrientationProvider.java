/*
 * Reads the accelerometer and turns each sample into pitch, roll and an in-screen rotation angle
 * in degrees. It then decides which device edge faces down, or whether the device lies flat,
 * applies per-side calibration offsets and reports the result to an IOrientation callback. A
 * single shared instance is created from an Activity context. start loads the saved offsets from
 * Settings, registers for sensor events and keeps the callback, and stop unregisters. Calibration
 * requests only set flags; the next onSensorChanged measures the offset, stores it in fields and
 * in Settings, and notifies the callback, so a request takes effect only once sensor events
 * arrive.
 */
package org.calbetec.bubblelevelpro;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

final public class OrientationProvider implements SensorEventListener {

    /** Singleton implementation */
    private static OrientationProvider instance;
    private Context appContext; // application context
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private IOrientation listener;
    /**
     * Display rotation captured once in the constructor; it selects the axis remapping used in
     * onSensorChanged.
     */
    private int rotation;
    private boolean active = false;
    /**
     * Null until isSensorAvailable first checks the sensor lists, then cached.
     */
    private Boolean sensorAvailable;
    /**
     * Pitch and roll in degrees from the latest sample; on ordinary samples they have the plane
     * offsets subtracted before being reported.
     */
    private float pitch;
    private float roll;
    /**
     * Previous-sample values are kept to measure how much each reading moved.
     */
    private float angle, lastPitch, lastRoll, lastAngle;
    private Settings settings;
    private float tiltRatio;
    private boolean balanceRequestedFlag;

    /**
     * offsetX and offsetY hold the pitch and roll zero point, and the four side offsets hold the
     * angle deviation measured when balancing on that side; all start at zero and are reloaded
     * from Settings in start.
     */
    private float offsetX = 0, offsetY = 0, bottomOffset = 0, topOffset = 0, leftOffset = 0, rightOffset = 0;
    /**
     * Set by the request methods and cleared by the next sensor event that handles them; if both
     * are set, balance is handled first and plane waits for the following sample.
     */
    private boolean balanceRequested = false, planeRequested = false;
    private EOrientation balanceSide = EOrientation.TOP;
    /**
     * Smallest non-zero change seen across pitch, roll and angle; starts at 360 and only shrinks.
     */
    private float minDelta = 360;
    /**
     * Counts samples in which anything changed, capped at 20.
     */
    private float settleCount = 0;

    /**
     * Constant magnetic vector passed to getRotationMatrix; the matrix row used below is the
     * normalized gravity direction whatever this vector holds.
     */
    private final float[] geomagnetic = { 1f, 1f, 1f };
    /**
     * Sized 16 so the SensorManager calls use the 4x4 layout, in which indices 8 and 9 are the
     * gravity row's x and y components.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] inclination = new float[16];
    private final float[] remappedMatrix = new float[16];
    private final float[] angles = new float[3];
    private EOrientation orientation;
    EOrientationMode orientationMode = EOrientationMode.AUTO;

    /**
     * Singleton implementation for OrientationProvider
     */
    public static OrientationProvider getInstance(final Context context) {
        // The first call fixes the instance; its context must be an Activity because the
        // constructor casts it, and contexts passed on later calls are ignored.
        if(instance == null)
            instance = new OrientationProvider(context);
        return instance;
    }

    private OrientationProvider(final Context context) {
        super();
        // Only the application context is kept, so the singleton does not hold on to the Activity.
        appContext = context.getApplicationContext();
        rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
    }

    private List<Integer> getSensorTypes() {
        return Arrays.asList(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Orientation mode getter
     * @return the current orientation mode
     */
    public EOrientationMode getOrientationMode() {
        return orientationMode;
    }

    /**
     * Tells if listening to orientation sensors
     * @return true if the IOrientation is listening to the orientation sensors
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Tells if the required sensors are available on the current device
     * @return true if every required sensor is available; false otherwise
     */
    public boolean isSensorAvailable() {
        // The lookup runs once and later calls return the cached answer; each listed sensor type
        // needs at least one sensor for a true result.
        if(sensorAvailable == null && appContext != null) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            boolean available = true;
            for(int sensorToCheck : getSensorTypes())
                available = sensorManager.getSensorList(sensorToCheck).size() > 0 && available;
            sensorAvailable = available;
        }
        return sensorAvailable;
    }

    /**
     * Reset level calibration
     */
    public final void resetCalibration() {
        // Clears the in-memory offsets and writes zeros to Settings so a later start reloads zero
        // calibration; settings is assigned in start, so start must have run first.
        offsetX = 0; offsetY = 0; bottomOffset = 0; topOffset = 0; leftOffset = 0; rightOffset = 0;
        // save values as user preferences
        settings.setLevelCalibrationPitch(0);
        settings.setLevelCalibrationRoll(offsetY);
        settings.setLevelCalibration(EOrientation.BOTTOM, bottomOffset);
        settings.setLevelCalibration(EOrientation.TOP, topOffset);
        settings.setLevelCalibration(EOrientation.LEFT, leftOffset);
        settings.setLevelCalibration(EOrientation.RIGHT, rightOffset);
        if(listener != null) listener.onCalibrationReset(true);
    }

    /**
     * Request balance calibration
     * @param side on which balance is to be calibrated
     */
    public final void requestBalanceCalibration(EOrientation side) {
        // Only stores the request; the next onSensorChanged reads the angle for this side and
        // clears the flag.
        balanceRequested = true;
        balanceSide = side;
    }

    /**
     * Request plane calibration
     */
    public final void requestPlaneCalibration() {
        // Same deferral: the next sample's pitch and roll become the new zero point.
        planeRequested = true;
    }

    /**
     * Mutator to notify changes on orientation mode
     */
    public void setOrientationMode(EOrientationMode mode) {
        orientationMode = mode;
        if(listener != null) listener.onOrientationModeChanged(mode);
    }

    public void start(IOrientation orientationCallback) {

        // get saved level calibrations
        settings = Settings.getInstance(appContext);
        // Offsets are loaded before registering so the very first sensor event already uses them.
        offsetX = settings.getLevelCalibrationPitch();
        offsetY = settings.getLevelCalibrationRoll();
        bottomOffset = settings.getLevelCalibration(EOrientation.BOTTOM);
        topOffset = settings.getLevelCalibration(EOrientation.TOP);
        leftOffset = settings.getLevelCalibration(EOrientation.LEFT);
        rightOffset = settings.getLevelCalibration(EOrientation.RIGHT);

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // active starts true and is ANDed with each registration result, so one failed
        // registerListener leaves it false and the callback unset.
        active = true;
        for(int sensorType : getSensorTypes()) {
            List<Sensor> sensors = sensorManager.getSensorList(sensorType);

            if(sensors.size() > 0)
            {
                accelerometer = sensors.get(0);
                active = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL) && active;
            }
        }
        if(active)
            listener = orientationCallback;
    }

    public void stop() {
        // Exceptions from unregistering are swallowed, and the stored callback is kept.
        active = false;
        try {
            if(sensorManager != null)
                sensorManager.unregisterListener(this);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // save last values to compute minDelta
        lastPitch = pitch;
        lastRoll = roll;
        lastAngle = angle;

        SensorManager.getRotationMatrix(rotationMatrix, inclination, event.values, geomagnetic);
        // Remaps device axes to the display rotation so pitch and roll follow the screen; at
        // ROTATION_90, for example, screen x is the device y axis.
        switch (rotation) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
                break;
            default:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
                break;
        }

        SensorManager.getOrientation(remappedMatrix, angles);

        // compute level bubble position ratio
        tiltRatio = (float) Math.sqrt(remappedMatrix[8] * remappedMatrix[8] + remappedMatrix[9] * remappedMatrix[9]);
        // When the device lies flat both components are zero, and the guard returns 0 instead of a
        // NaN from 0/0.
        tiltRatio = tiltRatio == 0 ? 0 : remappedMatrix[8] / tiltRatio;

        pitch = (float) Math.toDegrees(angles[1]);
        roll = -(float) Math.toDegrees(angles[2]);
        angle = (float) Math.toDegrees(Math.asin(tiltRatio));

        // compute settling duration
        if ((lastRoll != roll || lastPitch != pitch || lastAngle != angle)) {
            if (lastPitch != pitch)
                minDelta = Math.min(minDelta, Math.abs(pitch - lastPitch));
            if (lastRoll != roll)
                minDelta = Math.min(minDelta, Math.abs(roll - lastRoll));
            if (lastAngle != angle)
                minDelta = Math.min(minDelta, Math.abs(angle - lastAngle));
            if (settleCount < 20)
                settleCount++;
        }

        // asin yields only -90..90; for positive pitch the angle is mirrored to cover the rest of
        // the circle, so 30 becomes 150 and -30 becomes -150.
        if(pitch > 0) {
            angle = angle > 0 ? 180 - angle : -180 - angle;
        }

        // Orientation is recomputed on each sample unless balanceRequestedFlag is set and an
        // orientation already exists.
        if(!balanceRequestedFlag || orientation == null) {
            // PLANE mode always reports LANDING; outside VERTICAL mode, pitch within ±35 with roll
            // within ±35 or beyond ±145 also counts as lying flat. Otherwise the angle picks the
            // side: -45..45 TOP, above 45 up to 135 RIGHT, above -135 up to -45 LEFT, the rest
            // BOTTOM; 100 gives RIGHT.
            orientation = orientationMode == EOrientationMode.PLANE ? EOrientation.LANDING :
                    orientationMode != EOrientationMode.VERTICAL && pitch < 35 && pitch > -35 &&
                            (roll > 145 || roll < -145 || (roll < 35 && roll > -35)) ? EOrientation.LANDING :
                            angle >= -45 && angle <= 45 ? EOrientation.TOP :
                                    angle > -135 && angle <= -45 ? EOrientation.LEFT :
                                            angle > 45 && angle <= 135 ? EOrientation.RIGHT :
                                                    EOrientation.BOTTOM;
        }

        // balance calibration
        if(balanceRequested) {
            // Each offset is the deviation from the side's nominal angle: TOP keeps the raw angle,
            // LEFT adds 90 (-88 becomes 2), RIGHT subtracts 90 (91 becomes 1), and BOTTOM mirrors
            // back and negates (178 becomes 2, then -2).
            balanceRequested = false;
            switch (balanceSide) {
                case TOP:
                    topOffset = angle;
                    break;
                case BOTTOM:
                    // compute new angle on bottom
                    angle = angle > 0 ? 180 - angle : -180 - angle;
                    bottomOffset = angle = angle * -1;
                    break;
                case LEFT:
                    leftOffset = angle += 90;
                    break;
                case RIGHT:
                    rightOffset = angle -= 90;
                    break;
                default:
                    break;
            }
            // The offset also replaces angle, so this sample reports the offset rather than a
            // corrected reading.
            settings.setLevelCalibration(balanceSide, angle);
            if(listener != null)
                listener.onBalanceCalibrationChange(balanceSide);
        }

        // plane calibration
        else if(planeRequested) {
            planeRequested = false;
            // The current pitch and roll become the zero point; this sample itself reports them
            // unadjusted.
            offsetY = roll;
            offsetX = pitch;
            // save values as user preferences
            settings.setLevelCalibrationPitch(offsetX);
            settings.setLevelCalibrationRoll(offsetY);
            if(listener != null) listener.onPlaneCalibrationChange();
        }

        else {

            // adding offset
            pitch -= offsetX; roll -= offsetY;


            // Correction Algorithm according to measured top/bottom calibration
            angle =
                    angle >= topOffset && angle < rightOffset + 90 ?
                            angle + ((topOffset - rightOffset) * (angle - topOffset) / ( 90 - (topOffset - rightOffset)) - topOffset) :
                            angle >= rightOffset + 90 ?
                                    angle + ((rightOffset - bottomOffset) * (angle - 90 - rightOffset) / ( 90 - (rightOffset - bottomOffset)) - rightOffset) :
                                    angle < topOffset && angle >= leftOffset -90 ?
                                            angle + ((topOffset - leftOffset) * (angle - topOffset) / ( -90 - (topOffset - leftOffset)) - topOffset) :
                                            angle < leftOffset - 90 ?
                                                    angle + ((leftOffset - bottomOffset) * (angle + 90 - leftOffset) / ( -90 - (leftOffset - bottomOffset)) - leftOffset)
                                                    : angle;

            // The correction above stretches each quarter linearly so calibration points land on
            // nominal angles: topOffset maps to 0, rightOffset+90 to 90, leftOffset-90 to -90, and
            // bottomOffset+180 and bottomOffset-180 to 180 and -180. With topOffset 2 and
            // rightOffset 1, 46 becomes (46-2)*90/89 = 44.49; all-zero offsets leave angle
            // unchanged. Results past ±180 wrap by 360, so 181 becomes -179.
            if(angle > 180)
                angle = -180 + (angle - 180);
            else if(angle < -180)
                angle = 180 + (angle + 180);

        }
        // notify listener
        listener.onOrientationChanged(orientation, pitch, roll, angle);
    }
}
