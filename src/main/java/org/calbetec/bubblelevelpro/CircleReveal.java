/*
 * Draws a single circle whose radius is a stored radius scaled by a percent set from outside, and
 * reports its stored width and height when measured.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleReveal extends View {

    private float radius;
    private Paint paint;

    private int measuredHeight;
    private int measuredWidth;
    private int circleX;
    private int circleY;

    private float percent;

    public CircleReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(circleX, circleY, radius * percent, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Each call redraws at the new scale; 0.5 draws half the radius.
     */
    public void setPercent(float per) {
        percent = per;
        invalidate();
    }
}
