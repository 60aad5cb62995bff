/*
 * Lets the user choose the app language from a radio group. onCreate reads the stored code and
 * checks the matching button before it registers the listener. After that, a user choice maps the
 * button id to an ELanguage code and saves it. Saving also sets the matching Locale as the default
 * and on the application resources, shows a toast and closes the screen. The up arrow closes the
 * screen too, and finish adds a closing transition.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ActivityLanguage extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private Settings settings;

    /**
     * Replaced in onCreate by the stored value. onCheckedChanged keeps it unchanged when the
     * checked id matches none of its cases.
     */
    private String languageCode = "default";
    private RadioGroup languageGroup;

    /**
     * Stores the code first, then turns it into a Locale with Utils.toLocale. That Locale becomes
     * the JVM default and is applied to the resources of the application's base context through a
     * new Configuration that carries only the locale.
     */
    private void saveLanguage(String languageCode) {

        settings.setLanguage(languageCode);

        Locale myLocale = Utils.toLocale(languageCode);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;

        Context applicationContext = getApplication().getBaseContext();
        applicationContext.getResources().updateConfiguration(config, null);
    }

    /**
     * Clears the group, then checks the button that matches the code. Codes that fromCode maps to
     * none of the listed cases fall back to the default button; EN maps to radioButton_us.
     */
    private void checkLanguageButton(String languageCode) {

        // Every path through the switch below assigns id, so findViewById always gets a listed
        // button.
        languageGroup.clearCheck();
        int id;

        switch (ELanguage.fromCode(languageCode)) {
            case DEFAULT:
                id = (R.id.radioButton_default);
                break;

            case DE:
                id = (R.id.radioButton_de);
                break;

            case EN:
                id = (R.id.radioButton_us);
                break;

            case ES:
                id = (R.id.radioButton_es);
                break;

            case FA:
                id = (R.id.radioButton_fa);
                break;

            case FR:
                id = (R.id.radioButton_fr);
                break;

            case IT:
                id = (R.id.radioButton_it);
                break;

            case JA:
                id = (R.id.radioButton_ja);
                break;

            case KO:
                id = (R.id.radioButton_ko);
                break;

            case NL:
                id = (R.id.radioButton_nl);
                break;

            case PL:
                id = (R.id.radioButton_pl);
                break;

            case PT:
                id = (R.id.radioButton_pt);
                break;

            case RU:
                id = (R.id.radioButton_ru);
                break;

            case SV:
                id = (R.id.radioButton_sv);
                break;

            case ZH:
                id = (R.id.radioButton_zh);
                break;

            case AR:
                id = (R.id.radioButton_ar);
                break;

            case ZH_CN:
                id = (R.id.radioButton_zh_cn);
                break;

            default:
                id = (R.id.radioButton_default);
                break;
        }

        RadioButton radioButton = findViewById(id);
        radioButton.setChecked(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so every exit from this screen, including the up arrow, uses
        // these animations.
        overridePendingTransition(R.anim.show, R.anim.right_in);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // A checkedId not handled here, such as -1, keeps the previous languageCode, which is then
        // saved again.
        switch (checkedId) {

            case R.id.radioButton_default:
                languageCode = ELanguage.DEFAULT.getCode();
                break;

            case R.id.radioButton_us:
                languageCode = ELanguage.EN.getCode();
                break;

            case R.id.radioButton_ru:
                languageCode = ELanguage.RU.getCode();
                break;

            case R.id.radioButton_it:
                languageCode = ELanguage.IT.getCode();
                break;

            case R.id.radioButton_es:
                languageCode = ELanguage.ES.getCode();
                break;

            case R.id.radioButton_de:
                languageCode = ELanguage.DE.getCode();
                break;

            case R.id.radioButton_fr:
                languageCode = ELanguage.FR.getCode();
                break;

            case R.id.radioButton_ar:
                languageCode = ELanguage.AR.getCode();
                break;

            case R.id.radioButton_fa:
                languageCode = ELanguage.FA.getCode();
                break;

            case R.id.radioButton_ja:
                languageCode = ELanguage.JA.getCode();
                break;

            case R.id.radioButton_ko:
                languageCode = ELanguage.KO.getCode();
                break;

            case R.id.radioButton_pl:
                languageCode = ELanguage.PL.getCode();
                break;

            case R.id.radioButton_nl:
                languageCode = ELanguage.NL.getCode();
                break;

            case R.id.radioButton_pt:
                languageCode = ELanguage.PT.getCode();
                break;

            case R.id.radioButton_sv:
                languageCode = ELanguage.SV.getCode();
                break;

            case R.id.radioButton_zh:
                languageCode = ELanguage.ZH.getCode();
                break;

            case R.id.radioButton_zh_cn:
                languageCode = ELanguage.ZH_CN.getCode();
                break;
        }

        // Saves the code, shows the confirmation, then closes, so one tap both applies the choice
        // and leaves the screen.
        saveLanguage(languageCode);

        Toast.makeText(this, getString(R.string.save), Toast.LENGTH_SHORT).show();

        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_language);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        languageGroup = findViewById(R.id.group_language);

        settings = Settings.getInstance(this);
        languageCode = settings.getLanguage();
        checkLanguageButton(languageCode);
        // The listener is added only after the initial check. Otherwise clearCheck and setChecked
        // would call onCheckedChanged, which would save the language and finish the screen as soon
        // as it opens.
        languageGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow, enabled in onCreate, closes the screen through finish and its
        // transition.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
