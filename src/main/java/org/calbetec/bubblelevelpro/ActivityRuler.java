/*
 * Drives the ruler screen. onResume reads the unit, ruler mode, orientation and screen-on choice
 * from Settings, rereads the screen size and asks RulerMeasure to compute its points.
 * onMeasureChanged, the listener call from RulerMeasure, places the horizontal and vertical size
 * labels and fills in their values. A main floating button expands or collapses three more buttons
 * through two ObjectAnimators that drive setMoveFab. Those buttons open settings or switch to the
 * level or camera screen. onCreate stores RULER as the activity mode, which is the value
 * ActivityLauncher reads to pick its start screen.
 */
package org.calbetec.bubblelevelpro;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.EMode;
import org.calbetec.bubblelevelpro.Ruler.RulerView;

public class ActivityRuler extends AppCompatActivity implements MeasureListener, View.OnClickListener {
    private RulerView rulerView;
    private RulerMeasure rulerMeasure;
    private LinearLayout hSizeLayout;
    private LinearLayout vSizeLayout;
    private float screenWidth;
    private float screenHeight;
    private Settings settings;
    private TextView hText, vText;
    private TextView hMeasureText, vMeasureText;
    private EMeasure unit = EMeasure.CM;
    private EMode mode = EMode.ONEPOINT;
    /**
     * These are negative pixel offsets set in onCreate, so at full expansion the three buttons sit
     * 60, 115 and 170 dp above their layout position.
     */
    private float menuOffset;
    private float cameraOffset;
    private float levelOffset;
    /**
     * Only setMoveFab changes this, and only when its value is exactly 0 or 1.
     */
    private boolean menuExpanded = false;
    private FloatingActionButton fab;
    private FloatingActionButton fabMenu;
    private FloatingActionButton fabLevel;
    private FloatingActionButton fabCamera;
    private ObjectAnimator fabShowAnimator;
    private ObjectAnimator fabHideAnimator;


    @Override
    public void onMeasureChanged(float x1, float x2, float y1, float y2, float distance) {
        // The horizontal label goes at the larger x of the two points. Vertically it sits at their
        // midpoint, moved up by half of 45 dp. It is clamped so its right edge stays on screen:
        // with a 1080 px width and a 200 px wide label, startX is capped at 880.
        float fixOffset = Utils.dpToPx(this, 45);
        //move H layout
        float startX = Math.max(x1, x2);
        float startY = (y1 + y2 - fixOffset) / 2;
        float maxX = screenWidth - hSizeLayout.getWidth();
        startX = (startX > maxX) ? maxX : startX;
        hSizeLayout.setY(startY);
        hSizeLayout.setX(startX);

        //move V layout
        startY = Math.max(y1, y2);
        // The vertical label is centred between the two x values and placed at the larger y. It is
        // clamped so its bottom edge stays on screen.
        startX = (x1 + x2 - vSizeLayout.getWidth()) / 2;
        float maxY = screenHeight - vSizeLayout.getHeight();
        startY = (startY > maxY) ? maxY : startY;
        vSizeLayout.setY(startY);
        vSizeLayout.setX(startX);

        // Pixel spans are divided by distance, then by 10 for CM or 8 for INCH. For example, a 320
        // px span with distance 8 gives 40, shown as 4.00 for CM or 5.00 for INCH.
        float distanceX = Math.abs(x1 - x2) / distance;
        float distanceY = Math.abs(y1 - y2) / distance;
        switch (unit) {
            case CM:
                // String.format uses the default locale, so the decimal separator follows the
                // device language.
                hText.setText(String.format("%.2f", distanceX / 10.0f));
                vText.setText(String.format("%.2f", distanceY / 10.0f));
                break;
            case INCH:
                hText.setText(String.format("%.2f", distanceX / 8.0f));
                vText.setText(String.format("%.2f", distanceY / 8.0f));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);

        settings = Settings.getInstance(this);
        settings.setActivityMode(EActivityMode.RULER);

        rulerView = findViewById(R.id.ruler);
        rulerMeasure = findViewById(R.id.measure);
        rulerMeasure.setListener(this);
        hSizeLayout = findViewById(R.id.h_size);
        vSizeLayout = findViewById(R.id.v_size);

        hText = findViewById(R.id.hText);
        vText = findViewById(R.id.vText);

        hMeasureText = findViewById(R.id.hMeasure);
        vMeasureText = findViewById(R.id.vMeasure);

        // The property name MoveFab makes the animator call setMoveFab by reflection, so that
        // public method's name and float parameter must stay as they are. The show animator runs 0
        // to 1 and the hide animator 1 to 0, and each overshoots past its end value before
        // settling.
        fabShowAnimator = ObjectAnimator.ofFloat(this, "MoveFab", 0, 1f);
        fabShowAnimator.setDuration(400);
        fabShowAnimator.setInterpolator(new OvershootInterpolator(1.2f));

        fabHideAnimator = ObjectAnimator.ofFloat(this, "MoveFab", 1, 0f);
        fabHideAnimator.setInterpolator(new OvershootInterpolator(0.9f));
        fabHideAnimator.setDuration(400);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        fabMenu = findViewById(R.id.fab_menu);
        fabMenu.setOnClickListener(this);
        fabLevel = findViewById(R.id.fab_level);
        fabLevel.setOnClickListener(this);
        fabCamera = findViewById(R.id.fab_camera);
        fabCamera.setOnClickListener(this);

        menuOffset = -Utils.dpToPx(this, 60);
        cameraOffset = -Utils.dpToPx(this, 115);
        levelOffset = -Utils.dpToPx(this, 170);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Eco mode lets the screen turn off; otherwise the window keeps it on while this activity
        // is visible.
        if (settings.isEco()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        switch (settings.getRotateOrigin()) {
            case TOP:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case RIGHT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case BOTTOM:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case LEFT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

        // The size is read on every resume because the label clamps in onMeasureChanged use it,
        // and width and height swap between portrait and landscape.
        Point point = Utils.getScreenSize(this);
        screenWidth = point.x;
        screenHeight = point.y;

        unit = settings.getMeasure();
        mode = settings.getRulerMode();
        if (rulerView != null) {
            rulerView.refresh();
        }

        // Only the three- and four-point modes show the vertical label. INVISIBLE hides it but
        // keeps its layout space.
        switch (mode) {
            case ONEPOINT:
            case TWOPOINT:
                vSizeLayout.setVisibility(View.INVISIBLE);
                break;
            case THREEPOINT:
            case FOURPOINT:
                vSizeLayout.setVisibility(View.VISIBLE);
        }

        switch (unit) {
            case CM:
                String t = getResources().getString(R.string.cm).toLowerCase();
                hMeasureText.setText(t);
                vMeasureText.setText(t);
                break;
            case INCH:
                hMeasureText.setText(R.string.in);
                vMeasureText.setText(R.string.in);
                break;
        }
        rulerMeasure.computePoints();
        // Resetting to 0 closes the menu at once, without animation, and clears menuExpanded, so
        // the screen always resumes with the menu collapsed.
        setMoveFab(0);
    }

    //called by the ObjectAnimator to set the translation
    public void setMoveFab(float val) {
        // val is the animated fraction, so offsets scale linearly and the main button turns up to
        // 45 degrees. Overshoot pushes val past 1 or below 0 mid-run, which is why menuExpanded
        // changes only at the exact end values.
        fabMenu.setTranslationY(menuOffset * val);
        fabCamera.setTranslationY(cameraOffset * val);
        fabLevel.setTranslationY(levelOffset * val);
        fab.setRotation(45.0f * val);
        if (val == 0) {
            menuExpanded = false;
        }
        if (val == 1) {
            menuExpanded = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_menu:
                Utils.openActivity(this, ActivitySettings.class, R.anim.activity_up_in, R.anim.hide);
                break;
            case R.id.fab_level:
                Utils.switchActivity(this, ActivityBubbleLevel.class, R.anim.left_out, R.anim.hide);
                break;
            case R.id.fab_camera:
                Utils.switchActivity(this, ActivityCamera.class, R.anim.left_out, R.anim.hide);
                break;
            case R.id.fab:
                // Ending a running animator jumps it to its end value, which calls setMoveFab with
                // 0 or 1 and settles menuExpanded before the direction is chosen. A tap during an
                // animation therefore reverses from that end state.
                if (fabShowAnimator.isRunning()) {
                    fabShowAnimator.end();
                }
                if (fabHideAnimator.isRunning()) {
                    fabHideAnimator.end();
                }
                if (!menuExpanded) {
                    fabShowAnimator.start();
                } else {
                    fabHideAnimator.start();
                }
        }
    }
}
