/*
 * Indicator view with no touch handling that shows nothing, an angle icon or a lock icon, each
 * drawn from the top-left through a tinted XOR paint. setState chooses the tint from the requested
 * state, the device orientation and the state shown until then, then stores the state and asks for
 * one redraw. onDraw only draws the icon for the stored state. Unlike the two buttons it does not
 * redraw continuously, so each visible change has to go through setState.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.EOrientation;
import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class InvertStateButton extends View {

    /**
     * NOTHING draws no icon and leaves the current tint untouched.
     */
    public enum State {
        NOTHING,
        ANGLE,
        LOCK
    }

    protected Paint iconPaint;
    protected Paint backgroundPaint;
    protected Matrix scaleMatrix;
    protected int backgroundColor;

    protected float width = 100;
    protected float height = 100;

    private Bitmap lockIcon;
    private Bitmap angleIcon;

    private int angleColor = Color.BLACK;
    private int lockColor = Color.BLACK;

    private int angleResId = -1;
    private int lockResId = -1;

    private float size = 100;
    /**
     * State last passed to setState; setState reads it before overwriting it, and that previous
     * value decides the lock tint.
     */
    private State state = State.NOTHING;

    public InvertStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    /**
     * Attributes: icon0 angle icon, icon2 lock icon, tint0 angle tint, tint1 lock tint. A missing
     * lock tint falls back to the angle tint.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        try {
            angleResId = a.getResourceId(R.styleable.ButtonEx_icon0, 0);
            lockResId = a.getResourceId(R.styleable.ButtonEx_icon2, 0);
            angleColor = a.getColor(R.styleable.ButtonEx_tint0, 0xFF00B6F4);
            lockColor = a.getColor(R.styleable.ButtonEx_tint1, angleColor);
        } finally {
            a.recycle();
        }
    }

    private void init(Context context) {
        size = Utils.dpToPx(context, 48);
        backgroundColor = ContextCompat.getColor(context, R.color.cameraBackgroundTouch);

        scaleMatrix = new Matrix();
        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setColor(angleColor);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        iconPaint.setColorFilter(new LightingColorFilter(0, angleColor));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        Bitmap angleIconSrc = BitmapFactory.decodeResource(getResources(), angleResId);
        Bitmap lockIconSrc = BitmapFactory.decodeResource(getResources(), lockResId);

        // As in the mode button, the scale factors come from the angle icon and are reused for the
        // lock icon.
        scaleMatrix.setScale(size / angleIconSrc.getWidth(), size / angleIconSrc.getHeight());
        angleIcon = Bitmap.createBitmap(angleIconSrc, 0, 0, angleIconSrc.getWidth(), angleIconSrc.getHeight(), scaleMatrix, true);
        lockIcon = Bitmap.createBitmap(lockIconSrc, 0, 0, lockIconSrc.getWidth(), lockIconSrc.getHeight(), scaleMatrix, true);

        // An unscaled source comes back as the icon itself, and is kept.
        if (angleIconSrc != angleIcon) angleIconSrc.recycle();
        if (lockIconSrc != lockIcon) lockIconSrc.recycle();

        // Clears any touch listener, so this view takes no presses and sends no clicks.
        this.setOnTouchListener(null);
    }

    public void setState(InvertStateButton.State state, EOrientation orientation) {

        if (iconPaint != null && state != null) {
            switch (state) {
                case NOTHING:
                    break;
                case ANGLE:
                    iconPaint.setColor(angleColor);
                    iconPaint.setColorFilter(new LightingColorFilter(0, angleColor));
                    break;
                case LOCK:
                    // The lock tint needs both LANDING and a previous state other than ANGLE.
                    // NOTHING then LOCK while LANDING gives lockColor, ANGLE then LOCK gives
                    // angleColor, and a second LOCK call after that gives lockColor because the
                    // stored state is by then LOCK.
                    if (orientation == EOrientation.LANDING && this.state != State.ANGLE) {
                        iconPaint.setColor(lockColor);
                        iconPaint.setColorFilter(new LightingColorFilter(0, lockColor));
                    }
                    else {
                        iconPaint.setColor(angleColor);
                        iconPaint.setColorFilter(new LightingColorFilter(0, angleColor));
                    }
                    break;
            }
        }

        // Stored after the tint is chosen, because the LOCK branch compares against the previous
        // state; a null state is stored too and leaves onDraw drawing nothing.
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (state == null || iconPaint == null) {
            return;
        }

        switch (state) {
            case NOTHING:
                break;
            case ANGLE:
                if (angleIcon != null)
                    canvas.drawBitmap(angleIcon, 0, 0, iconPaint);
                break;
            case LOCK:
                if (lockIcon != null)
                    canvas.drawBitmap(lockIcon, 0, 0, iconPaint);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // Only width and height are kept; with no pressed circle here, no centre is needed.
        setMeasuredDimension((int)width, (int)height);
    }

}
