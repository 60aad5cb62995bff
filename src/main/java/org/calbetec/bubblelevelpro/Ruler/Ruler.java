/*
 * Base view for the on-screen ruler: it reads the ruler settings and the screen size and derives
 * unitSize, the pixel length of one smallest division. The constructor runs initialize, which
 * stores the full screen size and then calls reloadSettings, so viewWidth and viewHeight are set
 * before lengthX and lengthY are derived from them. unitSize is the raw physical size of one
 * division times the stored calibration scale, and updateUnitSize must be rerun whenever either of
 * those changes. resetScale and saveScale write the scale back to Settings so it persists.
 */
package org.calbetec.bubblelevelpro.Ruler;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import org.calbetec.bubblelevelpro.Settings;
import org.calbetec.bubblelevelpro.Utils;

public class Ruler extends View {

    protected float viewWidth, viewHeight;
    protected float marginLeft, marginTop;

    protected float centerX, centerY;
    protected float startX, startY;
    protected float lengthX, lengthY;

    protected Settings settings;

    protected EMode mode = EMode.ONEPOINT;
    protected EMeasure measure = EMeasure.INCH;

    /**
     * Unscaled pixel size of one division: 1 mm for CM, or one eighth of an inch otherwise.
     */
    private float unitPx = 0;
    protected float unitSize = 0;
    protected float scale;
    protected float minScale = 0.3f, maxScale = 3f;

    protected boolean showGrid;

    protected int divisions = 0;

    public Ruler(Context context, AttributeSet attrs) {
        super(context, attrs);
        // reloadSettings, called from initialize, replaces this with the stored measure.
        measure = EMeasure.INCH;
        initialize(context);
    }

    private void initialize(Context context) {
        settings = Settings.getInstance(context);
        Point size = Utils.getScreenSize(context);
        viewWidth = size.x;
        viewHeight = size.y;
        centerX = (viewWidth / 2f);
        centerY = (viewHeight / 2f);
        reloadSettings();
    }

    protected void updateUnitSize() {
        // Example: 1/8 inch at 160 dpi is 20 px, so with scale 1.5 unitSize becomes 30 px.
        unitSize = unitPx * scale;
    }

    public void resetScale() {
        scale = 1f;
        updateUnitSize();
        // Persisting here makes the reset survive the next reloadSettings, which reads the scale
        // back from Settings.
        saveScale();
    }

    public void saveScale() {
        settings.setRulerCalibration(scale);
    }

    public void reloadSettings() {
        mode = settings.getRulerMode();
        measure = settings.getMeasure();
        marginLeft = 0;
        marginTop = 0;

        showGrid = settings.isRulerGrid();
        scale = settings.getRulerCalibration();

        // divisions is the number of divisions between labelled major ticks: 10 mm per cm, 8
        // eighths per inch.
        if (measure == EMeasure.CM) {
            unitPx = getMmInPx();
            divisions = 10;
        } else {
            unitPx = getLineInPx();
            divisions = 8;
        }

        updateUnitSize();

        startX = marginLeft;
        startY = marginTop;
        lengthX = viewWidth - startX;
        lengthY = viewHeight - startY;
    }

    // One eighth of an inch in pixels.
    protected float getLineInPx() {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 1, getResources().getDisplayMetrics()) / 8f;
    }

    protected float getMmInPx() {
        // At 160 dpi this is 160 / 25.4, about 6.3 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
    }
}
