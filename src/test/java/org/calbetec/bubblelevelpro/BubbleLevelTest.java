/*
 * Robolectric tests that drive ActivityBubbleLevel through Host. Each test sets a gravity vector,
 * lets time pass, and reads the view's private fields by reflection to check labels, colours,
 * modes, scale ticks and button actions. setUp adds the accelerometer, grants the camera
 * permission and gets the shared Settings; tearDown resets Host. Settings the view reads again are
 * changed and then applied by calling the view's onPause and onResume.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;

import org.calbetec.bubblelevelpro.BubbleLevel.InvertModeButton;
import org.calbetec.bubblelevelpro.BubbleLevel.InvertStateButton;
import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BubbleLevelTest {
    /**
     * Standard gravity in m/s². It is the size of each simulated reading in these tests.
     */
    private static final float G = 9.81f;
    private Settings settings;

    @Before
    public void setUp() {
        Host.addAccelerometer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * setup() creates, starts and resumes the activity, so the level is running before anything is
     * asserted.
     */
    private ActivityBubbleLevel start() {
        return Robolectric.buildActivity(ActivityBubbleLevel.class).setup().get();
    }

    /** An upright reading turned by the given angle in the screen's plane. */
    private static void upright(double degrees) {
        // Example: 5.5° gives x = 9.81·sin 5.5° ≈ 0.94, y ≈ 9.76 and z = 0, which is the phone
        // upright and turned 5.5° in the screen's plane.
        double r = Math.toRadians(degrees);
        Host.tilt((float) (G * Math.sin(r)), (float) (G * Math.cos(r)), 0);
    }

    /**
     * The return type comes from the assignment at the call site, so a field of another type fails
     * there with a ClassCastException.
     */
    private static <T> T field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    @Test
    public void verticalLevelShowsTheTiltAndLocksWhenAligned() {
        // Sound is turned on so that reaching level plays the snd_level sound checked below.
        settings.setLevelSound(true);
        BubbleLevelView level = start().findViewById(R.id.id_bubble_level);
        // The label eases toward 5.5 from below: tenths show 5.4 or 5.5, whole degrees 5.
        upright(5.5);
        Host.idle(3000);
        String tenths = field(level, "leftLabel");
        assertTrue(tenths, tenths.matches("5\\.[45]°"));
        settings.setLevelAccurateTenth(false);
        // The tenths setting is applied by passing the view through pause and resume.
        level.onPause();
        level.onResume();
        Host.idle(100);
        assertEquals("5°", field(level, "leftLabel"));

        upright(0);
        // The longer wait lets the eased tilt settle at 0, so the level colour and the sound
        // apply.
        Host.idle(5000);
        Paint linePaint = field(level, "linePaint");
        assertEquals(settings.getVerticalCenterColor(), linePaint.getColor());
        // The SoundPool is two reflective steps down, inside the view's soundPlayer.
        SoundPool pool = field(field(level, "soundPlayer"), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_level));
        // A degree off is not level, even while the eased tilt is still within 0.2° of it.
        upright(1);
        Host.idle(60);
        assertNotEquals(settings.getVerticalCenterColor(), linePaint.getColor());
    }

    @Test
    public void flatLevelShowsTheBubbleAndLightsUpWhenCentred() {
        BubbleLevelView level = start().findViewById(R.id.id_bubble_level);
        // Flat and rolled 3.5°: x = 9.81·sin 3.5° ≈ 0.60, y = 0 and z ≈ 9.79, so only the roll
        // moves and the pitch stays at 0.0°.
        double r = Math.toRadians(3.5);
        Host.tilt((float) (G * Math.sin(r)), 0, (float) (G * Math.cos(r)));
        Host.idle(3000);
        // A reading that is mostly along z puts the view into PLANE mode.
        assertEquals(BubbleLevelView.DisplayMode.PLANE, field(level, "displayMode"));
        // Eased toward 3.5 from below.
        String roll = field(level, "rollText");
        assertTrue(roll, roll.matches("3\\.[45]°"));
        assertEquals("0.0°", field(level, "pitchText"));

        Host.tilt(0, 0, G);
        Host.idle(5000);
        // When the phone is dead flat, the background settles on the landing centre colour.
        assertEquals(settings.getLandingCenterColor(), (int) field(level, "backgroundColor"));
    }

    @Test
    public void tapsCycleTheVerticalAndPlaneModes() {
        BubbleLevelView level = start().findViewById(R.id.id_bubble_level);
        InvertStateButton state = level.getRootView().findViewById(R.id.show_state);
        upright(0);
        // Cleared so that wasInvalidated below shows the first tap redrew the state button.
        shadowOf(state).clearWasInvalidated();
        // Upright, three taps step through ANGLE, LOCK and back to NOTHING, with a toast for
        // locking and for unlocking.
        Host.tap(level);
        assertEquals(InvertStateButton.State.ANGLE, field(state, "state"));
        assertTrue(shadowOf(state).wasInvalidated());
        Host.tap(level);
        assertEquals(InvertStateButton.State.LOCK, field(state, "state"));
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());
        Host.tap(level);
        assertEquals(InvertStateButton.State.NOTHING, field(state, "state"));
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());

        // Flat, the ANGLE step is skipped: one tap locks and the next one unlocks.
        Host.tilt(0, 0, G);
        Host.tap(level);
        assertEquals(InvertStateButton.State.LOCK, field(state, "state"));
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());
        Host.tap(level);
        assertEquals(InvertStateButton.State.NOTHING, field(state, "state"));
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeButtonCyclesAndStoresTheOrientationMode() {
        InvertModeButton button = start().findViewById(R.id.change_mode);
        // The stored mode expected after each of three taps, ending at AUTO.
        EOrientationMode[] expected = {EOrientationMode.VERTICAL, EOrientationMode.PLANE, EOrientationMode.AUTO};
        for (EOrientationMode mode : expected) {
            Host.tap(button);
            // Idling lets each tap's change take effect before the stored and shown modes are
            // checked.
            Host.idle(300);
            assertEquals(mode, settings.getLevelOrientationMode());
            assertEquals(mode, field(button, "displayedMode"));
        }
    }

    @Test
    public void scaleFollowsTheUnitAndTheRulerCalibration() {
        settings.setLevelShowRuler(true);
        BubbleLevelView level = start().findViewById(R.id.id_bubble_level);
        // One millimetre in pixels on the test display. With the default unit, ticks[5] is
        // expected to equal it and label 7 to read "7".
        float mm = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_MM, 1, level.getResources().getDisplayMetrics());
        float[] ticks = field(level, "tickLines");
        assertEquals(mm, ticks[5], 0.01f);
        assertEquals("7", ((String[]) field(level, "tickLabels"))[7]);

        settings.setMeasure(EMeasure.INCH);
        settings.setRulerCalibration(2);
        level.onPause();
        level.onResume();
        ticks = field(level, "tickLines");
        // In inches with calibration 2, the expected value is 2 × 160 / 8 = 40 pixels, using
        // Robolectric's default 160 dpi display. Only two labels remain.
        assertEquals(2 * 160 / 8f, ticks[5], 0.01f);
        assertEquals(2, ((String[]) field(level, "tickLabels")).length);
    }

    @Test
    public void buttonFanOpensClosesAndSwitchesScreens() {
        ActivityBubbleLevel activity = start();
        View menu = activity.findViewById(R.id.fab_menu);
        // The first tap raises the menu button by 60 dp, and the second brings it back to 0. The
        // 600 idle lets each animation finish.
        activity.findViewById(R.id.fab).performClick();
        Host.idle(600);
        assertEquals(-Utils.dpToPx(activity, 60), menu.getTranslationY(), 0.01f);
        activity.findViewById(R.id.fab).performClick();
        Host.idle(600);
        assertEquals(0, menu.getTranslationY(), 0.01f);

        // The menu button starts settings and leaves this screen open. The ruler button starts the
        // ruler and finishes this screen.
        menu.performClick();
        assertEquals(ActivitySettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fab_ruler).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRuler.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Building the ruler from the recorded intent is what stores RULER as the activity mode.
        Robolectric.buildActivity(ActivityRuler.class, next).setup();
        assertEquals(EActivityMode.RULER, settings.getActivityMode());
    }

    @Test
    public void keepScreenOnFollowsEcoOnTheMainScreens() {
        // Each main screen is built twice, first with eco off and then on. The keep-screen-on flag
        // must be set only when eco is off.
        for (Class<? extends Activity> screen : Arrays.asList(ActivityBubbleLevel.class, ActivityCamera.class, ActivityRuler.class)) {
            for (boolean eco : new boolean[]{false, true}) {
                settings.setEco(eco);
                Activity activity = Robolectric.buildActivity(screen).setup().get();
                int flags = activity.getWindow().getAttributes().flags;
                assertEquals(!eco, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            }
        }
    }
}
