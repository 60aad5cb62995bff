/*
 * Base for round touch buttons that draw a highlight circle while a finger is down and an icon
 * bitmap from the top-left corner, reporting a click when a press is released within 500 ms. The
 * constructor sets nothing up: a subclass has to call initButton to create the paints and radius
 * and register the view as its own touch listener, and it has to assign icon, for instance from
 * loadIcon. onTouch drives startPress and endPress, which flip the pressed flag that onDraw reads,
 * and onMeasure supplies the circle's centre.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.IClickListener;
import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class InvertButton extends View implements View.OnTouchListener {

    protected Paint bitmapPaint;
    protected Paint circlePaint;
    protected Bitmap icon;
    protected IClickListener clickListener;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP; because it is boxed, it stays null until the first
     * press.
     */
    protected Long pressTime;
    protected float width, height, centerX, centerY;
    protected float radius;
    private boolean pressed;

    public InvertButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up what this class leaves to its subclasses: the paints, the highlight radius and the
     * touch listener.
     */
    protected void initButton(Context context) {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.cameraBackgroundTouch));
        radius = Utils.dpToPx(context, 24);
        setOnTouchListener(this);
    }

    /**
     * Decodes an icon scaled to the 48 dp button.
     */
    protected Bitmap loadIcon(int resId) {
        // Twice the radius, truncated to whole pixels: a radius of 36.0 px gives a 72 px square.
        int size = (int) (radius * 2);
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), resId), size, size, true);
    }

    private void startPress() {
        pressTime = System.currentTimeMillis();
        this.pressed = true;
    }

    protected void endPress() {
        // Down at 1000 ms and up at 1400 ms gives 400, which is a click; up at 1600 ms gives 600,
        // which is no click, but pressed is still cleared below.
        long delay = System.currentTimeMillis() - pressTime;
        // a press shorter than 500 ms counts as a click
        if (delay < 500) {
            if (clickListener != null) {
                clickListener.onClick(this);
            }
        }
        this.pressed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (pressed) {
            canvas.drawCircle(centerX, centerY, radius, circlePaint);
        }

        if (icon != null) {
            canvas.drawBitmap(icon, 0, 0, bitmapPaint);
        }

        // Requesting another frame from inside onDraw keeps the view redrawing, so changes to
        // pressed appear without a separate invalidate call.
        invalidate();
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
        centerX = this.width / 2.0f;
        centerY = this.height / 2.0f;

        // Re-sets the size the superclass measured, truncated to whole pixels; the centre computed
        // above is what onDraw uses for the circle.
        setMeasuredDimension((int) this.width, (int) this.height);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPress();
                break;
            case MotionEvent.ACTION_UP:
                endPress();
                break;
            // A cancelled gesture clears the highlight without calling endPress, so it never
            // counts as a click.
            case MotionEvent.ACTION_CANCEL:
                this.pressed = false;
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the matching ACTION_UP or
        // ACTION_CANCEL reach this listener.
        return true;
    }

    public void setListener(IClickListener listener) {
        clickListener = listener;
    }

}
