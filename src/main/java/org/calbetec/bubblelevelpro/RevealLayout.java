/*
 * Clips the children of a LinearLayout to a circle of a given radius centred in the view.
 * setRadius switches the clip on and redraws, and dispatchDraw applies it around the normal child
 * drawing. setHeight changes the height through the layout parameters.
 */
package org.calbetec.bubblelevelpro;

import android.graphics.Canvas;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RevealLayout extends LinearLayout {

    private float radius;
    private float revealProgress;
    private Path revealPath = new Path();

    private void setHeight(int height) {
        // Writing the height back through setLayoutParams makes the view lay out again.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Zero means no radius has been set yet, so children draw unclipped.
        if (revealProgress != 0f) {

            // Saving before clipping and restoring to this count afterwards keeps the circle from
            // clipping anything drawn after the children.
            final int deltaSaveCount = canvas.save();
            revealPath.reset();
            revealPath.addCircle(
                    /* x */ getWidth()/2,
                    /* y */ getHeight()/2,
                    radius,
                    Path.Direction.CW);

            canvas.clipPath(revealPath);

            super.dispatchDraw(canvas);

            canvas.restoreToCount(deltaSaveCount);
        } else
            super.dispatchDraw(canvas);
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        // A set radius turns the clip on. Redraw so the new clip radius shows.
        revealProgress = 1f;
        invalidate();
    }

    protected RevealLayout() {
        super(null);
    }
}
