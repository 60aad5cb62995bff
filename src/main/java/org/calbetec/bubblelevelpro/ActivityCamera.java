/*
 * Runs the camera level screen. onCreate attaches a camera fragment (CameraLollipop on API 21+,
 * CameraFragment before that), or picks up the existing one after recreation. It gives the
 * fragment the zoom and flashlight buttons and links the angle button to the camera level view.
 * Orientation changes reported by the level view rotate the angle button. The current orientation
 * is saved as an angle and restored in onCreate. The same menu of floating buttons, driven through
 * setMoveFab, leads to settings, the ruler or the bubble level.
 */
package org.calbetec.bubblelevelpro;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.calbetec.bubblelevelpro.CameraLevel.CameraAngleButton;
import org.calbetec.bubblelevelpro.CameraLevel.CameraFlashlightButton;
import org.calbetec.bubblelevelpro.CameraLevel.CameraFragment;
import org.calbetec.bubblelevelpro.CameraLevel.CameraLevel;
import org.calbetec.bubblelevelpro.CameraLevel.CameraLollipop;
import org.calbetec.bubblelevelpro.CameraLevel.ICameraFragment;
import org.calbetec.bubblelevelpro.CameraLevel.ZoomButton;

public class ActivityCamera extends AppCompatActivity implements View.OnClickListener, IClickListener {

    private boolean expanded = false;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    private FloatingActionButton mainFab;
    private FloatingActionButton menuFab;
    private FloatingActionButton levelFab;
    private FloatingActionButton rulerFab;

    private ZoomButton zoomButton;
    private CameraFlashlightButton flashlightButton;

    private CameraLevel cameraLevel;
    private CameraAngleButton angleButton;
    private ObjectAnimator angleAnimator;

    private Settings settings;

    private float menuOffset;
    private float levelOffset;
    private float rulerOffset;

    /**
     * Assigned in both branches of onCreate, before setControlButton is called on it, so it is
     * never used while still null.
     */
    private ICameraFragment cameraFragment = null;

    /**
     * Maps the orientation to a rotation target: BOTTOM 180, LEFT -90, RIGHT 90, any other value
     * 0. A running animation is ended first, then the new one starts from the button's current
     * rotation. For example, a change from LEFT to RIGHT turns the button from -90 through 0 to
     * 90.
     */
    private void rotateAngleButton(EOrientation newOrientation) {

        // Returns early if the angle button has not been assigned yet.
        if (angleButton == null) return;

        if (angleAnimator != null)
            if (angleAnimator.isRunning())
                angleAnimator.end();

        int toAngle = 0;

        switch (newOrientation) {
            case BOTTOM:
                toAngle = 180;
                break;
            case LEFT:
                toAngle = -90;
                break;
            case RIGHT:
                toAngle = 90;
                break;
        }

        // With a single value, ObjectAnimator takes the start from the current "Rotation" property
        // through getRotation.
        angleAnimator = ObjectAnimator.ofFloat(angleButton, "Rotation", toAngle);
        angleAnimator.setDuration(350);
        angleAnimator.start();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.fab:
                // Ends any running animator so setMoveFab sets expanded to the right end value
                // before it is read; a click during an animation then reverses it correctly.
                if (showAnimator.isRunning()) {
                    showAnimator.end();
                }

                if (hideAnimator.isRunning()) {
                    hideAnimator.end();
                }

                if (expanded) {
                    hideAnimator.start();
                } else {
                    showAnimator.start();
                }
                break;

            case R.id.fab_menu:
                Utils.openActivity(this, ActivitySettings.class, R.anim.activity_up_in, R.anim.hide);
                break;

            case R.id.fab_ruler:
                Utils.switchActivity(this, ActivityRuler.class, R.anim.left_out, R.anim.hide);
                break;

            case R.id.fab_level:
                Utils.switchActivity(this, ActivityBubbleLevel.class, R.anim.left_out, R.anim.hide);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        // The fragment is created and attached only on a fresh start; on recreation the retained
        // one is looked up.
        if (savedInstanceState == null) {

            Fragment fragment;

            // Both classes are used through ICameraFragment, so the rest of onCreate does not care
            // which one was created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraLollipop cameraLollipop = CameraLollipop.newInstance();
                cameraFragment = cameraLollipop;
                fragment = cameraLollipop;
            } else {
                // This local variable hides the field, so the field must be written as
                // this.cameraFragment.
                CameraFragment cameraFragment = CameraFragment.newInstance();
                this.cameraFragment = cameraFragment;
                fragment = cameraFragment;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.container, fragment);
            // commit only schedules the transaction, so the buttons below are given to the
            // fragment object before it is attached.
            transaction.commit();
        } else {
            // The retained fragment is still in the container; it gets this screen's buttons.
            cameraFragment = (ICameraFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        settings = Settings.getInstance(this);
        settings.setActivityMode(EActivityMode.CAMERA_LEVEL);

        zoomButton = findViewById(R.id.zoom_button);
        flashlightButton = findViewById(R.id.flashlight);

        // Needs cameraFragment from the branch above, in both the fresh and the recreated case.
        cameraFragment.setControlButton(zoomButton, flashlightButton);

        angleButton = findViewById(R.id.angle_button);
        cameraLevel = findViewById(R.id.camera_level);
        angleButton.setCameraLevel(cameraLevel);

        // Reads back the angle stored under "state_orientation", turns it into an orientation with
        // fromAngle, and rotates the angle button to match. This must come after angleButton is
        // assigned, or rotateAngleButton returns without doing anything.
        if (savedInstanceState != null) {
            if (cameraLevel != null) {
                cameraLevel.setCurrentOrientation(EOrientation.fromAngle(savedInstanceState.getInt("state_orientation")));
                rotateAngleButton(cameraLevel.getCurrentOrientation());
            }
        }

        // Same menu animation as the bubble level screen; "MoveFab" resolves to setMoveFab by
        // reflection.
        showAnimator = ObjectAnimator.ofFloat(this, "MoveFab", 0.0f, 1.0f);
        showAnimator.setDuration(400);
        showAnimator.setInterpolator(new OvershootInterpolator(1.2f));

        hideAnimator = ObjectAnimator.ofFloat(this, "MoveFab", 1.0f, 0.0f);
        hideAnimator.setInterpolator(new OvershootInterpolator(0.9f));
        hideAnimator.setDuration(400);

        mainFab = findViewById(R.id.fab);
        mainFab.setOnClickListener(this);

        menuFab = findViewById(R.id.fab_menu);
        menuFab.setOnClickListener(this);

        rulerFab = findViewById(R.id.fab_ruler);
        rulerFab.setOnClickListener(this);

        levelFab = findViewById(R.id.fab_level);
        levelFab.setOnClickListener(this);

        // The level button takes the middle slot, 115 dp up.
        menuOffset = -Utils.dpToPx(this, 60.0f);
        levelOffset = -Utils.dpToPx(this, 115.0f);
        rulerOffset = -Utils.dpToPx(this, 170.0f);

        // Registered last, so orientation changes from now on rotate the angle button.
        cameraLevel.addListenerOrientation(new CameraLevel.ListenerOrientation() {
            @Override
            public void orientationChanged(EOrientation newOrientation) {
                rotateAngleButton(newOrientation);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the angle animation so the button rests at its target rotation while the screen is
        // paused.
        if (angleAnimator != null && angleAnimator.isRunning()) {
            angleAnimator.end();
        }

        if (cameraLevel != null)
            cameraLevel.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (settings.isEco())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Resets the zoom to 0 on every resume.
        zoomButton.setZoom(0.0f);

        if (cameraLevel != null)
            cameraLevel.onResume();

        setMoveFab(0.0f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (cameraLevel != null) {
            // Stores the orientation as its angle; onCreate reads it back with
            // EOrientation.fromAngle under the same key.
            outState.putInt("state_orientation", cameraLevel.getCurrentOrientation().getAngle());
        }
        super.onSaveInstanceState(outState);
    }

    // Property setter driven by the "MoveFab" animators.
    public void setMoveFab(float interpolatedTime) {

        // Scales each offset by the fraction, so at 1 each button sits at its full offset and the
        // main button is turned 45 degrees.
        menuFab.setTranslationY(menuOffset * interpolatedTime);
        levelFab.setTranslationY(levelOffset * interpolatedTime);
        rulerFab.setTranslationY(rulerOffset * interpolatedTime);

        mainFab.setRotation(45.0f * interpolatedTime);

        if (interpolatedTime == 0.0f) expanded = false;
        if (interpolatedTime == 1.0f) expanded = true;
    }

}
