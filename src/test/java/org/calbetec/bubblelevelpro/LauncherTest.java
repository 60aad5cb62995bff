/*
 * Starts the launcher, whose licence check ends in the not-licensed dialog under Robolectric, and
 * drives its buttons. The helpers idle 20 ms before reading the latest alert dialog and after each
 * click, so posted work runs first. One case checks that Buy opens the store page; the other shows
 * the retry dialog, retries into the Buy dialog again, and exits.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void tearDown() {
        Host.reset();
    }

    private static AlertDialog shownDialog() {
        // The dialog is shown through the main looper, so time must pass before the latest one can
        // be read.
        Host.idle(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's result, such as a new dialog or a started activity, is only visible once the
        // looper has run.
        Host.idle(20);
    }

    @Test
    public void refusedLicenceShowsTheBuyDialogAndBuyOpensTheStore() {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        AlertDialog dialog = shownDialog();
        assertEquals("This application is not licensed. Please purchase it from the store.", shadowOf(dialog).getMessage());
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Buy must start a VIEW intent on the store page for the app's package.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=org.calbetec.bubblelevelpro", store.getDataString());
    }

    @Test
    public void retryChecksAgainAndExitFinishes() {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        // The first dialog is dismissed so the next one read is the retry dialog.
        shownDialog().dismiss();
        // Dialog id 1 is the one whose message asks to try the check again.
        launcher.showDialog(1);
        AlertDialog retry = shownDialog();
        assertEquals("The licence could not be checked. Please try again.", shadowOf(retry).getMessage());
        // Retrying must run the check again, which ends in the Buy dialog once more.
        click(retry, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = shownDialog();
        assertEquals("Buy", again.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // The negative button of the Buy dialog must finish the launcher.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }
}
