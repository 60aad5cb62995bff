/*
 * Draws a calibration screen for a level: four bars along the view's sides, a pair of dots for the
 * flat LANDING position, and a round center button. Each indicator shows a stored calibration
 * angle. onOrientationChanged passes the device angle, pitch and roll to every indicator. Each
 * indicator then takes an active look (growing circle, live angle) or an idle look (shrunk, stored
 * angle) by comparing its own orientation with the current one. A Runnable reposted every 20 ms
 * while resumed eases the shared rotation, sizes and colors toward those targets and invalidates
 * the view. onDisplayClick asks the provider for a new calibration, and the provider's change
 * callbacks reload stored angles from settings.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class CalibrationLevel extends LevelView {

    //colors
    int topColor;
    int topLightColor;
    int leftColor;
    int leftLightColor;
    int rightColor;
    int rightLightColor;
    int bottomColor;
    int bottomLightColor;
    int planeColor;
    int planeLightColor;
    int notCalibrationColor;

    //indicators
    private EdgeIndicator topIndicator;
    private EdgeIndicator leftIndicator;
    private EdgeIndicator rightIndicator;
    private EdgeIndicator bottomIndicator;
    private PlaneIndicator planeIndicator;
    private CenterCircle centerCircle;

    //value text
    private String valueText = "0";
    private String labelText = " ";

    public CalibrationLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Colors must be loaded before the indicators are built, because the EdgeIndicator constructor
     * reads notCalibrationColor for one of its paints; the six helper objects are created once
     * here and reused for every frame.
     */
    private void init(Context context) {
      topColor = ContextCompat.getColor(context, R.color.colorCalibrationTop);
      topLightColor = ContextCompat.getColor(context, R.color.colorCalibrationTopLight);
      leftColor = ContextCompat.getColor(context, R.color.colorCalibrationLeft);
      leftLightColor = ContextCompat.getColor(context, R.color.colorCalibrationLeftLight);
      rightColor = ContextCompat.getColor(context, R.color.colorCalibrationRight);
      rightLightColor = ContextCompat.getColor(context, R.color.colorCalibrationRightLight);
      bottomColor = ContextCompat.getColor(context, R.color.colorCalibrationBottom);
      bottomLightColor = ContextCompat.getColor(context, R.color.colorCalibrationBottomLight);
      planeColor = ContextCompat.getColor(context, R.color.colorCalibrationPlane);
      planeLightColor = ContextCompat.getColor(context, R.color.colorCalibrationPlaneLight);
      notCalibrationColor = ContextCompat.getColor(context,R.color.colorNotCalibration);

        topIndicator = new EdgeIndicator(context, EOrientation.TOP);
        leftIndicator = new EdgeIndicator(context, EOrientation.LEFT);
        rightIndicator = new EdgeIndicator(context, EOrientation.RIGHT);
        bottomIndicator = new EdgeIndicator(context, EOrientation.BOTTOM);
        planeIndicator = new PlaneIndicator(context, EOrientation.LANDING);

        centerCircle = new CenterCircle(context);

        setOnTouchListener(this);
    }

    /**
     * Asks the provider to reset its calibration; does nothing when no provider is attached.
     */
    public void stopProvider() {
        if (provider != null)
            provider.resetCalibration();
    }

    /**
     * Round button at the view center: three lines of text on a filled disc, whose color follows
     * the current orientation and whose text turns with the animator's angle.
     */
    class CenterCircle {

        private float radius = 0.0f;
        private float angle;
        private boolean pressed = false;

        int color;
        int currentColor;

        private String buttonText = "0";

        Paint circlePaint;
        Paint valuePaint;
        Paint labelPaint;

        /**
         * The text anchors copy centerX and centerY once, at construction, while the disc itself
         * is drawn at the current centerX and centerY on every frame.
         */
        private float anchorX;
        private float anchorY;

        public CenterCircle(Context context) {

            color = ContextCompat.getColor(context, R.color.colorCalibrationRight);

            buttonText = context.getString(R.string.push);
            buttonText = buttonText.toUpperCase();

            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(color);
            circlePaint.setStyle(Paint.Style.FILL);

            float valueTextSize = Utils.spToPx(context, 20f);
            valuePaint = new Paint();
            valuePaint.setAntiAlias(true);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setTextSize(valueTextSize);
            valuePaint.setTypeface(face);
            valuePaint.setColor(Color.WHITE);

            float labelTextSize = Utils.spToPx(context, 30f);
            labelPaint = new Paint();
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setTextSize(labelTextSize);
            labelPaint.setTypeface(face);
            labelPaint.setColor(Color.WHITE);

            radius = Utils.dpToPx(context, 100f);

            anchorX = centerX;
            anchorY = centerY;
        }

        /**
         * Called by the animator every frame: stores the rotation for drawCenter and moves the
         * fill one colorChange step (factor 0.3) toward currentColor, so a color switch fades over
         * several frames instead of jumping.
         */
        void updateRotation(float newRotation) {
            angle = newRotation;

            if (currentColor != circlePaint.getColor())
                circlePaint.setColor(colorChange(0.3f, circlePaint.getColor(), currentColor));

        }

        void saveCalibration() {
            settings.getLevelCalibration(currentOrientation);
        }

        float getRadius() { return radius; }

        /**
         * Draws the disc unrotated, then rotates the canvas about the center so the three lines
         * turn as one block. labelText sits half a radius above the anchor, the upper-cased
         * caption on it, and valueText half a radius below; with the 100 dp radius that is 50 dp
         * each way. The texts get rotation 0 because the canvas already carries the turn, and
         * restore removes it before anything else is drawn.
         */
        void drawCenter(Canvas canvas) {
            canvas.drawCircle(centerX, centerY, radius, circlePaint);

            canvas.save();
            canvas.rotate(angle, centerX, centerY);

            drawRotatedText(canvas, valuePaint, labelText, anchorX, anchorY - radius / 2.0f, 0f);

            drawRotatedText(canvas, labelPaint, buttonText, anchorX, anchorY, 0f);

            drawRotatedText(canvas, valuePaint, valueText, anchorX, anchorY + radius / 2.0f, 0f);

            canvas.restore();
        }

        /**
         * Only records the press; the lighter color is chosen when updateColor next runs, which
         * happens on the next orientation update.
         */
        void pressDown() {
            pressed = true;
        }

        void release() {
            pressed = false;
        }

        /**
         * Picks the target fill for the given orientation, taking the light variant while the
         * button is pressed; updateRotation then fades the paint toward it.
         */
        void updateColor(float angle, EOrientation orientation) {
            switch (orientation) {
                case TOP:
                    currentColor = pressed ? topLightColor : topColor ;
                    break;
                case LEFT:
                    currentColor = pressed ?  leftLightColor : leftColor;
                    break;
                case RIGHT:
                    currentColor = pressed ?  rightLightColor : rightColor;
                    break;
                case BOTTOM:
                    currentColor = pressed ?  bottomLightColor : bottomColor;
                    break;
                case LANDING:
                    currentColor = pressed ?  planeLightColor : planeColor;
                    break;
            }
        }
    }

    /**
     * Pair of dots for the flat orientation at opposite corners of a square around the center: the
     * first carries pitch, the second roll.
     */
    class PlaneIndicator {
        private float leftRotation;
        private float rightRotation;
        private float pitch;
        private float roll;

        private float targetDotSize = 0.0f;
        private float dotSize = 0.0f;
        private float dotRadius = 0.0f;

        private float textRotation = 0.0f;
        private String pitchText = "0";
        private String rollText =  "0";

        int planeColor;
        int planeLightColor;

        Paint textPaint;
        Paint fillPaint;

        private EOrientation orientation;

        private float leftDotY;
        private float leftDotX;
        private float rightDotY;
        private float rightDotX;

        private float leftTextX;
        private float leftTextY;
        private float rightTextX;
        private float rightTextY;

        private Rect leftRect;
        private Rect rightRect;

        int currentColor;

        public PlaneIndicator(Context context, EOrientation or) {

            orientation = or;

            planeColor = ContextCompat.getColor(context, R.color.colorCalibrationPlane);
            planeLightColor = ContextCompat.getColor(context, R.color.colorCalibrationPlaneLight);

            float textTextSize = Utils.spToPx(context, 25f);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(textTextSize);
            textPaint.setTypeface(face);
            textPaint.setColor(planeColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            // SRC_OUT paints only where nothing is drawn yet and clears the pixels it overlaps, so
            // the dots and texts cut out whatever lies under them.
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(planeLightColor);
            fillPaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps the source only where pixels already exist, so the fill rectangle shows
            // only inside the dot drawn just before it.
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            dotRadius = Utils.dpToPx(context, 42f);

            // Dots sit 95% of the 100 dp center radius away on each axis: 95 dp left of and above
            // the center for the first dot, 95 dp right of and below it for the second.
            float radius = Utils.dpToPx(context, 100f);
            radius *= 0.95f;

            // Each fill rectangle is 2h wide and h tall, with its lower edge through the dot
            // center. With h = 1.2 × 42 dp = 50.4 dp it covers the whole upper half of the dot,
            // and rotating it about the dot center tilts the fill line.
            float h = dotRadius * 1.2f;

            leftDotY = centerY - radius;
            leftDotX = centerX - radius;

            rightDotY = centerY + radius;
            rightDotX = centerX + radius;

            leftTextX = leftDotX;
            leftTextY = leftDotY;

            rightTextX = rightDotX;
            rightTextY = rightDotY;

            leftRect = new Rect((int)(leftDotX - h), (int)(leftDotY - h), (int)(leftDotX + h), (int)(leftDotY));
            rightRect = new Rect((int)(rightDotX - h), (int)(rightDotY - h), (int)(rightDotX + h), (int)(rightDotY));

            // Reads the stored pitch and roll so the idle texts have values before the first
            // orientation update.
            loadAngles();
        }

        /**
         * Per-frame step from the animator. The text angle follows the view rotation, and the
         * paint color (used for both dots and text) fades by factor 0.1. The dot radius moves 30%
         * of the remaining gap, at least 1 px, truncated to a whole number; growing from 0 toward
         * 100 gives 30, 51, 65, 75 and so on.
         */
        void animatePlane(float angle) {
             textRotation = angle;

            if (currentColor != textPaint.getColor())
                textPaint.setColor(colorChange(0.1f, textPaint.getColor(), currentColor));

            if (targetDotSize != dotSize) {
                float df = (targetDotSize - dotSize) * 0.3f;

                if (Math.abs(df) < 1.0f) {
                    if (df > 0)
                        df = 1.0f;
                    else
                        df = -1.0f;
                }

                dotSize = (int) (dotSize + df);
            }
        }

        void loadAngles() {
            pitch = settings.getLevelCalibrationPitch();
            roll = settings.getLevelCalibrationRoll();
        }

        /**
         * The dots come first so the fill rectangles have pixels to be clipped to. The rectangles
         * are drawn only while LANDING is the current orientation, each turned by the live pitch
         * or roll. The texts sit on the dot centers and turn with textRotation.
         */
        void drawPlane(Canvas canvas) {
            canvas.drawCircle(leftDotX, leftDotY, dotSize, textPaint);
            canvas.drawCircle(rightDotX, rightDotY, dotSize, textPaint);

            if (orientation == CalibrationLevel.this.orientation) {
                canvas.save();
                canvas.rotate(leftRotation, leftDotX, leftDotY);
                canvas.drawRect(leftRect, fillPaint);
                canvas.restore();

                canvas.save();
                canvas.rotate(rightRotation, rightDotX, rightDotY);
                canvas.drawRect(rightRect, fillPaint);
                canvas.restore();
            }

            drawRotatedText(canvas, textPaint, pitchText, leftTextX, leftTextY, textRotation);
            drawRotatedText(canvas, textPaint, rollText, rightTextX, rightTextY, textRotation);
        }

        /**
         * angle1 and angle2 are the live pitch and roll. While active, the dots grow, show the
         * live values, and the center circle shows the stored pitch above and the stored roll
         * below. While idle, the dots shrink to 0 and show the stored values; they turn gray only
         * when both stored angles are exactly 0.
         */
        void updateAngles(float angle1, float angle2) {
            leftRotation = angle1;
            rightRotation = angle2;

            if (orientation == CalibrationLevel.this.orientation) {
                targetDotSize = dotRadius;
                currentColor = planeColor;

                pitchText = String.format("%.1f", angle1) + "°";
                rollText = String.format("%.1f", angle2) + "°";

                valueText = String.format("%.1f", roll) + "°";
                labelText = String.format("%.1f", pitch) + "°";
            }
            else {
                targetDotSize = 0.0f;
                currentColor = pitch == 0.0f && roll == 0.0f ? notCalibrationColor : planeLightColor;
                pitchText = String.format("%.1f", pitch) + "°";
                rollText = String.format("%.1f", roll) + "°";
            }
        }
    }

    /**
     * Maps each orientation to the screen angle the animator turns toward: TOP and LANDING 0,
     * RIGHT 90, BOTTOM 180, LEFT 270. Every indicator is updated, but only an active one writes
     * valueText and labelText. So for LANDING the plane indicator fills the center texts, and
     * otherwise the matching edge does.
     */
    @Override
    public void onOrientationChanged(EOrientation orientation, float pitch, float roll, float deviceAngle) {

        super.onOrientationChanged(orientation, pitch, roll, deviceAngle);

        switch (orientation) {
            case TOP:
            case LANDING:
                targetAngle = 0;
                break;
            case LEFT:
                targetAngle = 270;
                break;
            case RIGHT:
                targetAngle = 90;
                break;
            case BOTTOM:
                targetAngle = 180;
                break;
        }

        topIndicator.updateEdge(deviceAngle, orientation);
        leftIndicator.updateEdge(deviceAngle, orientation);
        rightIndicator.updateEdge(deviceAngle, orientation);
        bottomIndicator.updateEdge(deviceAngle, orientation);

        // The plane indicator receives pitch and roll as its two angles.
        planeIndicator.updateAngles(pitch, roll);
        centerCircle.updateColor(deviceAngle, orientation);

        invalidate();
    }

    /**
     * LANDING requests a plane calibration and every other orientation a balance calibration for
     * that edge; the toast is shown right after the request, without waiting for the change
     * callbacks below.
     */
    @Override
    protected void onDisplayClick() {
        if (orientation != EOrientation.LANDING)
            provider.requestBalanceCalibration(orientation);
        else
            provider.requestPlaneCalibration();

        Toast.makeText(getContext(), getContext().getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the dot values are reloaded here; the center texts pick up the new pitch and roll on
     * the next updateAngles call.
     */
    @Override
    public void onPlaneCalibrationChange() {
        planeIndicator.loadAngles();
        centerCircle.saveCalibration();
    }

    /**
     * Reloads only the matching edge; LANDING has no case here and goes through
     * onPlaneCalibrationChange instead. The center circle shows the new value after the next
     * updateEdge.
     */
    @Override
    public void onBalanceCalibrationChange(EOrientation orientation) {
        switch (orientation) {
            case TOP:
                topIndicator.loadAngle();
                break;
            case LEFT:
                leftIndicator.loadAngle();
                break;
            case RIGHT:
                rightIndicator.loadAngle();
                break;
            case BOTTOM:
                bottomIndicator.loadAngle();
                break;
        }
        centerCircle.saveCalibration();
    }

    /**
     * On success every indicator rereads its stored angles; on failure nothing is reloaded.
     */
    @Override
    public void onCalibrationReset(boolean success) {
        if (success) {
            if (topIndicator != null)
                topIndicator.loadAngle();
            if (leftIndicator != null)
                leftIndicator.loadAngle();
            if (rightIndicator != null)
                rightIndicator.loadAngle();
            if (bottomIndicator != null)
                bottomIndicator.loadAngle();
            if (planeIndicator != null)
                planeIndicator.loadAngles();
            if (centerCircle != null)
                centerCircle.saveCalibration();
        }
    }

    /**
     * Removing before posting keeps a single animator loop even if onResume runs twice without an
     * onPause in between.
     */
    @Override
    public void onResume() {
        super.onResume();

        provider.setOrientationMode(EOrientationMode.AUTO);

        removeCallbacks(animator);
        post(animator);
    }

    /**
     * Ends the 20 ms loop; otherwise the Runnable would keep reposting itself while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        removeCallbacks(animator);
    }

    /**
     * The center circle is drawn last so it covers the plane dots where they overlap. Each dot
     * center is about 134 dp from the center (95 dp on each axis), so a 42 dp dot reaches within
     * about 92 dp, inside the 100 dp circle.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        topIndicator.drawEdge(canvas);
        leftIndicator.drawEdge(canvas);
        rightIndicator.drawEdge(canvas);
        bottomIndicator.drawEdge(canvas);
        planeIndicator.drawPlane(canvas);

        centerCircle.drawCenter(canvas);
    }

    /**
     * Presses the button only when the touch lies within the circle's radius of the view center.
     * With the center at (500, 800), a touch at (560, 880) is √(60² + 80²) = 100 px away, and it
     * presses only if the radius exceeds that. Returns true only in that case.
     */
    @Override
    protected boolean onTouchDown(MotionEvent event) {
        super.onTouchDown(event);

        double dst = Math.sqrt(Math.pow(event.getX() - centerX, 2) + Math.pow(event.getY() - centerY, 2));

        if (dst < centerCircle.getRadius()) {
            centerCircle.pressDown();
            return true;
        }

        return false;
    }

    /**
     * Clears the pressed state on every touch up, wherever the finger lifts.
     */
    @Override
    protected void onTouchUp() {
        super.onTouchUp();

        centerCircle.release();
    }


    /**
     * currentAngle is the rotation every indicator is drawn with, and targetAngle is set by
     * onOrientationChanged.
     */
    private float currentAngle = 0.0f;
    private float targetAngle = 0.0f;

    /**
     * Runs every 20 ms while resumed, moving currentAngle 20% of the gap toward targetAngle, at
     * least 1 degree, truncated to a whole number.
     */
    private Runnable animator = new Runnable() {

        @Override
        public void run() {
            if (currentAngle != targetAngle) {
                // Turning to 270 from below 180 first jumps to 360, which points the same way as
                // 0, so the view turns 90 degrees back instead of 270 forward; from 0 the steps
                // are 360, 342, 327, 315 and so on. Turning to 0 from above 180 restarts at -90,
                // which points the same way as 270, and climbs to 0.
                if (targetAngle == 270.0f && currentAngle < 180.0f)
                    currentAngle = 360.0f;

                if (targetAngle == 0.0f && currentAngle > 180.0f)
                    currentAngle = -90.0f;

                float df = (targetAngle - currentAngle) * 0.2f;

                if (Math.abs(df) < 1.0f) {
                    if (df > 0)
                        df = 1.0f;
                    else
                        df = -1.0f;
                }

                currentAngle = (int) (currentAngle + df);
            }

            // Indicators get the angle every frame, even when it is not changing, because their
            // size and color easing also happens in these calls.
            topIndicator.animate(currentAngle);
            leftIndicator.animate(currentAngle);
            rightIndicator.animate(currentAngle);
            bottomIndicator.animate(currentAngle);

            planeIndicator.animatePlane(currentAngle);
            centerCircle.updateRotation(currentAngle);

            // Reposts itself before invalidating; in this class the loop stops only through
            // removeCallbacks in onPause or onResume.
            postDelayed(this,20);
            invalidate();
        }
    };

    /**
     * One bar per side orientation: a thin strip along an edge of the view and a value text. While
     * its orientation is active it also shows a half circle on the strip, with a lit rectangle
     * that tilts with the device angle.
     */
    class EdgeIndicator {
        private float calibratedAngle = 0.0f;
        private float deviceAngle;

        private float indicatorSize = 0.0f;
        private float textRotation = 0.0f;
        private float baseRotation = 0.0f;
        private float targetSize = 0.0f;
        private float currentSize = 0.0f;
        private float textX;
        private float textY;
        private float posX;
        private float posY;
        private float pivotOffsetX;
        private float pivotOffsetY;

        private float margin;

        private String valueText = "0";

        Paint textPaint;
        Paint grayTextPaint;
        Paint fillPaint;
        Paint lightPaint;

        int baseColor;
        int lightColor;
        int targetColor;

        private EOrientation orientation;
        private Rect backgroundRect;
        private Rect indicatorRect;

        public EdgeIndicator(Context context, EOrientation orientation) {

            this.orientation = orientation;

            switch (this.orientation)
            {
                case TOP:
                    baseColor = ContextCompat.getColor(context, R.color.colorCalibrationTop);
                    lightColor = ContextCompat.getColor(context, R.color.colorCalibrationTopLight);
                    break;
                case LEFT:
                    baseColor = ContextCompat.getColor(context, R.color.colorCalibrationLeft);
                    lightColor = ContextCompat.getColor(context, R.color.colorCalibrationLeftLight);
                    break;
                case RIGHT:
                    baseColor = ContextCompat.getColor(context, R.color.colorCalibrationRight);
                    lightColor = ContextCompat.getColor(context, R.color.colorCalibrationRightLight);
                    break;
                case BOTTOM:
                    baseColor = ContextCompat.getColor(context, R.color.colorCalibrationBottom);
                    lightColor = ContextCompat.getColor(context, R.color.colorCalibrationBottomLight);
                    break;
            }

            float valueTextSize = Utils.spToPx(context, 30f);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(valueTextSize);
            textPaint.setTypeface(face);
            textPaint.setColor(baseColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(baseColor);
            fillPaint.setStyle(Paint.Style.FILL);

            grayTextPaint = new Paint();
            grayTextPaint.setAntiAlias(true);
            grayTextPaint.setTextSize(valueTextSize);
            grayTextPaint.setTypeface(face);
            grayTextPaint.setColor(notCalibrationColor);
            grayTextPaint.setTextAlign(Paint.Align.CENTER);
            grayTextPaint.setStyle(Paint.Style.FILL);
            grayTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            lightPaint = new Paint();
            lightPaint.setAntiAlias(true);
            lightPaint.setColor(lightColor);
            lightPaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps the lit rectangle only where pixels already exist, such as the circle
            // drawn just before it in drawEdge.
            lightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            indicatorSize = Utils.dpToPx(context, 65f);

            margin =  Utils.dpToPx(context, 5f);

            // With the 65 dp size, of ≈ 21.5 dp offsets the pivot and the lit rectangle from the
            // circle center, textOffset is 32.5 dp, and the rectangle spreads h = 78 dp each way.
            float of = indicatorSize * 0.33f;
            float textOffset = indicatorSize / 2.0f;
            float h = indicatorSize * 1.2f;

            // Positions are computed once from Width and Height. The strips form a frame: TOP
            // along the bottom edge, LEFT along the right, RIGHT along the left, BOTTOM along the
            // top, each cut short by one margin at one end. Each circle center lies on the inner
            // edge of its strip, about two indicator sizes from a corner, with the text half an
            // indicator size further inward.
            switch (this.orientation) {
                case TOP:
                    posY = CalibrationLevel.this.Height - margin;
                    posX = CalibrationLevel.this.Width - indicatorSize * 2.0f - margin;
                    baseRotation = 0.0f;

                    pivotOffsetX = 0.0f;
                    pivotOffsetY = of;

                    backgroundRect = new Rect((int)margin,(int)(posY),CalibrationLevel.this.Width,CalibrationLevel.this.Height);

                    textX = posX;
                    textY = posY - textOffset;

                    indicatorRect = new Rect((int)(posX - h), (int)(posY - of - h), (int)(posX + h), (int)(posY - of));

                    break;
                case LEFT:
                    posY = indicatorSize * 2.0f;
                    posX = CalibrationLevel.this.Width - margin;
                    baseRotation = 90.0f;

                    pivotOffsetX = -of;
                    pivotOffsetY = 0.0f;

                    backgroundRect = new Rect((int)(posX), 0,(int)(posX + margin),(int)(CalibrationLevel.this.Height - margin));

                    textX = posX - textOffset;
                    textY = posY;

                    indicatorRect = new Rect((int)(posX - of), (int)(posY - h), (int)(posX - of - indicatorSize), (int)(posY + h));


                    break;
                case RIGHT:
                    posY = CalibrationLevel.this.Height - indicatorSize * 2.0f;
                    posX = margin;
                    baseRotation = -90.0f;

                    pivotOffsetX = of;
                    pivotOffsetY = 0.0f;

                    backgroundRect = new Rect(0, (int) margin, (int) margin, CalibrationLevel.this.Height);

                    textX = posX + textOffset;
                    textY = posY;

                    indicatorRect = new Rect((int) (margin + of), (int) (textY - h), (int) (textX + indicatorSize), (int) (textY + h));

                    break;
                case BOTTOM:
                    posY = margin;
                    posX = indicatorSize * 2.0f;
                    baseRotation = 180.0f;

                    pivotOffsetX = 0.0f;
                    pivotOffsetY = of;

                    backgroundRect = new Rect(0, 0, (int) (CalibrationLevel.this.Width - margin), (int) margin);

                    textX = posX;
                    textY = posY + textOffset;

                    indicatorRect = new Rect((int) (posX - h), (int) (posY + of), (int) (posX + h), (int) (posY + of + h));

                    break;
            }

            loadAngle();
        }

        /**
         * Same easing as the plane dots. The strip and text share one color that fades by factor
         * 0.1 toward targetColor, and the circle radius moves 30% of the gap, at least 1 px.
         */
        void animate(float angle) {
             textRotation = angle;

            if (targetColor != textPaint.getColor()) {
                int color = colorChange(0.1f, textPaint.getColor(), targetColor);
                textPaint.setColor(color);
                fillPaint.setColor(color);
            }

            if (targetSize != currentSize) {
                float df = (targetSize - currentSize) * 0.3f;

                if (Math.abs(df) < 1.0f) {
                    if (df > 0)
                        df = 1.0f;
                    else
                        df = -1.0f;
                }

                currentSize = (int) (currentSize + df);
            }
        }

        /**
         * Reads this edge's stored angle; called at construction and from the calibration
         * callbacks.
         */
        void loadAngle() {

            calibratedAngle = settings.getLevelCalibration(orientation);
        }

        /**
         * The circle and tilted lit rectangle appear only for the active orientation, while the
         * strip and value text are drawn for every edge.
         */
        void drawEdge(Canvas canvas) {
            if (orientation == CalibrationLevel.this.orientation) {
                canvas.drawCircle(posX, posY, currentSize, textPaint);

                canvas.save();

                canvas.rotate(deviceAngle + baseRotation, posX + pivotOffsetX, posY + pivotOffsetY);
                canvas.drawRect(indicatorRect, lightPaint);

                canvas.restore();
            }

            canvas.drawRect(backgroundRect, fillPaint);

            drawRotatedText(canvas, textPaint, valueText, textX, textY, textRotation);
        }

        /**
         * angle is the live device angle. The active edge grows, takes its base color and writes
         * its stored angle into the center circle's valueText. That write needs
         * CalibrationLevel.this because this class has its own valueText. It also blanks labelText
         * and shows the live angle plus baseRotation. Idle edges shrink and show the stored angle,
         * and they turn gray only when that angle is exactly 0.
         */
        void updateEdge(float angle, EOrientation or) {

            deviceAngle = angle;
            String text;

            if (orientation == or) {
                targetSize = indicatorSize;
                targetColor = baseColor;
                CalibrationLevel.this.valueText = String.format("%.1f", calibratedAngle) + "°";
                labelText = " ";

                // Folds the sum back into range when it passes ±180. For example, 120 + 90 = 210
                // becomes -150, and -120 - 90 = -210 becomes 150.
                float result = deviceAngle + baseRotation;

                if (result > 180.0f)
                    result = result - 180.0f - 180.0f;
                else if (result < -180.0f)
                    result = result + 180.0f + 180.0f;

                text = String.format("%.1f", result) + "°";
            }

             else {
                 targetColor = calibratedAngle == 0.0f ? notCalibrationColor : lightColor;
                targetSize = 0.0f;
                text = String.format("%.1f", calibratedAngle) + "°";
            }
             valueText = text;
        }
    }
}
