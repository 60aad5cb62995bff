/*
 * Gates entry to the app behind a license check. onCreate builds a LicenseChecker and starts
 * checkAccess. The nested callback then either opens the level, camera or ruler screen stored in
 * Settings, or posts a dialog through the Handler. The dialog's id picks between a new check and
 * the app's store page, and Exit finishes the activity. onDestroy calls m() on the checker, so it
 * relies on onCreate having assigned it.
 */
package org.calbetec.bubblelevelpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.k;

public class ActivityLauncher extends Activity {
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    // Replace with a random salt.
    private static final byte[] salt = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private Handler handler;

    /**
     * Each method returns early once the activity is finishing, so a closing screen never starts a
     * launch or a dialog. The three differ only in what they start: b launches the selected
     * screen, a picks the dialog variant from reason, and c always asks for the retry variant.
     */
    private class LicenseCallback implements LicenseCheckerCallback {
        @Override
        public void b(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access. On license passed
            startSelectedActivity();
        }

        @Override
        public void a(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should deny the user access. On the license failed; 291 means retry
            showLicenseDialog(reason == 291);
        }

        @Override
        public void c(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // There was a problem getting the license
            showLicenseDialog(true);
        }
    }

    /**
     * Posting through the Handler made in onCreate runs the progress and dialog calls on the
     * thread that created the activity, whichever thread delivers the result. Dialog id 1 means
     * the retry variant and 0 the buy variant, matching onCreateDialog.
     */
    private void showLicenseDialog(final boolean retry) {
        handler.post(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                showDialog(retry ? 1 : 0);
            }
        });
    }

    private void startSelectedActivity() {
        Intent launch;
        // If the stored mode matches none of the three cases, the method returns without launching
        // or finishing, which leaves the launcher open.
        switch (Settings.getInstance(this).getActivityMode()) {
            case BUBBLE_LEVEL:
                launch = new Intent(this, ActivityBubbleLevel.class);
                break;
            case CAMERA_LEVEL:
                launch = new Intent(this, ActivityCamera.class);
                break;
            case RULER:
                launch = new Intent(this, ActivityRuler.class);
                break;
            default:
                return;
        }
        launchAndFinish(launch);
    }

    private void launchAndFinish(Intent i) {
        // With CLEAR_TOP, an instance of the target already on the back stack is brought forward
        // and everything above it is removed. Finishing right after keeps the launcher off the
        // back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this comes straight
        // after super.onCreate.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        handler = new Handler();

        // Try to use more data here. ANDROID_ID is a single point of attack.
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        licenseCallback = new LicenseCallback();
        // Construct the LicenseChecker with a policy.
        licenseChecker = new LicenseChecker(this,
                new k(
                        this,
                        new AESObfuscator(
                                salt,
                                getPackageName(),
                                deviceId
                        )
                ),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Initiate verification of the license. The callback above receives the response.
        licenseChecker.checkAccess(licenseCallback);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 1 gives the retry message and button, and its listener reruns the check. Any other id
        // gives the buy variant, which opens the store page for this package name.
        final boolean retry = id == 1;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setPositiveButton(retry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
                    boolean retry = id == 1;

                    public void onClick(DialogInterface dialog, int which) {
                        if (retry) {
                            licenseChecker.checkAccess(licenseCallback);
                        } else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(marketIntent);
                        }
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit closes the launcher without starting any other screen.
                        ActivityLauncher.this.finish();
                    }
                })
                .create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including after launchAndFinish. licenseChecker is assigned
        // in onCreate before any path can reach here.
        licenseChecker.m();
    }
}
