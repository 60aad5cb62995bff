/*
 * Drives the settings screen through clicks on its views and menu and checks the results. Clicks
 * must write the stored Settings, recolour the selected icons, and swap the switch images and unit
 * text. Link rows must start the right activities, and the rate and privacy rows must fall back to
 * a toast when nothing can open their link. The share menu item must carry the store link, and Up
 * must finish the screen. All assertions read back either Settings, the views, or the intents
 * Robolectric has recorded.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.EMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    private ActivitySettings activity;

    @Before
    public void setUp() {
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        // A fresh settings activity is built before each test, after Settings has been fetched.
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, because the clicks below change stored settings.
        Host.reset();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean highlighted(int id) {
        int active = ContextCompat.getColor(activity, R.color.ruler_icon_active);
        // Selection is judged only by the background colour matching ruler_icon_active. The cast
        // fails if a background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == active;
    }

    private String nextScreen() {
        // Robolectric removes each started intent as it is read, so each call returns the activity
        // started after the one before.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void iconsAndSwitchesWriteSettingsAndRepaint() {
        click(R.id.origin_180);
        assertEquals(EPosition.BOTTOM, settings.getRotateOrigin());
        assertTrue(highlighted(R.id.origin_180));
        // Choosing the 180° origin stores BOTTOM and must clear the highlight on the 90° icon.
        assertTrue(!highlighted(R.id.origin_90));

        click(R.id.ruler_left);
        click(R.id.ruler_top);
        // Each click toggles one side: left ends up on and top ends up off.
        assertTrue(settings.isRulerShowLeft() && !settings.isRulerShowTop());
        assertTrue(highlighted(R.id.ruler_left) && !highlighted(R.id.ruler_top));

        click(R.id.three_points);
        assertEquals(EMode.THREEPOINT, settings.getRulerMode());
        // Picking three points must also drop the highlight from the one-point icon.
        assertTrue(highlighted(R.id.three_points) && !highlighted(R.id.one_point));

        click(R.id.switch_grid);
        click(R.id.switch_accuracy);
        click(R.id.switch_sound);
        click(R.id.switch_level_show_ruler);
        click(R.id.switch_economic);
        // Each switch is clicked once, and the asserted values are the state after that single
        // toggle.
        assertTrue(settings.isRulerGrid() && !settings.isLevelAccurateTenth() && settings.isLevelSound());
        assertTrue(settings.isLevelShowRuler() && !settings.isEco());
        // The shadow records which drawable resource each image came from, which shows the
        // accuracy and sound icons were swapped.
        assertEquals(R.drawable.ic_settings_level_accuracy_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_accuracy)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_settings_level_sound_on, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_audio)).getDrawable()).getCreatedFromResId());

        click(R.id.switch_measurement);
        assertEquals(EMeasure.INCH, settings.getMeasure());
        // Switching the unit changes the stored measure to INCH and the label on screen.
        assertEquals("Inch", ((android.widget.TextView) activity.findViewById(R.id.text_measure)).getText().toString());
    }

    @Test
    public void linksOpenTheirScreens() {
        click(R.id.calibration_level);
        assertEquals(ActivityCalibrationLevel.class.getName(), nextScreen());
        click(R.id.calibration_ruler);
        assertEquals(ActivityCalibrationRuler.class.getName(), nextScreen());
        click(R.id.level_help);
        assertEquals(ActivityLevelHelp.class.getName(), nextScreen());
        click(R.id.language);
        assertEquals(ActivityLanguage.class.getName(), nextScreen());
        click(R.id.about);
        assertEquals(ActivityAbout.class.getName(), nextScreen());
    }

    @Test
    public void rateAndPrivacyOpenTheBrowserOrToast() {
        click(R.id.rate);
        // By default Robolectric records the intent even if nothing could handle it, so this only
        // checks which market link the rate row asks for.
        assertEquals("market://details?id=org.calbetec.bubblelevelpro", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.private_policy);
        assertEquals("https://developer.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here, starting an activity that nothing resolves throws, which forces the screen
        // onto its fallbacks.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.calbetec.bubblelevelpro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser for the web store link is registered, so the market link fails and rate
        // falls back to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(R.id.rate);
        // The fallback started the web link registered above.
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        // With the browser gone, both links fail, and each failure ends in a toast instead of an
        // exception.
        click(R.id.rate);
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
        click(R.id.private_policy);
        assertEquals("Could not open a webbrowser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItemSharesTheStoreLinkAndUpCloses() throws ClassNotFoundException {
        MenuBuilder menu = new MenuBuilder(activity);
        // Building the menu creates the share action provider and hands it the share intent.
        activity.onCreateOptionsMenu(menu);
        // The provider hands its intent to the share history model of androidx, which is not public.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must be the web store link for this package.
        assertEquals("https://play.google.com/store/apps/details?id=org.calbetec.bubblelevelpro", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up from the action bar finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
