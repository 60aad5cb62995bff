/*
 * Round button that shows one of three tinted icons for the auto, vertical or plane orientation
 * mode, highlights while pressed, and reports a click when a press is released within 500 ms. The
 * constructor reads the XML attributes before init, because init decodes and scales the icons from
 * those resource ids and tints the paint. setMode stores the requested mode and plays a 250 ms
 * half turn. Only when that animation ends are displayedMode, which onDraw reads, and the tint
 * brought in line with mode and the rotation put back to zero, so the old icon stays on screen
 * during the spin.
 */
package org.calbetec.bubblelevelpro.BubbleLevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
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
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.EOrientationMode;
import org.calbetec.bubblelevelpro.IClickListener;
import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class InvertModeButton extends View implements View.OnTouchListener {

    protected Paint iconPaint;
    protected Paint circlePaint;
    protected Matrix scaleMatrix;

    protected IClickListener clickListener;
    protected Long pressTime;
    protected float width = 100;
    protected float height = 100;
    protected float radius = 1;
    protected float centerX, centerY;
    private int autoColor = Color.BLACK;
    private int planeColor = Color.BLACK;
    private int autoResId = -1;
    private int verticalResId = -1;
    private int planeResId = -1;
    private Bitmap autoIcon;
    private Bitmap verticalIcon;
    private Bitmap planeIcon;
    /**
     * Side of the icon square in pixels, 48 dp after init; it also fixes the highlight radius.
     */
    private float size = 100;
    private boolean pressed = false;
    private int backgroundColor;
    /**
     * Requested mode, written by setMode at once; displayedMode only catches up when the rotation
     * ends.
     */
    private EOrientationMode mode = EOrientationMode.AUTO;
    private ObjectAnimator rotationAnimator;
    private EOrientationMode displayedMode = EOrientationMode.AUTO;


    public InvertModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    /**
     * Attributes: icon0 auto icon, icon1 plane icon, icon2 vertical icon, tint0 auto tint, tint1
     * plane tint. A missing plane tint falls back to the auto tint.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        try {
            autoResId = a.getResourceId(R.styleable.ButtonEx_icon0, 0);
            verticalResId = a.getResourceId(R.styleable.ButtonEx_icon2, 0);
            planeResId = a.getResourceId(R.styleable.ButtonEx_icon1, 0);
            autoColor = a.getColor(R.styleable.ButtonEx_tint0, 0xFF00B6F4);
            planeColor = a.getColor(R.styleable.ButtonEx_tint1, autoColor);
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
        iconPaint.setColor(autoColor);
        // With XOR compositing, where an opaque icon pixel lands on the opaque pressed circle both
        // drop out, so the icon shows as a hole cut in the highlight.
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        // A multiply of 0 plus an add of the tint turns every pixel's colour into the tint while
        // keeping its alpha, so the icon bitmaps act only as shapes.
        iconPaint.setColorFilter(new LightingColorFilter(0, autoColor));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);

        Bitmap autoIconSrc = BitmapFactory.decodeResource(getResources(), autoResId);
        Bitmap verticalIconSrc = BitmapFactory.decodeResource(getResources(), verticalResId);
        Bitmap planeIconSrc = BitmapFactory.decodeResource(getResources(), planeResId);

        // Scale factors come from the auto icon alone and are reused for the others: a 144 px
        // source and a 96 px size give 0.667, so a vertical or plane source of another size would
        // not end up at 96 px.
        scaleMatrix.setScale(size / autoIconSrc.getWidth(), size / autoIconSrc.getHeight());
        autoIcon = Bitmap.createBitmap(autoIconSrc, 0, 0, autoIconSrc.getWidth(), autoIconSrc.getHeight(), scaleMatrix, true);
        verticalIcon = Bitmap.createBitmap(verticalIconSrc, 0, 0, verticalIconSrc.getWidth(), verticalIconSrc.getHeight(), scaleMatrix, true);
        planeIcon = Bitmap.createBitmap(planeIconSrc, 0, 0, planeIconSrc.getWidth(), planeIconSrc.getHeight(), scaleMatrix, true);

        // An unscaled source comes back as the icon itself, and is kept.
        if (autoIconSrc != autoIcon) autoIconSrc.recycle();
        if (verticalIconSrc != verticalIcon) verticalIconSrc.recycle();
        if (planeIconSrc != planeIcon) planeIconSrc.recycle();

        // The circle is centred on the view while icons are drawn from (0, 0), so the two line up
        // only when the view is measured at size by size.
        radius = size * 0.5f;

        this.setOnTouchListener(this);

        // The property name resolves to setRotation, so the whole view turns half way round over
        // 250 ms.
        rotationAnimator = ObjectAnimator.ofFloat(this,"Rotation", 0, 180);
        rotationAnimator.setDuration(250);
        rotationAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (mode != null) {
                    if (iconPaint != null) {

                        // Vertical mode shares the auto tint; only plane mode uses planeColor.
                        switch (mode) {
                            case AUTO:
                                iconPaint.setColor(autoColor);
                                iconPaint.setColorFilter(new LightingColorFilter(0, autoColor));
                                break;
                            case VERTICAL:
                                iconPaint.setColor(autoColor);
                                iconPaint.setColorFilter(new LightingColorFilter(0, autoColor));
                                break;
                            case PLANE:
                                iconPaint.setColor(planeColor);
                                iconPaint.setColorFilter(new LightingColorFilter(0, planeColor));
                                break;
                        }

                    }
                }

                // This also runs when setMode ends a running animation early. If AUTO is shown,
                // setMode(PLANE) starts a spin, and setMode(VERTICAL) arrives mid-way, then mode
                // is already VERTICAL when end() fires this listener, so the plane icon is never
                // drawn and a second spin follows.
                displayedMode = mode;
                // Snaps back from 180 degrees, so the turn is never left applied to the view.
                setRotation(0);
            }
        });
    }

    private void startPress() {
        pressTime = System.currentTimeMillis();
        this.pressed = true;
    }

    protected void endPress() {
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

        // A null displayedMode, reached after setMode was given null, leaves only the pressed
        // circle.
        if (displayedMode != null && iconPaint != null) {
            switch (displayedMode) {
                case AUTO:
                    if (autoIcon != null)
                        canvas.drawBitmap(autoIcon, 0, 0, iconPaint);
                    break;
                case VERTICAL:
                    if (verticalIcon != null)
                        canvas.drawBitmap(verticalIcon, 0, 0, iconPaint);
                    break;
                case PLANE:
                    if (planeIcon != null)
                        canvas.drawBitmap(planeIcon, 0, 0, iconPaint);
                    break;
            }
        }

        // Keeps requesting frames, so pressed changes appear without other invalidate calls.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        centerX = width / 2.0f;
        centerY = height / 2.0f;

        setMeasuredDimension((int)width, (int)height);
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
            case MotionEvent.ACTION_CANCEL:
                this.pressed = false;
                break;
        }
        // Returning true on ACTION_DOWN is what delivers the later ACTION_UP or ACTION_CANCEL
        // here.
        return true;
    }

    public void setListener(IClickListener listener) {
        clickListener = listener;
    }

    public void setMode(EOrientationMode mode) {
        // Any call restarts the spin, even when the mode is already shown. The new value is stored
        // first, so the end listener fired by end() already sees it.
        this.mode = mode;
        if (rotationAnimator != null) {
            if (rotationAnimator.isRunning()) {
                rotationAnimator.end();
            }
            rotationAnimator.start();
        }
        invalidate();
    }

}
