/*
 * Checks how the stored language becomes the JVM default locale and the application's resource
 * configuration: at start, after a pick in the language screen, across a configuration change, and
 * when the system language is chosen. It also checks how language codes map to the language enum.
 * Every case changes the JVM default locale, which outlives a single case, so tearDown puts it
 * back to US English and clears the Settings singleton.
 */
package org.calbetec.bubblelevelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @After
    public void tearDown() {
        Host.reset();
        // Locale.setDefault is JVM-wide, so without this reset the next case would start in the
        // language left behind here.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void storedLanguageIsAppliedAtStart() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Confirms the case starts from English, so the German seen later comes from the stored
        // choice.
        assertEquals("en", Locale.getDefault().getLanguage());
        Settings.getInstance(app).setLanguage("de");
        // onCreate is called again by hand, so the stored German must be applied at application
        // start.
        app.onCreate();
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void pickerChecksTheStoredLanguageAndAPickSavesAndCloses() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setLanguage("fr");
        ActivityLanguage activity = Robolectric.buildActivity(ActivityLanguage.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton_fr)).isChecked());

        // Picking Simplified Chinese must store "zh_CN", apply it, confirm with a toast, and close
        // the picker.
        activity.findViewById(R.id.radioButton_zh_cn).performClick();
        assertEquals("zh_CN", settings.getLanguage());
        // The region after the underscore becomes the country.
        assertEquals("zh", Locale.getDefault().getLanguage());
        assertEquals("CN", Locale.getDefault().getCountry());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickHoldsThroughAConfigurationChange() {
        ActivityLanguage activity = Robolectric.buildActivity(ActivityLanguage.class).setup().get();
        activity.findViewById(R.id.radioButton_de).performClick();
        // A turn to landscape: the system resets the resources and hands the application the new
        // configuration.
        RuntimeEnvironment.setQualifiers("+land");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The configuration handed in is the freshly reset one, so the application must apply
        // German to it again.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void pickingSystemLanguageAppliesTheSystemsLanguage() {
        // French is stored first, so the German expected later can only come from the device's
        // de-rDE qualifiers.
        Settings.getInstance(RuntimeEnvironment.getApplication()).setLanguage("fr");
        ActivityLanguage activity = Robolectric.buildActivity(ActivityLanguage.class).setup().get();
        activity.findViewById(R.id.radioButton_default).performClick();
        // The system choice is stored as "default", not as the device language.
        assertEquals("default", Settings.getInstance(activity).getLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void unknownLanguageCodeFallsBackToTheSystemLanguage() {
        // Both an unknown code and null must fall back to DEFAULT.
        assertEquals(ELanguage.DEFAULT, ELanguage.fromCode("xx"));
        assertEquals(ELanguage.DEFAULT, ELanguage.fromCode(null));
        // The upper-case form must match as well as the stored "zh_CN".
        assertEquals(ELanguage.ZH_CN, ELanguage.fromCode("ZH_CN"));
    }
}
