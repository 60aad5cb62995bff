/*
 * setCameraLevel registers this button as the level's listener, and the level then reports angles
 * through rotateAngle. onDraw turns the inherited icon drawing around the view's centre by the
 * last angle it received.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.calbetec.bubblelevelpro.BubbleLevel.InvertButton;
import org.calbetec.bubblelevelpro.IClickListener;
import org.calbetec.bubblelevelpro.R;

/**
 * Turns its icon with the camera level's measure line. A tap sets the line back to 0.
 */
public class CameraAngleButton extends InvertButton implements ICameraLevel, IClickListener {
    private CameraLevel cameraLevel;
    private float angle;

    public CameraAngleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton(context);
        icon = loadIcon(R.drawable.ic_angle);
        setListener(this);
    }

    /**
     * Until this is called, a tap only resets the icon and leaves the level's line as it is.
     */
    public void setCameraLevel(CameraLevel cameraLevel) {
        this.cameraLevel = cameraLevel;
        cameraLevel.setListener(this);
    }

    @Override
    public void rotateAngle(float angle) {
        // Degrees, as Canvas.rotate takes them: 30 draws the icon turned 30° clockwise.
        this.angle = angle;
        invalidate();
    }

    @Override
    public void onClick(View view) {
        if (cameraLevel != null) cameraLevel.setMeasureAngle(0);
        rotateAngle(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the rotation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        super.onDraw(canvas);
        canvas.restore();
    }
}
