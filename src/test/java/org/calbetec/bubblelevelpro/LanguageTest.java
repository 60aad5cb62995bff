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
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @After
    public void tearDown() {
        Host.reset();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void storedLanguageIsAppliedAtStart() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals("en", Locale.getDefault().getLanguage());
        Settings.getInstance(app).setLanguage("de");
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

        activity.findViewById(R.id.radioButton_zh_cn).performClick();
        assertEquals("zh_CN", settings.getLanguage());
        assertEquals("zh_cn", Locale.getDefault().getLanguage());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownLanguageCodeFallsBackToTheSystemLanguage() {
        assertEquals(ELanguage.DEFAULT, ELanguage.fromCode("xx"));
        assertEquals(ELanguage.DEFAULT, ELanguage.fromCode(null));
        assertEquals(ELanguage.ZH_CN, ELanguage.fromCode("ZH_CN"));
    }
}
