/*
 * Runs the calibration screen: a calibration view with an overlay menu on top. The menu button
 * shows the overlay, with a circular reveal on Lollipop and later, and tapping the overlay hides
 * it again. The menu entries call stopProvider on the calibration view, open the help screen or
 * close the activity. onPause and onResume pass the lifecycle on to the calibration view, and
 * onResume starts with the menu hidden.
 */
package org.calbetec.bubblelevelpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityCalibrationLevel extends AppCompatActivity implements View.OnClickListener {

    CalibrationLevel calibrationLevel;

    LinearLayout menuLayout;

    /**
     * Shrinks a circle from the view's width down to zero around its center. The reveal layout and
     * the menu are hidden only when the animation ends, so they stay visible while it plays.
     * Before Lollipop, only the menu is hidden, and at once.
     */
    private void hideReveal() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final View view = findViewById(R.id.cl_releval_layout);
            int radius = view.getWidth();

            Animator anim = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, radius, 0);
            anim.setDuration(250);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.INVISIBLE);
                    menuLayout.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();

        } else
            menuLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Grows a circle from zero to the larger of width and height, so a 1080x1920 view is fully
     * covered at a radius of 1920. The view is made visible before the animation starts. The menu
     * is shown on every API level.
     */
    private void showReveal() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            View view = findViewById(R.id.cl_releval_layout);
            int radius = Math.max(view.getWidth(), view.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight() / 2, 0, radius);
            anim.setDuration(250);
            anim.setInterpolator(new AccelerateInterpolator());

            view.setVisibility(View.VISIBLE);
            anim.start();
        }

        menuLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the exit from this screen uses these transition animations,
        // whether it comes from the exit entry or any other call to finish.
        overridePendingTransition(R.anim.show, R.anim.activity_down_out);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cl_menu:
                showReveal();
                break;

            // The menu entries have their own listeners, so only taps elsewhere on the overlay
            // arrive here and close it.
            case R.id.cl_menu_layout:
                hideReveal();
                break;

            case R.id.cl_layout_default:
                // The view lookup in onCreate may return null, hence the check.
                if (calibrationLevel != null)
                    calibrationLevel.stopProvider();
                break;

            case R.id.cl_layout_help:
                Utils.openActivity(this, ActivityCalibrationLevelHelp.class, R.anim.activity_up_in, R.anim.hide);
                break;

            case R.id.cl_layout_exit:
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_level);

        calibrationLevel = findViewById(R.id.calibration_level_view);

        findViewById(R.id.cl_menu).setOnClickListener(this);

        menuLayout = findViewById(R.id.cl_menu_layout);
        menuLayout.setOnClickListener(this);

        findViewById(R.id.cl_layout_default).setOnClickListener(this);
        findViewById(R.id.cl_layout_help).setOnClickListener(this);
        findViewById(R.id.cl_layout_exit).setOnClickListener(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        calibrationLevel.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        calibrationLevel.onResume();

        // Hides the menu on every resume without animation, so returning from the help screen
        // shows the calibration view with the menu closed.
        menuLayout.setVisibility(View.INVISIBLE);
    }
}
