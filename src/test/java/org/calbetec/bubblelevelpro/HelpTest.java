/*
 * Starts each help-style screen, checks its text, and checks that it closes through the home menu
 * item or the back button. The start helper fails at once if the help text does not begin with the
 * expected prefix. tearDown clears the process-wide singletons after each case.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    private static Activity start(Class<? extends Activity> screen, String text) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Only the opening words are compared, so the rest of the help text can change freely.
        assertTrue(((TextView) activity.findViewById(R.id.help_text)).getText().toString().startsWith(text));
        return activity;
    }

    @Test
    public void textScreensShowTheirTextAndClose() {
        Activity help = start(ActivityLevelHelp.class, "Hold an edge of the phone");
        // The home menu item must finish the screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());

        Activity calibrationHelp = start(ActivityCalibrationLevelHelp.class, "Put the phone on a level surface");
        // The calibration help closes through the back button instead.
        calibrationHelp.onBackPressed();
        assertTrue(calibrationHelp.isFinishing());

        Activity about = start(ActivityAbout.class, "Level and ruler");
        // The about screen's whole text is compared, not only its opening.
        assertEquals("Level and ruler, version 1.0", ((TextView) about.findViewById(R.id.help_text)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
