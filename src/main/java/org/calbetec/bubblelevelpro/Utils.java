package org.calbetec.bubblelevelpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Size conversions, screen changes and the language's locale shared by the activities and views.
 */
public class Utils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static void openActivity(Activity activity, Class<?> target, int enterAnim, int exitAnim) {
        activity.startActivity(new Intent(activity, target));
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Opens the target and finishes the current screen, so Back doesn't return to it.
     */
    public static void switchActivity(Activity activity, Class<?> target, int enterAnim, int exitAnim) {
        openActivity(activity, target, enterAnim, exitAnim);
        activity.finish();
    }

    /**
     * The locale of a stored language code: "default" gives the system's language, and a code
     * with a region ("zh_CN") gives that language and country.
     */
    public static Locale toLocale(String languageCode) {
        if (languageCode.equals(ELanguage.DEFAULT.getCode())) {
            return new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());
        }
        String[] parts = languageCode.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
