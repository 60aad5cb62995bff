/*
 * Registers a fake accelerometer and back camera with Host, then starts the chosen activity with
 * setup(). It gives any texture view a surface, applies the tilt, and lets time pass so that eased
 * readings and animations move. Texts are gathered from the window, from a dialog that is showing
 * and from the latest toast. The window and any dialog are drawn into a single bitmap.
 */
package org.calbetec.bubblelevelpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the activity named by -Dactivity (ActivityLauncher by
 * default), with an accelerometer reading from -Daccel=x,y,z. Prints the texts on screen and writes
 * target/start-ACTIVITY.png. An example run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "ActivityLauncher");
        // The default 0,0,9.81 is the phone lying flat, face up. The property must hold three
        // comma-separated numbers, or the parsing below fails.
        String[] accel = System.getProperty("accel", "0,0,9.81").split(",");
        Host.addAccelerometer();
        Host.addBackCamera(true);
        // As a tester on a device would, the camera permission is given, except on the launcher.
        if (!name.equals("ActivityLauncher")) {
            // On the launcher the permission is left out, so its permission dialog, if one
            // appears, is captured too.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }

        // The name is looked up in the app package, so -Dactivity=ActivityRuler starts
        // org.calbetec.bubblelevelpro.ActivityRuler. setup() takes it through create, start,
        // resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName("org.calbetec.bubblelevelpro." + name).asSubclass(Activity.class)).setup().get();
        View root = activity.getWindow().getDecorView();
        // Only the first TextureView found depth-first gets a surface. Screens without one skip
        // this step.
        TextureView preview = find(root, TextureView.class);
        if (preview != null) {
            Host.surfaceReady(preview);
        }
        // The reading is applied after setup, while the screen is already running.
        Host.tilt(Float.parseFloat(accel[0]), Float.parseFloat(accel[1]), Float.parseFloat(accel[2]));
        // Advances the host by 1500 before the screen is read.
        Host.idle(1500);

        System.out.println("== " + name + " ==");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }

        // The bitmap matches the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen. A 1080×1920 root with a 900×600 dialog shifts it
            // by (90, 660).
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        String png = "target/start-" + name + ".png";
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- picture: " + png);
    }

    /**
     * Depth-first search that returns the view itself, its first matching descendant, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped, along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
