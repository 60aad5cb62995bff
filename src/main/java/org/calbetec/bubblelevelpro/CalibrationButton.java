/*
 * A view that draws one circle with an anti-aliased paint, sized in onMeasure to the largest
 * circle that fits the space it is given.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CalibrationButton extends View {
    private int width;
    private int height;

    private Paint paint;

    private float radius;
    private float centerX;
    private float centerY;

    public CalibrationButton(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers; the circle fills it.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        centerX = width / 2.0f;
        centerY = height / 2.0f;
        // Using the smaller half-side keeps the circle inside the bounds: a 200 by 100 view gives
        // centre (100, 50) and radius 50.
        radius = Math.min(centerX, centerY);
        setMeasuredDimension(width, height);
    }
}
