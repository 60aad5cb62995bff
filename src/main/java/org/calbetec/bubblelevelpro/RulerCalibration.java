/*
 * Draws a ruler with tick marks along both edges of two bands, and lets a vertical drag change the
 * scale coefficient, shown with two decimals beside the ticks. Sizes, scale bounds, divisions and
 * unitSize come from the Ruler base class. setup builds the paints and tick arrays once, and
 * layoutTicks refills those arrays whenever scale or the measured size changes. Touch input flows
 * through PointerTracker, which updates scale, has the base class recompute the unit size, lays
 * the ticks out again and redraws. All drawing happens on a canvas rotated 90 degrees about the
 * view centre.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import org.calbetec.bubblelevelpro.Ruler.EMeasure;
import org.calbetec.bubblelevelpro.Ruler.Ruler;

public class RulerCalibration extends Ruler implements View.OnTouchListener {

    /**
     * Follows one pointer at a time: the finger that went down first owns the drag, and moves from
     * other pointers are ignored.
     */
    class PointerTracker {
        int activePointerId = -1;
        float lastY;

        void onPointerDown(int p, float x, float y) {
            activePointerId = p;
            lastY = y;
        }

        void onPointerMove(int p, float x, float y) {
            if (activePointerId != p) return;

            // Each pixel of vertical movement changes scale by 0.0007; dragging 100 px down raises
            // it by 0.07, and the result is clamped to minScale..maxScale.
            scale -= (lastY - y) * 0.0007f;
            if(scale < minScale) scale = minScale;
            if(scale > maxScale) scale = maxScale;
            // Unit size must be recomputed before layoutTicks, which spaces the ticks by unitSize.
            updateUnitSize();
            // lastY is updated so the next move applies only its own increment.
            lastY = y;
            layoutTicks();
            invalidate();
        }

        void onPointerUp(int p) {
            // Only the tracked pointer's lift ends the drag.
            if (activePointerId == p) activePointerId = -1;
            invalidate();
        }

        void reset() {
            activePointerId = -1;
            invalidate();
        }
    }

    /**
     * Texts drawn in onDraw; valueText is refreshed by layoutTicks, the two labels are loaded from
     * resources in setup.
     */
    private String valueText = "", coefficientLabel = "", calibrationLabel = "";
    private float
            originX, originY, actionBarHeight,
            rulerLength, rulerThickness, unitNumbersOffset, sectionHeight,
            textPadding, labelBaselineBottom, labelBaselineTop,
            majorTickLength, halfTickLength, minorTickLength,
            strokeWidth, minorStrokeWidth, labelWidth, labelHalfHeight;
    private int totalTicks, primaryColor, redColor, grayColor;
    private Paint linePaint, gridPaint, indicatorPaint, unitPaint, numberPaint, labelPaint, valuePaint;
    /**
     * Each array holds x0, y0, x1, y1 per line for Canvas.drawLines; major arrays have one line
     * per label, minor arrays one per remaining tick.
     */
    private float[]
            minorTopLines, majorTopLines, minorTopEndLines, majorTopEndLines,
            minorBottomLines, majorBottomLines, minorBottomStartLines, majorBottomStartLines;
    protected Typeface typeface;
    private PointerTracker pointerTracker = new PointerTracker();
    private String[] labels;
    private float[] labelXs;

    public RulerCalibration(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {

        // Starting sizes come from the base class; onMeasure later replaces the thickness with the
        // measured height.
        rulerLength = viewWidth;
        rulerThickness = viewHeight;

        measure = settings.getMeasure();

        // get the actionBar height size according to the current theme
        TypedValue tv = new TypedValue();
        // actionBarHeight stays zero when the theme has no action bar size, which only moves the
        // calibration label.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        typeface = ResourcesCompat.getFont(context, R.font.opensans_condlight);
        strokeWidth = Utils.dpToPx(context, 1);
        minorStrokeWidth = Utils.dpToPx(context, .7f);
        majorTickLength = Utils.dpToPx(context, 25);
        halfTickLength = Utils.dpToPx(context, 20);
        minorTickLength = Utils.dpToPx(context, 15);
        textPadding = Utils.dpToPx(context, 20);
        marginLeft = Utils.dpToPx(context, 2);
        // Centres the ruler on the view: originX lies half the thickness left of centre, shifted
        // by marginLeft, and originY lies half the length above centre.
        originX = centerX - (rulerThickness / 2) + marginLeft;
        originY = centerY - (rulerLength / 2);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        redColor = ContextCompat.getColor(context, R.color.red);
        grayColor = ContextCompat.getColor(context, R.color.gray);
        int blackColor = ContextCompat.getColor(context, R.color.black_54);
        float unitTextSize = Utils.spToPx(context, 25), unitNumbersTextSize = Utils.spToPx(context, 35), valueTextSize = Utils.spToPx(context, 20);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(primaryColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(grayColor);
        gridPaint.setStrokeWidth(minorStrokeWidth);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(redColor);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setStyle(Paint.Style.FILL);



        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(redColor);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTypeface(typeface);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextSize(unitNumbersTextSize);

        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setColor(grayColor);
        unitPaint.setTypeface(typeface);
        unitPaint.setTextAlign(Paint.Align.RIGHT);
        unitPaint.setTextSize(valueTextSize);

        numberPaint = new Paint();
        numberPaint.setAntiAlias(true);
        numberPaint.setColor(primaryColor);
        numberPaint.setTypeface(typeface);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(unitTextSize);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(blackColor);
        labelPaint.setTypeface(typeface);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(unitNumbersTextSize);

        // Ten units for CM, four otherwise, each split into divisions ticks, plus one closing
        // tick; CM with 10 divisions gives 101 ticks and 11 labels "0" to "10".
        totalTicks = (measure == EMeasure.CM ? 10 : 4) * divisions + 1;
        labels = new String[totalTicks / divisions + 1];
        labelXs = new float[totalTicks / divisions + 1];

        for(int j = 0; j < labels.length; j++) {
            labels[j] = String.valueOf(j);
        }

        majorTopLines = new float[labels.length * 4];
        majorTopEndLines = new float[labels.length * 4];
        majorBottomStartLines = new float[labels.length * 4];
        majorBottomLines = new float[labels.length * 4];
        // Minor arrays take every tick that is not a labelled major one; with 101 ticks and 11
        // labels that is 90 lines.
        minorTopLines = new float[(totalTicks - labels.length) * 4];
        minorTopEndLines = new float[(totalTicks - labels.length) * 4];
        minorBottomStartLines = new float[(totalTicks - labels.length) * 4];
        minorBottomLines = new float[(totalTicks - labels.length) * 4];

        Rect bounds = new Rect();
        // "999" is measured as a wide label; its width sizes the coefficient label offset in
        // onMeasure and its half height centres the numbers on their baselines.
        numberPaint.getTextBounds("999", 0, "999".length(), bounds);
        labelWidth = bounds.width();
        labelHalfHeight = bounds.height() / 2f;
        // Holds until onMeasure computes the offset from the view height.
        unitNumbersOffset = 1;

        // get scale calibration from user preferences
        scale = Settings.getInstance(context).getRulerCalibration();

        coefficientLabel = getResources().getString(R.string.coefficient);
        calibrationLabel = getResources().getString(R.string.calibration);

        // Ticks are laid out once here so the first draw has lines even before onMeasure runs.
        layoutTicks();
        setOnTouchListener(this);
    }

    private void layoutTicks() {

        // The length is split into thirds: the top and bottom thirds carry ticks and labels, and
        // the calibration label sits near the centre.
        sectionHeight = rulerLength / 3f;
        // Label baselines sit mid-band, shifted down by half the text height so the digits centre
        // on the band.
        labelBaselineTop = originY + (sectionHeight / 2) + labelHalfHeight;
        labelBaselineBottom = originY + rulerLength - (sectionHeight / 2) + labelHalfHeight;

        for (int i = 0, j = 0; i < totalTicks; i++) {

            // i counts every tick and j the major ticks already placed, so i - j is the next free
            // slot in the minor arrays; i = 1 with j = 1 writes minor slot 0.
            float x = i * unitSize + originX, length;
            // Every divisions-th tick is major and records a label position.
            if (i % divisions == 0) {
                labelXs[j] = x;
                majorTopLines[(j * 4)] = x;
                majorTopLines[(j * 4) + 1] = originY;
                majorTopLines[(j * 4) + 2] = x;
                majorTopLines[(j * 4) + 3] = originY + majorTickLength;

                majorTopEndLines[(j * 4)] = x;
                majorTopEndLines[(j * 4) + 1] = originY + sectionHeight - majorTickLength;
                majorTopEndLines[(j * 4) + 2] = x;
                majorTopEndLines[(j * 4) + 3] = originY + sectionHeight;

                majorBottomStartLines[(j * 4)] = x;
                majorBottomStartLines[(j * 4) + 1] = originY + rulerLength - sectionHeight;
                majorBottomStartLines[(j * 4) + 2] = x;
                majorBottomStartLines[(j * 4) + 3] = originY + rulerLength - sectionHeight + majorTickLength;

                majorBottomLines[(j * 4)] = x;
                majorBottomLines[(j * 4) + 1] = originY + rulerLength - majorTickLength;
                majorBottomLines[(j * 4) + 2] = x;
                majorBottomLines[(j * 4) + 3] = originY + rulerLength;

                j++;
            } else {
                // The tick halfway between two majors is longer; with 10 divisions, ticks 5, 15,
                // 25 and so on use halfTickLength.
                length = i % (divisions >> 1) == 0 ? halfTickLength : minorTickLength;
                minorTopLines[((i - j) * 4)] = x;
                minorTopLines[((i - j) * 4) + 1] = originY;
                minorTopLines[((i - j) * 4) + 2] = x;
                minorTopLines[((i - j) * 4) + 3] = originY + length;

                minorTopEndLines[((i - j) * 4)] = x;
                minorTopEndLines[((i - j) * 4) + 1] = originY + sectionHeight - length;
                minorTopEndLines[((i - j) * 4) + 2] = x;
                minorTopEndLines[((i - j) * 4) + 3] = originY + sectionHeight;

                minorBottomStartLines[((i - j) * 4)] = x;
                minorBottomStartLines[((i - j) * 4) + 1] = originY + rulerLength - sectionHeight;
                minorBottomStartLines[((i - j) * 4) + 2] = x;
                minorBottomStartLines[((i - j) * 4) + 3] = originY + rulerLength - sectionHeight + length;

                minorBottomLines[((i - j) * 4)] = x;
                minorBottomLines[((i - j) * 4) + 1] = originY + rulerLength - length;
                minorBottomLines[((i - j) * 4) + 2] = x;
                minorBottomLines[((i - j) * 4) + 3] = originY + rulerLength;
            }
        }
        // Refreshed here so the shown coefficient tracks scale; 1.0 shows as "1.00", with the
        // decimal separator from the default locale.
        valueText = String.format("%.2f", scale);
        invalidate();
    }

    /**
     * Reset scale and redisplay lines
     * Override to layout lines after resetting scale
     */
    @Override public void resetScale() {
        // After the base reset, the ticks and value text are rebuilt from the current scale.
        super.resetScale();
        layoutTicks();
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();
        // Everything below is drawn in the rotated frame; the restore at the end undoes the
        // rotation for later drawing.
        canvas.rotate(90, centerX, centerY);

        // One edge line along the full length, plus the two band boundaries at one third and two
        // thirds.
        canvas.drawLine(originX, originY, originX, originY + rulerLength, linePaint);
        canvas.drawLine(originX, originY + sectionHeight, rulerThickness, originY + sectionHeight, linePaint);
        canvas.drawLine(originX, originY + rulerLength - sectionHeight, rulerThickness, originY + rulerLength - sectionHeight, linePaint);
        canvas.drawLines(minorTopLines, gridPaint);
        canvas.drawLines(majorTopLines, linePaint);
        canvas.drawLines(minorTopEndLines, gridPaint);
        canvas.drawLines(majorTopEndLines, linePaint);
        canvas.drawLines(minorBottomStartLines, gridPaint);
        canvas.drawLines(majorBottomStartLines, linePaint);
        canvas.drawLines(minorBottomLines, gridPaint);
        canvas.drawLines(majorBottomLines, linePaint);

        // draw ruler indicators
        canvas.drawRect(originX - marginLeft, originY, originX, originY + rulerLength, valuePaint);

        // draw ruler labels
        for(int i = 1; i < labels.length; i++) {
            // Labels start at index 1, so no "0" is drawn at the origin edge.
            canvas.drawText(labels[i], 0, labels[i].length(), labelXs[i], labelBaselineTop, numberPaint);
            canvas.drawText(labels[i], 0, labels[i].length(), labelXs[i], labelBaselineBottom, numberPaint);
        }

        canvas.drawLine(originX, originY + rulerLength - minorStrokeWidth, rulerThickness, originY + rulerLength - minorStrokeWidth, linePaint);

        // Calibration label near the view centre, shifted by half the action bar height.
        canvas.drawText(calibrationLabel, 0, calibrationLabel.length(), centerX - (actionBarHeight / 2), centerY +  labelHalfHeight, labelPaint);
        // Value and coefficient label share a baseline just above the bottom band; both are
        // right-aligned, the value near the far edge and the label at unitNumbersOffset.
        canvas.drawText(valueText, 0, valueText.length(), originX + rulerThickness - textPadding, originY + rulerLength - sectionHeight - textPadding, valuePaint);
        canvas.drawText(coefficientLabel, 0, coefficientLabel.length(), originX + unitNumbersOffset - textPadding, originY + rulerLength - sectionHeight - textPadding, unitPaint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured height becomes both the ruler thickness and the base class's viewHeight;
        // the width stays the base class's viewWidth.
        rulerThickness = viewHeight = getMeasuredHeight();
        // Leaves room for one label width plus padding on both sides.
        unitNumbersOffset = viewHeight - labelWidth - textPadding * 2;
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
        // Tick arrays and value text are rebuilt after each measure pass.
        layoutTicks();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The masked action tells a secondary finger's lift from the final one, and the action
        // index names the pointer it refers to.
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        final int numPointers = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int ptrId = event.getPointerId(pointerIndex);
                final float ptrX = event.getX(pointerIndex);
                final float ptrY = event.getY(pointerIndex);
                pointerTracker.onPointerDown(ptrId, ptrX, ptrY);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A move event carries all pointers; each goes to the tracker, which acts only on
                // the one it owns.
                for (int p = 0; p < numPointers; p++) {
                    final int ptrId = event.getPointerId(p);
                    final float ptrX = event.getX(p);
                    final float ptrY = event.getY(p);
                    pointerTracker.onPointerMove(ptrId, ptrX, ptrY);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The final lift clears tracking whichever pointer it was.
                pointerTracker.reset();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int ptrId = event.getPointerId(pointerIndex);
                pointerTracker.onPointerUp(ptrId);
                break;
            }
        }

        // Consumes every event so the view keeps receiving the moves of the gesture.
        return true;
    }
}
