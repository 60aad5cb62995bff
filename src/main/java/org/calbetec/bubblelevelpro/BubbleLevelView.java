/*
 * Draws a spirit level with two faces: a vertical dial whose split arcs sweep by the current
 * balance angle, and a flat plane view with a bubble that moves by pitch and roll. A 20 ms task
 * eases the shown angles toward the sensor values held by the base class, then redraws.
 * Orientation events pick which face is shown unless a mode is locked, and taps cycle the
 * inclines, angle and lock modes of the active face. When the reading settles and is aligned,
 * colors fade toward the "aligned" palette and a sound plays at most every 1.5 s. onResume starts
 * the loop, sound and ruler; onPause stops them.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import org.calbetec.bubblelevelpro.BubbleLevel.InvertStateButton;

public class BubbleLevelView extends LevelView {

    /**
     * Ruler tick segments, four floats per line (x0, y0, x1, y1), measured down from the top edge;
     * rebuilt by updateScale.
     */
    protected float[] tickLines;
    /**
     * Same ticks as tickLines but measured up from the bottom edge, used when the view is not in
     * RIGHT or TOP orientation and not in plane mode.
     */
    protected float[] planeTickLines;
    protected String[] tickLabels;
    protected float labelX;
    /**
     * Per-label offsets from the top edge plus labelMargin; labelPosY holds the matching offsets
     * from the bottom edge.
     */
    protected float[] labelPosX;
    protected float[] labelPosY;
    protected float labelMargin;
    ListenerOrientation modeListener;

    private boolean scaleEnabled;
    protected float majorTickLength;
    protected float midTickLength;
    protected float minorTickLength;

    /**
     * Optional button that mirrors the current mode; every mode setter checks it for null, so it
     * can be set after construction.
     */
    private InvertStateButton invertButton;
    private String pitchText;
    private String rollText;
    private Point topLabelPos;
    private Point bottomLabelPos;
    private Rect rightRect;
    private Rect leftRect;
    private RectF arcBounds;
    private float textHalfWidth;
    private float textHalfHeight;
    private float[] crossLines;
    private float[] planeLines;
    private float[] centerLine;
    private Paint linePaint;
    private Paint centerPaint;
    private Paint labelPaint;
    private Paint ballPaint;
    private Paint accentPaint;
    private Paint textPaint;
    // color
    private int lineColor;
    private int lockedColor;
    private int backgroundColor;
    private int activeColor;
    private int tiltColor;
    private int flatColor;
    private int highlightColor;
    private int accentColor;
    private int outerRadius;
    /**
     * Eased pitch and folded roll shown by the plane view; they move toward the sensor values a
     * fraction at a time rather than jumping.
     */
    private float planePitch = 0;
    private float planeRoll = 0;
    /**
     * Tilt captured when ANGLE mode starts; angleOffset is the eased tilt measured from it, kept
     * within one turn.
     */
    private float angleBase;
    private float angleOffset;

    private float ballX;
    private float ballY;

    private Sound soundPlayer;
    private int soundId;
    private String leftLabel = "";
    private String rightLabel = "";
    /**
     * Eased dial angle in degrees, kept in [-180, 180] by the wrap in updateVertical.
     */
    private float tiltAngle = 7.0f;

    private VerticalMode verticalMode = VerticalMode.INCLINE;
    private PlaneMode planeMode = PlaneMode.INCLINE;
    private DisplayMode displayMode = DisplayMode.VERTICAL;
    /**
     * While true, onOrientationChanged leaves displayMode alone, so a locked or angle reading
     * cannot be swapped for the other face.
     */
    private boolean modeLocked = false;
    /**
     * Shared by updateBallColor and updateLockColor so both faces share one 1500 ms sound
     * throttle.
     */
    private long lastBeepTime = 0;
    private int ballRadius;
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * Frame loop: measures the real time since the previous run so easing speed does not depend on
     * how late the post fires.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            int updateTime = (int) (System.currentTimeMillis()-lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
            switch (displayMode) {

                case VERTICAL:
                    // In LOCK mode the update is skipped, which freezes the shown angle and labels
                    // while drawing continues.
                    if (verticalMode != VerticalMode.LOCK)
                        updateVertical(updateTime);
                    break;
                case PLANE:
                    if (planeMode != PlaneMode.LOCK)
                        updatePlane(updateTime);
                    break;
            }
            // Reschedules itself every 20 ms; onPause removes it and onResume removes then posts
            // it, so only one loop runs at a time.
            postDelayed(this, 20);

            invalidate();
        }
    };

    /**
     * The tick lengths set here are replaced by dp-scaled values inside init.
     */
    public BubbleLevelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        pitchText = "";
        rollText = "";
        scaleEnabled = false;
        majorTickLength = 25f;
        midTickLength = 10f;
        minorTickLength = 5f;
        init(context);
    }

    /**
     * Copies the palette from settings into the color fields and paints; backgroundColor and
     * highlightColor both start as the landing color. Runs at the end of init, where orientation
     * was just set to TOP, so the else branch is taken then.
     */
    private void getSetting() {
        lineColor = settings.getVerticalColor();
        accentColor = settings.getVerticalAngleColor();
        lockedColor = settings.getVerticalCenterColor();
        backgroundColor = highlightColor = settings.getLandingColor();
        activeColor  = settings.getLandingCenterColor();
        flatColor = settings.getLandingCircleColor();
        tiltColor = settings.getLandingCircleCenterColor();

        linePaint.setColor(lineColor);
        accentPaint.setColor(accentColor);
        labelPaint.setColor(highlightColor);
        ballPaint.setColor(flatColor);
        if(orientation == EOrientation.LANDING) {
            centerPaint.setColor(lineColor);
            textPaint.setColor(highlightColor);
        }
        else {
            centerPaint.setColor(highlightColor);
            textPaint.setColor(lineColor);
        }
    }

    /**
     * Eases planePitch and planeRoll toward the sensor values and places the bubble from them.
     */
    private void updatePlane(int updateTime) {
        float baseDiff = pitch - this.planePitch;
        // Folds roll into [-90, 90] so an upside-down reading still maps onto the plane: 120
        // becomes 60 and -120 becomes -60.
        float tempAngle = roll > 90 ? 180 - roll : roll;
        float offDiff = (roll < -90 ? -180 - roll : tempAngle) - this.planeRoll;
        
        // Fraction of the gap closed this frame: large gaps over 25° close in about 300 ms, small
        // ones in about 700 ms. With 20 ms frames that is 20/300 ≈ 0.067 or 20/700 ≈ 0.029 of the
        // gap; a frame 300 or 700 ms late or more keeps 1 and jumps straight to the target.
        float usedTime = 1;
        if (Math.abs(baseDiff)>25 || Math.abs(offDiff)>25) {
            if (updateTime<300) usedTime = updateTime/300f;
        }
        else {
            if (updateTime<700) usedTime = updateTime/700f;
        }
        this.planePitch += baseDiff * usedTime;
        this.planeRoll += offDiff * usedTime;
        this.rollText = this.convertText(this.planeRoll);
        this.pitchText = this.convertText(this.planePitch);

        // The offset is centerY times sin(pitch), so 30° pitch puts ballY at 1.5 × centerY and 0°
        // at the center.
        double radianBase = Math.sin(Math.toRadians(this.planePitch));
        double radianOffset = Math.sin(Math.toRadians(this.planeRoll));
        this.ballY = (float)(this.centerY + this.centerY * radianBase);
        this.ballX = (float)(this.centerX + this.centerX * radianOffset);
        // Counts as aligned only when the eased values are within 0.2° of the reading and the
        // orientation check passes, so the color change and sound wait for the bubble to settle.
        boolean accurate = Math.abs(offDiff) < 0.2 && Math.abs(baseDiff) < 0.2 && orientation.isAligned(planePitch, planeRoll, balance);
        this.updateBallColor(accurate);
    }

    /**
     * Builds the paints and fixed geometry once from Width, Height, centerX, centerY,
     * lineCrossWidth and fontSize as they stand now, then loads colors and resets both modes to
     * INCLINE.
     */
    private void init(Context context) {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(fontSize);
        linePaint.setTypeface(face);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(lineStroke);
        linePaint.setTextAlign(Paint.Align.CENTER);
        // linePaint and the three XOR paints below combine with what is already on the canvas
        // instead of covering it.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.GREEN);
        accentPaint.setTextSize(fontSize);
        accentPaint.setTypeface(face);
        accentPaint.setTextAlign(Paint.Align.CENTER);
        // Five short segments: marks at the right, top and bottom edges and a small cross at the
        // center, each lineCrossWidth long.
        crossLines = new float[]{
                // right edge mark
                Width - this.lineCrossWidth,
                centerY,
                Width,
                centerY,
                // horizontal center mark
                centerX - lineCrossWidth / 2,
                centerY,
                centerX + lineCrossWidth / 2,
                centerY,
                // top edge mark
                centerX,
                0.0f,
                centerX,
                lineCrossWidth,
                // bottom edge mark
                centerX,
                Height - lineCrossWidth,
                centerX,
                Height,
                // vertical center mark
                centerX,
                centerY - lineCrossWidth / 2,
                centerX,
                centerY + lineCrossWidth / 2
        };
        Rect textRect = new Rect();
        // Measures the widest expected label (six characters) to size the offsets that place the
        // dial labels beside the center.
        linePaint.getTextBounds("-99.9°", 0, 6, textRect);
        textHalfHeight = textRect.height() / 2.0f;
        textHalfWidth = textRect.width() * 0.55f;
        // Half the view diagonal, so the dial arcs reach every corner of the view.
        int curHyp = (int) Math.sqrt(Math.pow(this.centerY, 2.0) + Math.pow(this.centerX, 2.0));
        this.rightRect = new Rect(
                (int) this.centerX,
                0,
                Width,
                Height);
        leftRect = new Rect(
                0,
                0,
                (int) this.centerX,
                Height);
        this.arcBounds = new RectF(
                this.centerX - curHyp,
                this.centerY - curHyp,
                this.centerX + curHyp,
                this.centerY + curHyp);
        // Set before getSetting runs, so the initial paint choice uses the non-LANDING branch.
        this.orientation = EOrientation.TOP;
        this.angleBase = 0.0f;
        this.rotateTextAngle = 0.0f;
        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize(fontSize);
        this.labelPaint.setTypeface(this.face);
        this.labelPaint.setColor(Color.MAGENTA);
        this.labelPaint.setStrokeWidth(lineStroke);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        this.ballPaint = new Paint();
        this.ballPaint.setAntiAlias(true);
        this.ballPaint.setColor(Color.BLUE);
        this.ballPaint.setStrokeWidth(lineStroke);
        this.ballPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        // Edge marks for the plane view: the right mark plus the top and bottom marks, without the
        // center cross.
        this.planeLines = new float[]{
                // right edge mark
                Width - this.lineCrossWidth,
                this.centerY,
                Width,
                this.centerY,
                // top and bottom edge marks
                this.centerX,
                0.0f,
                this.centerX,
                this.lineCrossWidth,
                this.centerX,
                Height - this.lineCrossWidth,
                this.centerX,
                Height,
        };

        // One horizontal mark at the left edge on the center line; drawn only when the ruler is
        // off, since the ruler occupies that edge.
        this.centerLine = new float[]{
                0, this.centerY,
                lineCrossWidth, this.centerY};

        topLabelPos = new Point(
                (int) (this.centerX + this.centerX / 2.0f),
                (int) (this.centerY / 2.0f - this.fontSize / 2.0f));
        bottomLabelPos = new Point(
                (int) (this.centerX / 2.0f),
                (int) (this.centerY + this.centerY / 2.0f + this.fontSize + this.fontSize / 2));

        ballRadius = (int) Utils.dpToPx(context, 100);
        // The outer ring is 4% larger than the bubble, so a centered bubble leaves a thin ring
        // around it.
        outerRadius = (int)(ballRadius * 1.04);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.YELLOW);
        centerPaint.setStyle(Paint.Style.FILL);

        majorTickLength    = Utils.dpToPx(getContext(), 25.0f);
        midTickLength      = Utils.dpToPx(getContext(), 15.0f);
        minorTickLength    = Utils.dpToPx(getContext(), 8.0f);

        labelX = Utils.dpToPx(context, 22);
        labelMargin = Utils.dpToPx(context, 12);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(Utils.spToPx(context, 25f));
        textPaint.setTypeface(face);
        textPaint.setStrokeWidth(lineStroke);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        getSetting();
        setOnTouchListener(this);
        setVerticalMode(VerticalMode.INCLINE);
        setPlaneMode(PlaneMode.INCLINE);
    }

    /**
     * Eases tiltAngle toward balance along the shorter way around ±180, then updates the labels
     * and lock color.
     */
    private void updateVertical(int updateTimeInMillis) {
        // Chooses the shorter direction across the ±180 seam. balance 170 with tilt -170 gives
        // -180 - 10 + 170 = -20, so the tilt goes down through -180. balance -170 with tilt 170
        // gives (-170 + 360) - 170 = 20, so it goes up through 180. Otherwise it is balance minus
        // tilt.
        double angleChange = balance > 90.0f && tiltAngle < -90.0f ?
                -180.0f - (180.0f - balance) - tiltAngle :
                (balance < -90.0f && tiltAngle > 90.0f ?
                        balance + 180.0f + 180.0f :
                        balance) - tiltAngle;

        // Gaps over 30° close in about 400 ms, others in about 700 ms; a frame at least that late
        // keeps 1 and jumps to the target.
        float usedTime = 1;
        if (Math.abs(angleChange)>30) {
            if (updateTimeInMillis < 400) usedTime = updateTimeInMillis/400f;
        }
        else {
            if (updateTimeInMillis < 700) usedTime = updateTimeInMillis/700f;
        }

        this.tiltAngle += angleChange * usedTime;
        // Wraps an overshoot past ±180, e.g. 190 becomes -170 and -190 becomes 170.
        if (this.tiltAngle > 180.0f) this.tiltAngle = -180.0f + (this.tiltAngle - 180.0f);
        else if (this.tiltAngle < -180.0f) this.tiltAngle = 180.0f + (this.tiltAngle + 180.0f);
        // ANGLE mode measures the tilt from angleBase and keeps the result in [-180, 180). With
        // base 150, tilt -170 is below -30, so it becomes 190 and the offset is 40. With base
        // -150, tilt 170 is above 30, so the offset is 170 - 360 + 150 = -40.
        if (this.verticalMode == VerticalMode.ANGLE) {
            if (this.angleBase > 0.0f) {
                this.angleOffset = this.angleBase - 180.0f;
                float current = this.tiltAngle;
                if (current < this.angleOffset) current += 360;
                this.angleOffset = current - this.angleBase;
            } else {
                this.angleOffset = this.angleBase + 180.0f;
                if (this.tiltAngle > this.angleOffset)
                    this.angleOffset = -180.0f - (180.0f - this.tiltAngle) - this.angleBase;
                else
                    this.angleOffset = this.tiltAngle - this.angleBase;
            }
            this.rightLabel = this.convertText(angleOffset);
        } else {
            // Outside ANGLE mode the text rotation follows the tilt, and the left label shows the
            // base class correctBalance.
            if (this.checkOrientation(this.tiltAngle)) {
                this.changeRotateText();
            }
            this.leftLabel = this.convertText(correctBalance);
            // Aligned only when the eased tilt is within 0.2° of the reading and the orientation
            // check passes.
            boolean verticalAligned = Math.abs(angleChange) < 0.2 && orientation.isAligned(pitch, roll, tiltAngle);
            this.updateLockColor(verticalAligned);
        }
    }

    /**
     * Plane face: background, the two angle readouts, the outer ring, edge marks, then the bubble.
     * The ring and bubble share the XOR ball paint, so where they overlap they cancel rather than
     * stack.
     */
    private void drawBubbleLevel(Canvas canvas) {
        canvas.drawColor(this.backgroundColor);
        canvas.drawText(this.rollText, 0, this.rollText.length(), this.bottomLabelPos.x, this.bottomLabelPos.y, this.labelPaint);
        canvas.drawText(this.pitchText, 0, this.pitchText.length(), this.topLabelPos.x, this.topLabelPos.y, this.labelPaint);
        canvas.drawCircle(this.centerX, this.centerY, this.outerRadius, this.ballPaint);
        canvas.drawLines(this.planeLines, this.ballPaint);
        if(!scaleEnabled) canvas.drawLines(centerLine, this.linePaint);
        canvas.drawCircle(this.ballX, this.ballY, this.ballRadius, this.ballPaint);

    }

    /**
     * Vertical face: half the view is filled, and two wedges from the diagonal-sized arc sweep by
     * correctBalance from opposite sides, so the fill boundary tilts with the level. RIGHT
     * orientation swaps halves and start angles.
     */
    private void drawVerticalDial(Canvas canvas) {
        canvas.drawRect(this.currentOrientation != EOrientation.RIGHT ? this.rightRect : this.leftRect, this.linePaint);
        canvas.drawArc(this.arcBounds, this.currentOrientation != EOrientation.RIGHT ? 90.0f : 270.0f, this.correctBalance, true, this.linePaint);
        canvas.drawArc(this.arcBounds, this.currentOrientation != EOrientation.RIGHT ? 270.0f : 90.0f, this.correctBalance, true, this.linePaint);

        // In ANGLE and LOCK modes, accent wedges continue past the balance wedges by angleOffset
        // to show the measured angle.
        if (this.verticalMode != VerticalMode.INCLINE) {
            canvas.drawArc(this.arcBounds, this.correctBalance + (this.currentOrientation != EOrientation.RIGHT ? 90.0f : 270.0f), this.angleOffset, true, this.accentPaint);
            canvas.drawArc(this.arcBounds, this.correctBalance + (this.currentOrientation != EOrientation.RIGHT ? 270.0f : 90.0f), this.angleOffset, true, this.accentPaint);
        }
        canvas.drawLines(this.crossLines, this.linePaint);
        if(!scaleEnabled) canvas.drawLines(this.centerLine, this.linePaint);
        // Outer save undone by the final restore: everything inside it is turned by
        // rotateTextAngle about the center. Each label then gets its own save, rotate and restore,
        // so the turns don't pile up.
        canvas.save();
        canvas.rotate(this.rotateTextAngle, this.centerX, this.centerY);
        float rotateAngle = 0.0f;
        // The offset label is drawn only outside INCLINE, and both labels then turn by the extra
        // angleOffset so they line up with the accent wedge.
        if (this.verticalMode != VerticalMode.INCLINE) {
            rotateAngle = angleOffset;

            canvas.save();
            canvas.rotate(correctBalance + rotateAngle, centerX + textHalfWidth, centerY + textHalfWidth + textHalfHeight);
            canvas.drawText(this.rightLabel, 0, this.rightLabel.length(), this.centerX + this.textHalfWidth, this.centerY + this.textHalfWidth + this.textHalfHeight, this.linePaint);
            canvas.restore();
        }

        canvas.save();
        canvas.rotate(correctBalance + rotateAngle, centerX - textHalfWidth, centerY - textHalfWidth + textHalfHeight);
        canvas.drawText(this.leftLabel, 0, this.leftLabel.length(), this.centerX - this.textHalfWidth, this.centerY - this.textHalfWidth + this.textHalfHeight, this.linePaint);
        canvas.restore();
        canvas.restore();

    }

    /**
     * Rebuilds the ruler from settings; runs on each resume. When the ruler is off it returns
     * early and the arrays keep their previous contents.
     */
    private void updateScale() {
        this.scaleEnabled = settings.isLevelShowRuler();
        if (!this.scaleEnabled) return;
        float unitSize = 1.0f;
        int unit = 1;
        switch (settings.getMeasure()) {

            // CM: one tick per millimeter and a label every 10 ticks; INCH: one tick per eighth
            // inch and a label every 8. Both are scaled by the user's calibration factor.
            case CM:
                unit = 10;
                unitSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics()) *  settings.getRulerCalibration(); // one millimeter
                break;
            case INCH:
                unit = 8;
                unitSize = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, getResources().getDisplayMetrics()) / unit) *  settings.getRulerCalibration(); // one eighth of an inch
                break;
        }
        // Ticks that fit the view height. For example, Height 1600 with unitSize 10 gives 160
        // ticks and 160/10 + 1 = 17 labels, numbered 0 to 16.
        int tickCount = (int) (Height / unitSize);
        tickLines = new float[4 * tickCount];
        planeTickLines = new float[4 * tickCount];
        tickLabels = new String[tickCount / unit + 1];
        labelPosX = new float[tickCount / unit + 1];
        labelPosY = new float[tickCount / unit + 1];

        int i, baseI4;
        for (i = 0; i < tickLabels.length; i++) {
            float lineSize = unitSize * i * unit; //Yaw label position
            tickLabels[i] = String.valueOf(i);
            labelPosX[i] = lineSize + labelMargin;
            labelPosY[i] = Height - lineSize - labelMargin;
        }
        for (i = 0; i < tickCount; i++) {
            // Major tick on each labeled step, mid tick halfway between (every 5 mm or every
            // quarter inch), minor tick otherwise; the cast truncates the length to whole pixels.
            float tickMarkSize = (int) (i % (unit) == 0 ? majorTickLength : ((i % (unit >> 1) == 0) ? midTickLength : minorTickLength));
            baseI4 = 4 * i;
            float lineSize = unitSize * i; // yaw lines
            tickLines[baseI4 + 0] = 0;
            tickLines[baseI4 + 1] = lineSize;
            tickLines[baseI4 + 2] = tickMarkSize;
            tickLines[baseI4 + 3] = lineSize;
            planeTickLines[baseI4 + 0] = 0;
            planeTickLines[baseI4 + 1] = Height - lineSize;
            planeTickLines[baseI4 + 2] = tickMarkSize;
            planeTickLines[baseI4 + 3] = Height - lineSize;
        }

    }

    /**
     * Fades the background and bubble colors toward the aligned or normal palette, calling
     * colorChange with 0.1 each frame while they differ. Plays the level sound when aligned, at
     * most once every 1500 ms.
     */
    private void updateBallColor(boolean verticalAligned) {
        int ballColor = ballPaint.getColor();
        int bgDest;
        int ballDest;
        if (verticalAligned) {
            bgDest = activeColor;
            ballDest = tiltColor;
            if(soundPlayer!=null) {
                long time = System.currentTimeMillis();
                if((time - lastBeepTime) > 1500) {
                    lastBeepTime = time;
                    soundPlayer.playSound(soundId);
                }
            }
        }
        else {
            bgDest = highlightColor;
            ballDest = flatColor;
        }
        if(backgroundColor!= bgDest) backgroundColor = colorChange(0.1f, backgroundColor, bgDest);
        if(ballColor!= ballDest) {
            ballColor = colorChange(0.1f, ballColor, ballDest);
            this.ballPaint.setColor(ballColor);
        }
    }

    /**
     * Vertical counterpart of updateBallColor: fades the line color toward lockedColor when
     * aligned and back to lineColor otherwise, with the same sound throttle.
     */
    private void updateLockColor(boolean verticalAligned) {
        int lockColor = linePaint.getColor();
        int lockDest;
        if (verticalAligned) {
            lockDest = lockedColor;
            if(soundPlayer!=null) {
                long time = System.currentTimeMillis();
                if((time - lastBeepTime) > 1500) {
                    lastBeepTime = time;
                    soundPlayer.playSound(soundId);
                }
            }
        }
        else {
            lockDest = lineColor;
        }

        if (lockColor != lockDest)
        {
            linePaint.setColor(colorChange(0.1f, lockColor, lockDest));
        }
    }

    /**
     * Plane modes: LOCK sets modeLocked so orientation events cannot switch faces, and the
     * optional button shows the state.
     */
    private void setPlaneMode(PlaneMode mode) {
        planeMode = mode;
        switch(mode) {
            case INCLINE:
                modeLocked = false;
                if (invertButton != null)
                    invertButton.setState(InvertStateButton.State.NOTHING, EOrientation.LANDING);
                break;
            case LOCK:
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(InvertStateButton.State.LOCK, EOrientation.LANDING);
                break;
        }

    }

    /**
     * ANGLE stores the current tilt as angleBase, so the offset starts near zero and grows as the
     * device turns. INCLINE clears the base and the lock.
     */
    private void setVerticalMode(VerticalMode mode) {
        verticalMode = mode;
        switch(mode) {
            case INCLINE:
                angleBase = 0;
                modeLocked = false;
                if (invertButton != null)
                    invertButton.setState(InvertStateButton.State.NOTHING, EOrientation.TOP);
                break;
            case ANGLE:
                angleBase = tiltAngle;
                leftLabel = convertText(correctBalance);
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(InvertStateButton.State.ANGLE, EOrientation.TOP);
                break;
            case LOCK:
                modeLocked = true;
                if (invertButton != null)
                    invertButton.setState(InvertStateButton.State.LOCK, EOrientation.TOP);
                break;
        }
    }

    public void setInvertStateButton(InvertStateButton btn){
        invertButton = btn;
    }

    void setModeListener(ListenerOrientation listener){
        modeListener = listener;
    }


    /**
     * Steps the provider through AUTO, VERTICAL, PLANE and back to AUTO, then saves the result in
     * settings. Without a provider it returns AUTO and saves nothing.
     */
    public EOrientationMode cycleOrientationMode() {
        if (provider == null) {
            return EOrientationMode.AUTO;
        }
        switch (provider.getOrientationMode()) {
            case AUTO:
                provider.setOrientationMode(EOrientationMode.VERTICAL);
                break;
            case VERTICAL:
                provider.setOrientationMode(EOrientationMode.PLANE);
                break;
            case PLANE:
                provider.setOrientationMode(EOrientationMode.AUTO);
                break;
        }
        EOrientationMode mode = provider.getOrientationMode();
        settings.setLevelOrientationMode(mode);
        return mode;
    }

    /**
     * Chooses the top-down or bottom-up ruler from the orientation, with plane mode always
     * top-down. Labels turn with the dial text only in the vertical face.
     */
    protected void drawScale(Canvas canvas)  {

        int x = 0;
        if (currentOrientation == EOrientation.RIGHT || currentOrientation == EOrientation.TOP || displayMode == DisplayMode.PLANE) {
            canvas.drawLines(this.tickLines, displayMode == DisplayMode.PLANE ? labelPaint : linePaint);
            while (x < this.tickLabels.length) {
                drawRotatedText(canvas, textPaint, this.tickLabels[x], labelX, this.labelPosX[x], displayMode == DisplayMode.VERTICAL ? rotateTextAngle : 0);
                x += 1;
            }
        }
        else {
            canvas.drawLines(this.planeTickLines, displayMode == DisplayMode.PLANE ? labelPaint : linePaint);
            while (x < this.tickLabels.length) {
                drawRotatedText(canvas, textPaint, this.tickLabels[x], labelX, this.labelPosY[x], displayMode == DisplayMode.VERTICAL ? rotateTextAngle : 0);
                x += 1;
            }
        }
    }

    /**
     * Tap cycles the active face's mode: vertical goes INCLINE, ANGLE, LOCK and back; plane
     * toggles INCLINE and LOCK. A toast confirms lock and unlock.
     */
    @Override
    protected void onDisplayClick() {
        switch(displayMode) {
            case VERTICAL:
                VerticalMode nextVMode;
                switch (verticalMode) {
                    case INCLINE:
                        nextVMode = VerticalMode.ANGLE;
                        break;
                    case ANGLE:
                        nextVMode = VerticalMode.LOCK;
                        Toast.makeText(getContext(), getContext().getString(R.string.lock), Toast.LENGTH_SHORT).show();
                        break;
                    case LOCK:
                        nextVMode = VerticalMode.INCLINE;
                        Toast.makeText(getContext(), getContext().getString(R.string.unlock), Toast.LENGTH_SHORT).show();
                        break;
                    default: return;
                }
                setVerticalMode(nextVMode);
                break;
            case PLANE:
                PlaneMode nextPMode;
                switch (planeMode) {
                    case INCLINE:
                        nextPMode = PlaneMode.LOCK;
                        Toast.makeText(getContext(), getContext().getString(R.string.lock), Toast.LENGTH_SHORT).show();
                        break;
                    case LOCK:
                        nextPMode = PlaneMode.INCLINE;
                        Toast.makeText(getContext(), getContext().getString(R.string.unlock), Toast.LENGTH_SHORT).show();
                        break;
                    default: return;
                }
                setPlaneMode(nextPMode);
                break;
        }
    }

    /**
     * Draws only the active face, then the ruler on top when it is enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.displayMode == DisplayMode.VERTICAL) {
            drawVerticalDial(canvas);
        } else {
            this.drawBubbleLevel(canvas);
        }

        if (scaleEnabled) drawScale(canvas);

    }

    /**
     * Picks the face unless a mode is locked. In AUTO, the plane face is shown only while the
     * device reports LANDING and the vertical face otherwise. The base handler runs in every case.
     */
    @Override
    public void onOrientationChanged(EOrientation fromOrientation, float pitch, float roll, float balance) {
        if (!modeLocked) {
            switch (this.provider.orientationMode) {
                case AUTO:
                    if(displayMode == DisplayMode.PLANE && fromOrientation != EOrientation.LANDING)
                    {
                        displayMode = DisplayMode.VERTICAL;
                    }
                    else if(displayMode == DisplayMode.VERTICAL && fromOrientation == EOrientation.LANDING)
                    {
                        displayMode = DisplayMode.PLANE;
                    }
                    break;
                case VERTICAL:
                    displayMode = DisplayMode.VERTICAL;
                    break;
                case PLANE:
                    displayMode = DisplayMode.PLANE;
                    break;
            }
        }
        super.onOrientationChanged(fromOrientation, pitch, roll, balance);
    }

    @Override
    public void onOrientationModeChanged(EOrientationMode orientationMode) {
        if(modeListener!=null) modeListener.onModeChanged(orientationMode);
        // Resetting both modes to INCLINE also clears modeLocked, so the new orientation mode
        // takes effect at once.
        this.setVerticalMode(VerticalMode.INCLINE);
        this.setPlaneMode(PlaneMode.INCLINE);
    }

    /**
     * Stops the frame loop and releases the sound player; onResume creates a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeCallbacks(updateTask);
        soundPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches this view to a software layer, so the XOR and SRC_OUT paints are drawn by the
        // software renderer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if(provider!=null)
        {
            // Restores the orientation mode the user last chose through cycleOrientationMode.
            provider.setOrientationMode(settings.getLevelOrientationMode());
        }

        // Removing before posting keeps repeated resumes from starting a second loop.
        removeCallbacks(updateTask);
        post(updateTask);

        soundPlayer = new Sound();
        soundPlayer.initializeIfEnabled(getContext());
        soundId = soundPlayer.loadSound(getContext(), R.raw.snd_level, 2);
        // The ruler is rebuilt here so changes to the measure or calibration settings apply when
        // the view comes back.
        this.updateScale();
    }

    /**
     * Notified by onOrientationModeChanged when the provider's orientation mode changes.
     */
    public interface ListenerOrientation {
        void onModeChanged(EOrientationMode orientationMode);
    }

    enum PlaneMode {
        INCLINE, LOCK
    }

    enum VerticalMode {
        INCLINE, ANGLE, LOCK
    }

    enum DisplayMode {
        VERTICAL, PLANE
    }

}
