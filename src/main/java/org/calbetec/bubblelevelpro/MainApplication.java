/*
 * Forces the app's locale to the language kept in Settings, both at startup and on each
 * configuration change. It does this by setting the JVM default locale and pushing a Configuration
 * holding only that locale into the base context's resources.
 */
package org.calbetec.bubblelevelpro;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class MainApplication extends Application {

    private String languageCode;
    private Locale locale;

    /**
     * Applies the stored language again on every configuration change, so that a pick made in
     * ActivityLanguage holds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike onCreate, there is no "default" check here; the stored code goes straight to
        // Utils.toLocale.
        languageCode = Settings.getInstance(getApplicationContext()).getLanguage();
        locale = Utils.toLocale(languageCode);
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        languageCode = Settings.getInstance(getApplicationContext()).getLanguage();
        // The stored value "default" means follow the system, so the device's current language
        // code is used instead.
        if(languageCode.equals("default"))  {
            languageCode = getResources().getConfiguration().locale.getLanguage();
        }

        locale = Utils.toLocale(languageCode);
        Locale.setDefault(locale);

        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, null);

    }

}
