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
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws a single filled or stroked circle using whatever style the paint field carries.
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stored width and height are reported as they are, ignoring the parent's measure
        // specs.
        setMeasuredDimension(width, height);
    }
}
