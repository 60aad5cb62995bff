/*
 * Runs the bubble level screen. onCreate connects the level view to its mode button, applies the
 * stored settings and builds a small menu of floating buttons. The main button opens and closes
 * that menu through two ObjectAnimators that drive setMoveFab with a fraction from 0 to 1.
 * setMoveFab slides the three other buttons up by fixed dp offsets and turns the main button.
 * onPause and onResume pass the lifecycle on to the level view. onResume also sets or clears the
 * keep-screen-on flag from the eco setting and closes the menu without animation.
 */
package org.calbetec.bubblelevelpro;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.calbetec.bubblelevelpro.BubbleLevel.InvertModeButton;
import org.calbetec.bubblelevelpro.BubbleLevel.InvertStateButton;
import org.calbetec.bubblelevelpro.CameraLevel.Camera2BasicFragment;

public class ActivityBubbleLevel extends AppCompatActivity implements IClickListener, View.OnClickListener {

    /**
     * True while the menu is open. Only setMoveFab changes it, and only when the fraction is
     * exactly 0 or 1; the main button reads it to choose which animator to start.
     */
    private boolean expanded = false;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    private FloatingActionButton mainFab;
    private FloatingActionButton menuFab;
    private FloatingActionButton cameraFab;
    private FloatingActionButton rulerFab;

    private BubbleLevelView bubbleLevelView;
    private InvertModeButton invertModeButton;

    private Settings settings;

    /**
     * Pixel offsets set in onCreate from 60, 115 and 170 dp, so the buttons sit 55 dp apart; they
     * are negative, which moves the buttons upward.
     */
    private float menuOffset;
    private float cameraOffset;
    private float rulerOffset;

    /**
     * Adds the keep-screen-on flag when eco is set, and copies the stored level orientation mode
     * into the mode button; the null check lets this run even if the button has not been found
     * yet.
     */
    private void applySettings() {

        if (settings.isEco())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (invertModeButton != null) {
            invertModeButton.setMode(settings.getLevelOrientationMode());
        }
    }

    /**
     * Called only from onCreate, behind an API 23 check. When the system says a rationale should
     * be shown, the camera fragment's confirmation dialog appears instead of a direct permission
     * request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        // For API 23 and above, get the permission at runtime.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user.
            new Camera2BasicFragment.ConfirmationDialog().show(getSupportFragmentManager(), "dialog");
        } else {
            // Request code 0.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids that are not listed fall through and are ignored.
        switch (v.getId()) {
            case R.id.change_mode:
                if (bubbleLevelView != null) {
                    bubbleLevelView.cycleOrientationMode();
                }
                break;

            case R.id.fab:
                // Ending a running animator jumps it to its final value, so setMoveFab updates
                // expanded before the flag is read below. For example, a click during showAnimator
                // ends it at 1, expanded becomes true, and hideAnimator starts.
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

            case R.id.fab_camera:
                Utils.switchActivity(this, ActivityCamera.class, R.anim.left_out, R.anim.hide);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bubble_level);

        settings = Settings.getInstance(this);
        settings.setActivityMode(EActivityMode.BUBBLE_LEVEL);

        RelativeLayout panelBubbleLevel = findViewById(R.id.panel_bubblelevel);
        panelBubbleLevel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        bubbleLevelView = findViewById(R.id.id_bubble_level);
        bubbleLevelView.setInvertStateButton((InvertStateButton) findViewById(R.id.show_state));

        invertModeButton = findViewById(R.id.change_mode);
        invertModeButton.setListener(this);

        // Mode changes that start in the level view, such as cycleOrientationMode from the mode
        // button, are sent back to the button so its display follows the view.
        bubbleLevelView.setModeListener(new BubbleLevelView.ListenerOrientation() {
            @Override
            public void onModeChanged(EOrientationMode newMode) {
                invertModeButton.setMode(newMode);
            }
        });

        // Runs after settings and invertModeButton are assigned, because it reads both.
        applySettings();

        // "MoveFab" is resolved by reflection to the public setMoveFab(float), so renaming that
        // method breaks the animation without a compile error. The overshoot interpolators take
        // the fraction briefly past its end value before it settles there.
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

        cameraFab = findViewById(R.id.fab_camera);
        cameraFab.setOnClickListener(this);

        menuOffset = -Utils.dpToPx(this, 60.0f);
        cameraOffset = -Utils.dpToPx(this, 115.0f);
        rulerOffset = -Utils.dpToPx(this, 170.0f);

        // Runtime permission requests exist only from API 23; on older versions the permission is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        bubbleLevelView.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (settings.isEco())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bubbleLevelView.onResume();

        // Closes the menu on every resume without animation, which also resets expanded to false.
        setMoveFab(0.0f);
    }

    // Property setter driven by the "MoveFab" animators.
    public void setMoveFab(float interpolatedTime) {

        // Each offset is scaled by the fraction; if menuOffset is -120 px, a fraction of 0.5
        // places the menu button 60 px up.
        menuFab.setTranslationY(menuOffset * interpolatedTime);
        cameraFab.setTranslationY(cameraOffset * interpolatedTime);
        rulerFab.setTranslationY(rulerOffset * interpolatedTime);

        mainFab.setRotation(45.0f * interpolatedTime);

        // Exact comparisons work because the animators finish on exact end values and onResume
        // passes 0. Intermediate values and overshoot values leave expanded as it was.
        if (interpolatedTime == 0.0f) expanded = false;
        if (interpolatedTime == 1.0f) expanded = true;
    }

}
