/*
 * Checks the rules for choosing and holding a level edge. isAligned must accept an error of up to
 * 0.2°, LevelView.checkOrientation must switch edges only inside its range, and
 * OrientationProvider must pick the edge, honour the orientation mode, and store and apply
 * calibrations. The provider case feeds simulated accelerometer readings to a LevelView subclass
 * and reads the fields the provider fills. Settings and the provider are process-wide singletons,
 * so tearDown clears both.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationRulesTest {
    /**
     * Gravity in m/s², used to scale every simulated reading.
     */
    private static final float G = 9.81f;

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void alignmentToleratesTwoTenthsOfADegree() {
        // For LANDING only the first two arguments count: 0.2 off is still aligned, and the third,
        // 50, is ignored.
        assertTrue(EOrientation.LANDING.isAligned(0.2f, -0.2f, 50));
        // A first argument of −179.9 is within 0.2 of ±180, which also counts as aligned.
        assertTrue(EOrientation.LANDING.isAligned(-179.9f, 0, 0));
        assertFalse(EOrientation.LANDING.isAligned(0, 0.3f, 0));
        assertFalse(EOrientation.LANDING.isAligned(90, 0, 0));
        // For TOP only the third argument counts, so the 30s in the first two are ignored.
        assertTrue(EOrientation.TOP.isAligned(30, 30, -0.2f));
        assertFalse(EOrientation.TOP.isAligned(0, 0, 0.3f));
        // RIGHT aims at −90 and LEFT at +90, each with 0.2 of slack, so 89.7 falls outside.
        assertTrue(EOrientation.RIGHT.isAligned(0, 0, -90.2f));
        assertTrue(EOrientation.LEFT.isAligned(0, 0, 89.8f));
        assertFalse(EOrientation.LEFT.isAligned(0, 0, 89.7f));
        // BOTTOM aims at ±180: −179.8 is 0.2 away and accepted, while 179.7 is 0.3 away and
        // rejected.
        assertTrue(EOrientation.BOTTOM.isAligned(0, 0, -179.8f));
        assertFalse(EOrientation.BOTTOM.isAligned(0, 0, 179.7f));
    }

    @Test
    public void levelMovesToANeighbouringSideOnlyInsideItsRange() {
        // A new LevelView starts on the TOP edge.
        LevelView level = new LevelView(RuntimeEnvironment.getApplication());
        // 90 is not yet inside the range for leaving TOP, so the call returns false and the edge
        // stays.
        assertFalse(level.checkOrientation(90));
        assertEquals(EOrientation.TOP, level.getCurrentOrientation());
        assertTrue(level.checkOrientation(100));
        assertEquals(EOrientation.RIGHT, level.getCurrentOrientation());
        // Right after the switch to RIGHT the corrected balance is still the raw 100.
        assertEquals(100, level.correctBalance, 0);
        assertTrue(level.checkOrientation(-100));
        assertEquals(EOrientation.BOTTOM, level.getCurrentOrientation());
        assertFalse(level.checkOrientation(170));
        // 170 keeps the BOTTOM edge and corrects the balance to 170 − 180 = −10.
        assertEquals(-10, level.correctBalance, 0);
        assertTrue(level.checkOrientation(-45));
        assertEquals(EOrientation.LEFT, level.getCurrentOrientation());
        assertTrue(level.checkOrientation(45));
        assertEquals(EOrientation.TOP, level.getCurrentOrientation());
    }

    /** Records the provider's last reading. */
    private static class Reading extends LevelView {
        /**
         * Set to the success flag of the last onCalibrationReset call.
         */
        boolean reset;

        Reading(Activity activity) {
            super(activity);
        }

        @Override
        public void onCalibrationReset(boolean success) {
            reset = success;
        }
    }

    private static void upright(double degrees) {
        double r = Math.toRadians(degrees);
        Host.tilt((float) (G * Math.sin(r)), (float) (G * Math.cos(r)), 0);
    }

    @Test
    public void providerFindsTheSideAndCorrectsByTheCalibration() {
        Host.addAccelerometer();
        // A started activity supplies the context for the singletons and the view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings settings = Settings.getInstance(activity);
        OrientationProvider provider = OrientationProvider.getInstance(activity);
        Reading reading = new Reading(activity);
        // From here every accelerometer reading is turned into an edge and angles on the Reading
        // view.
        provider.start(reading);

        // Mostly flat with 30% of g along y: in AUTO mode this must count as lying flat.
        Host.tilt(0, G * 0.3f, G);
        assertEquals(EOrientation.LANDING, reading.orientation);
        // VERTICAL mode forces an edge for the same flat reading.
        provider.setOrientationMode(EOrientationMode.VERTICAL);
        Host.tilt(0, G * 0.3f, G);
        assertEquals(EOrientation.TOP, reading.orientation);
        upright(-100);
        assertEquals(EOrientation.LEFT, reading.orientation);
        // PLANE mode forces LANDING even for an upright reading.
        provider.setOrientationMode(EOrientationMode.PLANE);
        upright(-100);
        assertEquals(EOrientation.LANDING, reading.orientation);
        provider.setOrientationMode(EOrientationMode.AUTO);

        // A calibration request is answered by the next reading: upright(1) must store 1° for TOP.
        provider.requestBalanceCalibration(EOrientation.TOP);
        upright(1);
        assertEquals(1, settings.getLevelCalibration(EOrientation.TOP), 0.01f);
        upright(1);
        // With 1° stored, the same 1° reading must show a balance of 0.
        assertEquals(0, reading.balance, 0.01f);
        upright(90);
        assertEquals(90, reading.balance, 0.01f);

        provider.requestBalanceCalibration(EOrientation.BOTTOM);
        upright(178);
        // 178° against BOTTOM's 180° stores 178 − 180 = −2.
        assertEquals(-2, settings.getLevelCalibration(EOrientation.BOTTOM), 0.01f);
        provider.requestBalanceCalibration(EOrientation.LEFT);
        upright(-89);
        // −89° against LEFT's −90° stores −89 − (−90) = 1.
        assertEquals(1, settings.getLevelCalibration(EOrientation.LEFT), 0.01f);

        double r = Math.toRadians(2);
        provider.requestPlaneCalibration();
        // A 2° tilt while lying flat must store a roll of 2° in size, its sign left open.
        Host.tilt((float) (G * Math.sin(r)), 0, (float) (G * Math.cos(r)));
        assertEquals(2, Math.abs(settings.getLevelCalibrationRoll()), 0.01f);
        Host.tilt((float) (G * Math.sin(r)), 0, (float) (G * Math.cos(r)));
        // The next identical reading, corrected by that calibration, must show no roll and no
        // pitch.
        assertEquals(0, reading.roll, 0.01f);
        assertEquals(0, reading.pitch, 0.01f);

        // Reset must report success to the view and zero the stored edge and plane calibrations.
        provider.resetCalibration();
        assertTrue(reading.reset);
        assertEquals(0, settings.getLevelCalibration(EOrientation.TOP), 0);
        assertEquals(0, settings.getLevelCalibrationRoll(), 0);
    }
}
