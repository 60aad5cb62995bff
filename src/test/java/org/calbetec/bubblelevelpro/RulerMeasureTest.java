/*
 * Builds the ruler activity in a chosen measuring mode, feeds its measure view synthetic touch
 * events, and reads the dragged corner points back from private fields. RulerMeasureTest checks
 * how many fingers each mode follows and which point a finger moves. It also checks that
 * fractional moves add up and that points are held inside the 320x470 display. Each test writes
 * the mode to Settings before the activity is built, so the view starts in that mode.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.calbetec.bubblelevelpro.Ruler.EMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The measure rectangle on the 320x470 display; edges are dragged by up to two fingers. */
@RunWith(RobolectricTestRunner.class)
public class RulerMeasureTest {

    @After
    public void tearDown() {
        // Runs after every test, because each test writes ruler settings before starting its
        // activity.
        Host.reset();
    }

    private static RulerMeasure measure(EMode mode) {
        // The mode must be stored before the activity is built, since the view is looked up right
        // after setup and the tests expect it in that mode.
        Settings.getInstance(RuntimeEnvironment.getApplication()).setRulerMode(mode);
        return Robolectric.buildActivity(ActivityRuler.class).setup().get().findViewById(R.id.measure);
    }

    /** A touch event with one pointer per x, y pair; the pointer ids are their indexes. */
    private static void touch(RulerMeasure view, int action, float... xy) {
        // Coordinates come in x, y pairs, so an odd trailing value is dropped by the integer
        // division.
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are both 0, and x and y precision are 1. All pointers go into one
        // event, so a MOVE carries every finger's position at once.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static Point corner(RulerMeasure view, String name) {
        // The field is read by name through reflection, so renaming pointA to pointD in
        // RulerMeasure breaks these tests without a compile error.
        return ReflectionHelpers.getField(view, name);
    }

    @Test
    public void twoPointsMoveTheNearerEdge() {
        RulerMeasure view = measure(EMode.TWOPOINT);
        assertEquals(new Point(64, 0), corner(view, "pointA"));
        // The drag moves 20 px right and 60 px down. pointA goes from x 64 to 84 and its y stays
        // 0, so in this mode only the horizontal part of the drag moves the edge.
        Host.drag(view, 100, 200, 120, 260);
        assertEquals(new Point(84, 0), corner(view, "pointA"));
        assertEquals(new Point(224, 0), corner(view, "pointB"));
    }

    @Test
    public void aSlowDragKeepsTheEdgeUnderTheFinger() {
        RulerMeasure view = measure(EMode.ONEPOINT);
        int x = corner(view, "pointB").x;
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // Twenty-five steps of 0.4 px add up to 10 px. The expected x + 10 holds only if fractions
        // carry over between events instead of each sub-pixel step rounding away.
        for (int i = 1; i <= 25; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 100 + 0.4f * i, 200);
        }
        assertEquals(x + 10, corner(view, "pointB").x);
        // Stepping back through the same positions down to i = 0 returns the finger to x 100, so
        // the edge must return exactly to its start.
        for (int i = 24; i >= 0; i--) {
            touch(view, MotionEvent.ACTION_MOVE, 100 + 0.4f * i, 200);
        }
        assertEquals(x, corner(view, "pointB").x);
    }

    @Test
    public void fourPointsGiveEachFingerItsOwnCorner() {
        RulerMeasure view = measure(EMode.FOURPOINT);
        touch(view, MotionEvent.ACTION_DOWN, 230, 340);
        // The pointer index shifted into the action marks index 1, the second pair, as the finger
        // going down. Both fingers start on the same spot.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 230, 340, 230, 340);
        // The fingers then part by 20 px and 40 px in opposite directions, so the asserted corners
        // show which finger drove which point.
        touch(view, MotionEvent.ACTION_MOVE, 210, 300, 250, 380);
        touch(view, MotionEvent.ACTION_UP, 210, 300);
        assertEquals(new Point(220, 312), corner(view, "pointD"));
        assertEquals(new Point(100, 157), corner(view, "pointA"));
    }

    @Test
    public void threePointsFollowOnlyTheFirstFingerAndEdgesStayOnScreen() {
        RulerMeasure view = measure(EMode.THREEPOINT);
        touch(view, MotionEvent.ACTION_DOWN, 160, 235);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 235, 10, 10);
        // The first finger is dragged far past the 320x470 display and the second toward the
        // origin. The expected pointD of (320, 470) shows that positions are clamped to the screen
        // size.
        touch(view, MotionEvent.ACTION_MOVE, 1000, 1000, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 1000, 1000);
        assertEquals(new Point(320, 470), corner(view, "pointD"));
        // pointA ends at the origin, where the second finger's path also ends.
        assertEquals(new Point(0, 0), corner(view, "pointA"));
    }
}
