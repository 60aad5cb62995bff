/*
 * Starts the ruler activity under different stored settings and checks what it shows: its
 * orientation, its unit label, which rulers and grid are on, and where the tick labels fall. It
 * then drags the measure view and checks the size texts. A last test checks that the floating
 * button menu closes again. Settings are changed before the activity is rebuilt, so each new
 * instance starts with those values.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.EMode;
import org.calbetec.bubblelevelpro.Ruler.RulerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulerTest {
    private Settings settings;

    @Before
    public void setUp() {
        // The same Settings object is written by the tests and read by the activity they start
        // next.
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Runs after every test, because the tests leave changed ruler settings behind.
        Host.reset();
    }

    private static ActivityRuler start() {
        return Robolectric.buildActivity(ActivityRuler.class).setup().get();
    }

    private static String text(ActivityRuler activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rulerFollowsItsSettings() {
        ActivityRuler activity = start();
        // With stored defaults, the ruler asks for landscape and labels its sizes in cm.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("cm", text(activity, R.id.hMeasure));

        settings.setRulerShowLeft(true);
        settings.setRulerShowBottom(false);
        settings.setRulerGrid(true);
        settings.setMeasure(EMeasure.INCH);
        settings.setRotateOrigin(EPosition.LEFT);
        // The activity is built again so that it picks up the settings written just above.
        activity = start();
        RulerView ruler = activity.findViewById(R.id.ruler);
        for (String side : new String[]{"showTop", "showLeft", "showGrid"}) {
            assertTrue(side, ReflectionHelpers.<Boolean>getField(ruler, side));
        }
        // Right and bottom rulers must be off: bottom was switched off above, and right was never
        // switched on.
        assertTrue(!ReflectionHelpers.<Boolean>getField(ruler, "showRight") && !ReflectionHelpers.<Boolean>getField(ruler, "showBottom"));
        // An inch is 160 px on this display: a label every inch, a tick every eighth.
        assertArrayEquals(new String[]{"0", "1", "2"}, ReflectionHelpers.getField(ruler, "topLabels"));
        // With labels every inch, the second label "1" sits 160 px from the origin.
        assertEquals(160f, ReflectionHelpers.<float[]>getField(ruler, "topLabelX")[1], 0.01f);
        // The first minor tick is at 20 px, one eighth of the 160 px inch.
        assertEquals(20f, ReflectionHelpers.<float[]>getField(ruler, "topMinorTicks")[0], 0.01f);
        assertEquals("in", text(activity, R.id.hMeasure));
        // The LEFT rotate origin set above turns the requested orientation into reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void draggingAnEdgeShowsTheMeasuredSides() {
        ActivityRuler activity = start();
        View measure = activity.findViewById(R.id.measure);
        // One point: the right edge starts on the left one; 20 mm at 160 dpi is 126 px.
        Host.drag(measure, 0, 200, 126, 200);
        // 126 px at 160 dpi is about 20.0 mm, shown as "2.00" in the default cm unit.
        assertEquals("2.00", text(activity, R.id.hText));
        // One-point mode measures only one side, so the vertical size box stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.v_size).getVisibility());

        settings.setRulerMode(EMode.THREEPOINT);
        settings.setMeasure(EMeasure.INCH);
        activity = start();
        measure = activity.findViewById(R.id.measure);
        // Three points: the far corner starts at the middle of the screen and moves both ways.
        Host.drag(measure, 160, 235, 160 + 40, 235 + 80);
        assertEquals("1.25", text(activity, R.id.hText));
        // The corner ends at (200, 315). 200 / 160 = 1.25 in and 315 / 160 ≈ 1.97 in, so both
        // sides are measured from the screen origin.
        assertEquals("1.97", text(activity, R.id.vText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_size).getVisibility());
    }

    @Test
    public void quickSecondTapClosesTheButtonFan() {
        ActivityRuler activity = start();
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        // The second click comes at once, before any menu animation has finished.
        fab.performClick();
        // After 600 ms of idle time the menu must be back at translation 0, the closed position.
        Host.idle(600);
        assertEquals(0, activity.findViewById(R.id.fab_menu).getTranslationY(), 0.01f);
    }
}
