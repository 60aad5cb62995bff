/*
 * A SurfaceView that reports a stored width and height from onMeasure instead of the size its
 * layout offers. The stored size starts at the screen size. adjustViewSize replaces it with a size
 * that keeps the camera preview's aspect ratio while covering the screen, swapping the axes for
 * quarter-turn rotations. The new size takes effect at the next measure pass.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.calbetec.bubblelevelpro.Utils;

public class PreviewSurface extends SurfaceView {

    private int displayHeight;
    private int displayWidth;
    private int Width;
    private int Height;

    public PreviewSurface(Context context) {
        super(context);
        init(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Point point = Utils.getScreenSize(context);
        Width = displayWidth = point.x;
        Height = displayHeight = point.y;
    }

    /**
     * The size arrives in camera orientation, so for a 90 or 270 degree rotation it is swapped
     * back into screen orientation before it is stored.
     */
    private void setViewSize(int width, int height, int cameraRotation) {
        if (cameraRotation % 180 == 0) {
            Width = width;
            Height = height;
        } else {
            Width = height;
            Height = width;
        }
    }
    public void adjustViewSize(Camera.Size size, int cameraRotation) {
        Point newMaxSize = new Point(displayWidth, displayHeight);

        if (cameraRotation % 180 != 0) newMaxSize.set(displayHeight, displayWidth);

        // Example: a 1080x1920 screen at rotation 90 gives a bound of 1920x1080 (ratio 1.778). A
        // 640x480 preview has ratio 1.333, so the width is the bound side and the view becomes
        // 1920x1440. This is stored as 1440x1920, which overflows the 1080 screen width rather
        // than leaving bars.
        float initialRatio = (float) size.width / size.height;
        float rotatedRatio = (float) newMaxSize.x / newMaxSize.y;

        int viewWidth;
        int viewHeight;

        // Grow one side so the preview fills the display with the camera's aspect ratio
        if (rotatedRatio > initialRatio) {
            viewWidth = newMaxSize.x;
            viewHeight = (int) (newMaxSize.x / initialRatio);
        } else {
            viewWidth = (int) (newMaxSize.y * initialRatio);
            viewHeight = newMaxSize.y;
        }
        setViewSize(viewWidth, viewHeight, cameraRotation);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(Width, Height);
    }

}
