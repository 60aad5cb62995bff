/*
 * Drives the level and ruler calibration screens under Robolectric and checks what each touch
 * stores in Settings and what the views then show. Every reading comes from the host's simulated
 * accelerometer as a gravity vector in m/s². The Settings singleton taken in setUp is the instance
 * the screens write to, until tearDown clears it for the next case. The level case calibrates an
 * edge, then the plane, then resets both; the ruler case drags a factor, checks it after pause and
 * in the ruler, then resets it.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.calbetec.bubblelevelpro.Ruler.RulerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Gravity in m/s², used to scale every simulated reading.
     */
    private static final float G = 9.81f;
    private Settings settings;

    @Before
    public void setUp() {
        // Registered before any screen is built, so that getDefaultSensor in Host.tilt finds an
        // accelerometer to send through.
        Host.addAccelerometer();
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Holds the phone upright, turned by the given angle: gravity splits into x = g·sin and y =
     * g·cos with z = 0, so upright(2) sends about (0.342, 9.804, 0).
     */
    private static void upright(double degrees) {
        double r = Math.toRadians(degrees);
        Host.tilt((float) (G * Math.sin(r)), (float) (G * Math.cos(r)), 0);
    }

    /**
     * Reads, by reflection, the calibratedAngle field of the indicator object stored in the named
     * field of the level view.
     */
    private static float shownAngle(CalibrationLevel level, String indicator) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(level, indicator), "calibratedAngle");
    }

    @Test
    public void pressOnTheCentreCalibratesTheEdgeOrThePlane() {
        ActivityCalibrationLevel activity = Robolectric.buildActivity(ActivityCalibrationLevel.class).setup().get();
        CalibrationLevel level = activity.findViewById(R.id.calibration_level_view);
        upright(2);
        Host.tap(level);
        assertEquals("Calibration saved", ShadowToast.getTextOfLatestToast());
        // Another reading at the same tilt follows the tap before both the stored edge calibration
        // and the top indicator's angle are compared with 2°.
        upright(2);
        assertEquals(2f, settings.getLevelCalibration(EOrientation.TOP), 0.01f);
        assertEquals(2f, shownAngle(level, "topIndicator"), 0.01f);

        // A 1° tilt while lying flat: x = g·sin 1° ≈ 0.171, y = 0, z = g·cos 1° ≈ 9.809; only the
        // size of the stored roll is checked, so its sign is left open.
        double r = Math.toRadians(1);
        Host.tilt((float) (G * Math.sin(r)), 0, (float) (G * Math.cos(r)));
        Host.tap(level);
        Host.tilt((float) (G * Math.sin(r)), 0, (float) (G * Math.cos(r)));
        assertEquals(1f, Math.abs(settings.getLevelCalibrationRoll()), 0.01f);
        // The plane indicator must carry the very roll that was stored, to within 0.001.
        assertEquals(settings.getLevelCalibrationRoll(), (float) ReflectionHelpers.getField(ReflectionHelpers.getField(level, "planeIndicator"), "roll"), 0.001f);

        // The default entry must clear the edge calibration, the plane calibration and the top
        // indicator, so all three are compared with 0 exactly.
        activity.findViewById(R.id.cl_layout_default).performClick();
        assertEquals(0f, settings.getLevelCalibration(EOrientation.TOP), 0f);
        assertEquals(0f, settings.getLevelCalibrationRoll(), 0f);
        assertEquals(0f, shownAngle(level, "topIndicator"), 0f);
    }

    @Test
    public void menuOpensClosesAndLeadsToHelpAndExit() {
        ActivityCalibrationLevel activity = Robolectric.buildActivity(ActivityCalibrationLevel.class).setup().get();
        View menu = activity.findViewById(R.id.cl_menu_layout);
        activity.findViewById(R.id.cl_menu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A click on the open menu hides it; Host.idle(400) advances the main looper and the wall
        // clock in 20 ms steps so the hiding can finish before visibility is read.
        menu.performClick();
        Host.idle(400);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        activity.findViewById(R.id.cl_layout_help).performClick();
        // Help is checked through the class name in the next intent the activity started.
        assertEquals(ActivityCalibrationLevelHelp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.cl_layout_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rulerCalibrationIsDraggedKeptUsedAndReset() {
        ActivityController<ActivityCalibrationRuler> controller = Robolectric.buildActivity(ActivityCalibrationRuler.class).setup();
        RulerCalibration calibration = controller.get().findViewById(R.id.calibration_ruler_view);
        // 100 px down at 0.0007 a pixel.
        Host.drag(calibration, 100, 200, 100, 300);
        // 1 + 100 × 0.0007 = 1.07, shown with two decimals.
        assertEquals("1.07", ReflectionHelpers.getField(calibration, "valueText"));
        // The factor is read from Settings only after the screen has paused.
        controller.pause();
        assertEquals(1.07f, settings.getRulerCalibration(), 0.001f);

        // A separate ruler screen, started after the pause, reads the stored factor.
        RulerView ruler = Robolectric.buildActivity(ActivityRuler.class).setup().get().findViewById(R.id.ruler);
        // Pixels per millimetre at Robolectric's default 160 dpi: 160 / 25.4 ≈ 6.299.
        float mm = 160 / 25.4f;
        // The second top label is expected 10 mm along, scaled by the factor: 10 × 6.299 × 1.07 ≈
        // 67.40 px.
        assertEquals(10 * mm * 1.07f, ReflectionHelpers.<float[]>getField(ruler, "topLabelX")[1], 0.01f);

        // Resumed so that the reset click lands on a running screen again.
        controller.resume();
        controller.get().findViewById(R.id.calibration_reset).performClick();
        assertEquals("1.00", ReflectionHelpers.getField(calibration, "valueText"));
        // Reset must store exactly 1 straight away, with no further pause.
        assertEquals(1f, settings.getRulerCalibration(), 0f);
    }
}
