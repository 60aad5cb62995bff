package org.calbetec.bubblelevelpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Size conversions and screen changes shared by the activities and views.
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
}
