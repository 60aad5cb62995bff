/*
 * Fills the help layout with the about string, passing in the installed version name.
 */
package org.calbetec.bubblelevelpro;

import android.content.pm.PackageManager;

/**
 * Shows the app's name and version.
 */
public class ActivityAbout extends ActivityLevelHelp {

    @Override
    protected String getText() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info can't be found, "?" takes the place of the version and the
            // screen still opens.
            version = "?";
        }
        return getString(R.string.about_text, version);
    }
}
