/*
 * Draws a full-screen ruler along any of the four screen edges, plus an optional grid. recalculate
 * reloads the settings, then precomputes every tick, label position and grid line into flat float
 * arrays of four values (x0, y0, x1, y1) per line, the layout Canvas.drawLines expects; onDraw
 * only reads those arrays. The horizontal pass fills the data shared by the top and bottom edges,
 * and the vertical pass fills the data shared by the left and right edges. The constructor builds
 * the paints before the first recalculate, because recalculate measures text with measurePaint.
 */
package org.calbetec.bubblelevelpro.Ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class RulerView extends Ruler {

    private Paint majorPaint, minorPaint;
    private Paint measurePaint, largeTextPaint;
    private Paint leftTextPaint, centerTextPaint, rightTextPaint;
    private Paint gridPaint;

    private int primaryColor, blackColor;
    private float majorStrokeWidth, minorStrokeWidth, gridStrokeWidth;

    private float majorTickLength, mediumTickLength, minorTickLength;
    private float textGap = 0;
    private float labelMargin = 0;
    float textHeight;
    float textWidth;
    /**
     * Label cut-offs set in recalculate; onDraw skips any label that falls outside them.
     */
    float topLimit, bottomLimit, leftLimit, rightLimit;

    /**
     * Top labels and their x positions are reused for the bottom edge, and left labels and their y
     * positions for the right edge.
     */
    private String[] topLabels;
    private float[] topMajorTicks;
    private float[] topMinorTicks;

    private String[] leftLabels;
    private float[] leftMajorTicks;
    private float[] leftMinorTicks;
    private float[] leftLabelY;

    private float[] rightMajorTicks;
    private float[] rightMinorTicks;

    private float[] bottomMajorTicks;
    private float[] bottomMinorTicks;
    private float[] horizontalGrid;

    private boolean showTop, showRight, showBottom, showLeft;
    private float topLabelY;
    private float bottomLabelY;
    private float[] topLabelX;
    private float rightLabelX;
    private float leftLabelX;

    private float[] verticalGrid;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // Tick lengths and gaps are in dp, so they scale with screen density but not with the
        // calibration scale.
        majorTickLength = Utils.dpToPx(context, 25f);
        mediumTickLength = Utils.dpToPx(context, 20f);
        minorTickLength = Utils.dpToPx(context, 15f);
        majorStrokeWidth = Utils.dpToPx(context, 1.2f);
        minorStrokeWidth = Utils.dpToPx(context, 0.5f);
        gridStrokeWidth = Utils.dpToPx(context, 0.5f);
        textGap = Utils.dpToPx(context, 10);
        labelMargin = Utils.dpToPx(context, 12);

        float font_small = Utils.spToPx(context, 25f);
        float font_large = Utils.spToPx(context, 32f);

        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        int grayColor = ContextCompat.getColor(context, R.color.gray);
        blackColor = Color.BLACK;

        Typeface tf = ResourcesCompat.getFont(context, R.font.opensans_condlight);

        majorPaint = new Paint();
        majorPaint.setAntiAlias(true);
        majorPaint.setColor(primaryColor);
        majorPaint.setStrokeWidth(majorStrokeWidth);
        majorPaint.setStyle(Paint.Style.STROKE);

        minorPaint = new Paint();
        minorPaint.setAntiAlias(true);
        minorPaint.setColor(blackColor);
        minorPaint.setStrokeWidth(minorStrokeWidth);

        measurePaint = new Paint();
        measurePaint.setAntiAlias(true);
        measurePaint.setColor(primaryColor);
        measurePaint.setTextAlign(Paint.Align.CENTER);
        measurePaint.setTextSize(font_small);
        measurePaint.setTypeface(tf);

        leftTextPaint = new Paint();
        leftTextPaint.setAntiAlias(true);
        leftTextPaint.setColor(primaryColor);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);
        leftTextPaint.setTextSize(font_small);
        leftTextPaint.setTypeface(tf);

        centerTextPaint = new Paint();
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setColor(primaryColor);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(font_small);
        centerTextPaint.setTypeface(tf);

        rightTextPaint = new Paint();
        rightTextPaint.setAntiAlias(true);
        rightTextPaint.setColor(primaryColor);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        rightTextPaint.setTextSize(font_small);
        rightTextPaint.setTypeface(tf);

        largeTextPaint = new Paint();
        largeTextPaint.setAntiAlias(true);
        largeTextPaint.setColor(primaryColor);
        largeTextPaint.setTextAlign(Paint.Align.CENTER);
        largeTextPaint.setTextSize(font_large);
        largeTextPaint.setTypeface(tf);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(grayColor);
        gridPaint.setAlpha(100);
        gridPaint.setStrokeWidth(gridStrokeWidth);

        minorPaint.setStyle(Paint.Style.STROKE);
        // Must run last: it needs measurePaint for text bounds and the tick lengths for the
        // limits.
        recalculate();
    }

    private void clearFloats(float[] f) {
        for (int i = 0; i < f.length; i++) {
            f[i] = 0;
        }
    }

    /**
     * Slots the loops never fill stay as empty strings, so onDraw always passes a non-null label
     * to drawText.
     */
    private void clearStrings(String[] f) {
        for (int i = 0; i < f.length; i++) {
            f[i] = "";
        }
    }

    public void recalculate() {
        // Refreshes unitSize, divisions, showGrid and startX/startY before any positions are
        // computed from them.
        reloadSettings();

        showTop = settings.isRulerShowTop();
        showRight = settings.isRulerShowRight();
        showBottom = settings.isRulerShowBottom();
        showLeft = settings.isRulerShowLeft();

        lengthX = viewWidth - startX;
        lengthY = viewHeight - startY;

        // Number of division positions from the start to the far edge, counting position 0;
        // unitSize must be positive. Example: width 1080 and unitSize 20 give 54 + 1 = 55.
        int count_horizontal = (int) (lengthX / unitSize) + 1;
        int count_vertical = (int) (lengthY / unitSize) + 1;
        int count_labels_horizontal, count_labels_vertical;
        int count_sticks_horizontal, count_sticks_vertical;

        Rect bounds = new Rect();
        // A two-digit sample label gives the text height and width that the limits and baselines
        // use.
        measurePaint.getTextBounds("99", 0, 2, bounds);
        textHeight = bounds.height();
        textWidth = bounds.width();

        // Labels beyond these limits would overlap the ticks of a perpendicular edge.
        topLimit = majorTickLength + textGap + textHeight;
        // Text is drawn above its baseline, so the bottom limit needs no text height but the top
        // limit does.
        bottomLimit = viewHeight - (majorTickLength + textGap);
        leftLimit = textGap + majorTickLength;
        rightLimit = viewWidth - majorTickLength - textGap - textWidth;

        // Top baseline sits one text height below the tick and gap so the glyphs clear the tick;
        // the bottom baseline sits just above the bottom ticks.
        topLabelY = majorTickLength + textGap + textHeight;
        bottomLabelY = viewHeight - majorTickLength - textGap;
        rightLabelX = viewWidth - majorTickLength - labelMargin;
        leftLabelX = majorTickLength + labelMargin;

        // Example: 55 positions with divisions 8 give 55 / 8 + 1 = 7 label slots for majors at 0,
        // 8, ..., 48, and 55 - 7 + 1 = 49 minor slots for 48 minor ticks.
        count_labels_horizontal = count_horizontal / divisions + 1;
        count_labels_vertical = count_vertical / divisions + 1;
        count_sticks_horizontal = (count_horizontal - count_labels_horizontal + 1);
        count_sticks_vertical = (count_vertical - count_labels_vertical + 1);

        topLabels = new String[count_labels_horizontal];
        topLabelX = new float[count_labels_horizontal];
        clearFloats(topLabelX);
        clearStrings(topLabels);

        leftLabels = new String[count_labels_vertical];
        leftLabelY = new float[count_labels_vertical];
        clearFloats(leftLabelY);
        clearStrings(leftLabels);

        topMajorTicks = new float[count_labels_horizontal * 4];
        bottomMajorTicks = new float[count_labels_horizontal * 4];
        clearFloats(topMajorTicks);
        clearFloats(bottomMajorTicks);

        leftMajorTicks = new float[count_labels_vertical * 4];
        rightMajorTicks = new float[count_labels_vertical * 4];
        clearFloats(leftMajorTicks);
        clearFloats(rightMajorTicks);

        topMinorTicks = new float[count_sticks_horizontal * 4];
        leftMinorTicks = new float[count_sticks_vertical * 4];
        clearFloats(topMinorTicks);
        clearFloats(leftMinorTicks);
        bottomMinorTicks = new float[count_sticks_horizontal * 4];
        rightMinorTicks = new float[count_sticks_vertical * 4];
        clearFloats(bottomMinorTicks);
        clearFloats(rightMinorTicks);

        // Sized for one line more than the loops write.
        horizontalGrid = new float[4 * (count_vertical + 1)];
        clearFloats(horizontalGrid);
        verticalGrid = new float[4 * (count_horizontal + 1)];
        clearFloats(verticalGrid);

        int position_labels = 0;
        int position_sticks;
        float temp;

        for (int i = 0; i < count_horizontal; i++) {
            temp = startX + i * unitSize;
            // position_labels counts the majors before i, so this is the index of the current
            // position among the minor ticks.
            position_sticks = i - position_labels;

            verticalGrid[4 * i] = temp;
            verticalGrid[4 * i + 1] = startY;
            verticalGrid[4 * i + 2] = temp;
            verticalGrid[4 * i + 3] = startY + lengthY;

            // Every divisions-th position is a labelled major tick: each whole cm or inch.
            if (i % divisions == 0) {
                // Ticks are shortened where they would run into a shown side ruler.
                float len =  ((showLeft && (temp - startX) < majorTickLength) ?
                        (temp - startX) : ((showRight && (viewWidth - temp) < majorTickLength) ?
                        (viewWidth - temp) : majorTickLength));

                // The label is the count of whole units from startX.
                topLabels[position_labels] = position_labels + "";
                topLabelX[position_labels] = temp;
                topMajorTicks[4 * position_labels] = temp;
                topMajorTicks[4 * position_labels + 1] = startY;
                topMajorTicks[4 * position_labels + 2] = temp;
                topMajorTicks[4 * position_labels + 3] = startY + len;

                // Bottom ticks run upward from the bottom edge by the same clipped length as the
                // matching top tick.
                bottomMajorTicks[4 * position_labels] = temp;
                bottomMajorTicks[4 * position_labels + 1] = startY + lengthY - len;
                bottomMajorTicks[4 * position_labels + 2] = temp;
                bottomMajorTicks[4 * position_labels + 3] = viewHeight;
                position_labels++;
            } else {
                // Halfway between majors the tick is medium: every 4th eighth for inches, every
                // 5th mm for cm; the majors are already taken by the branch above.
                float len = i % (divisions / 2) == 0 ? mediumTickLength : minorTickLength;
                // Same clipping as the majors, so a minor tick never reaches into a shown side
                // ruler.
                len = (showLeft && (temp - startX) < len) ?
                        (temp - startX) : ((showRight && (viewWidth - temp) < len) ?
                        (viewWidth - temp) : len);

                topMinorTicks[4 * position_sticks] = temp;
                topMinorTicks[4 * position_sticks + 1] = startY;
                topMinorTicks[4 * position_sticks + 2] = temp;
                topMinorTicks[4 * position_sticks + 3] = startY + len;

                bottomMinorTicks[4 * position_sticks] = temp;
                bottomMinorTicks[4 * position_sticks + 1] = startY + lengthY - len;
                bottomMinorTicks[4 * position_sticks + 2] = temp;
                bottomMinorTicks[4 * position_sticks + 3] = viewHeight;
            }
        }

        // The vertical pass counts its own labels from zero.
        position_labels = 0;
        for (int i = 0; i < count_vertical; i++) {
            temp = startY + i * unitSize;
            position_sticks = i - position_labels;

            horizontalGrid[4 * i] = startX;
            horizontalGrid[4 * i + 1] = temp;
            horizontalGrid[4 * i + 2] = startX + lengthX;
            horizontalGrid[4 * i + 3] = temp;

            if (i % divisions == 0) {
                float len =  ((showTop && (temp - startY) < majorTickLength) ?
                        (temp - startY) : (showBottom && (viewHeight - temp) < majorTickLength) ?
                        (viewHeight - temp) : majorTickLength);

                leftLabels[position_labels] = position_labels + "";
                // Half the text height lowers the baseline so the label is centred vertically on
                // its tick.
                leftLabelY[position_labels] = temp + textHeight / 2;
                // Right ticks run inward from the right edge, and left ticks run inward from
                // startX.
                rightMajorTicks[4 * position_labels] = startX + lengthX - len;
                rightMajorTicks[4 * position_labels + 1] = temp;
                rightMajorTicks[4 * position_labels + 2] = startX + lengthX;
                rightMajorTicks[4 * position_labels + 3] = temp;

                leftMajorTicks[4 * position_labels] = startX;
                leftMajorTicks[4 * position_labels + 1] = temp;
                leftMajorTicks[4 * position_labels + 2] = startX + len;
                leftMajorTicks[4 * position_labels + 3] = temp;

                position_labels++;
            } else {
                float len = i % (divisions / 2)  == 0 ? mediumTickLength : minorTickLength;
                len = (showTop && (temp - startY) < len) ?
                        (temp - startY) : (showBottom && (viewHeight - temp) < len) ?
                        (viewHeight - temp) : len;

                rightMinorTicks[4 * position_sticks] = startX + lengthX - len;
                rightMinorTicks[4 * position_sticks + 1] = temp;
                rightMinorTicks[4 * position_sticks + 2] = startX + lengthX;
                rightMinorTicks[4 * position_sticks + 3] = temp;

                leftMinorTicks[4 * position_sticks] = startX;
                leftMinorTicks[4 * position_sticks + 1] = temp;
                leftMinorTicks[4 * position_sticks + 2] = startX + len;
                leftMinorTicks[4 * position_sticks + 3] = temp;
            }
        }
        // Requests a redraw so onDraw picks up the new arrays.
        invalidate();
    }

    public void refresh() {
        recalculate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The grid is drawn first so the ticks and labels paint over it.
        if (showGrid) {
            canvas.drawLines(horizontalGrid, gridPaint);
            canvas.drawLines(verticalGrid, gridPaint);
        }

        if (showTop) {
            // Minor ticks go first so the thicker major ticks overlay them.
            canvas.drawLines(topMinorTicks, minorPaint);
            canvas.drawLines(topMajorTicks, majorPaint);
            for (int i = 0; i < topLabels.length; i++) {
                // A label is hidden when it would sit over a shown side ruler; for example label 0
                // at x = 0 is hidden while the left ruler is shown.
                if ((!showLeft || leftLimit < topLabelX[i]) && (!showRight || rightLimit > topLabelX[i]))
                    canvas.drawText(topLabels[i], 0, topLabels[i].length(), topLabelX[i], topLabelY, centerTextPaint);
            }
        }

        if (showBottom) {
            canvas.drawLines(bottomMinorTicks, minorPaint);
            canvas.drawLines(bottomMajorTicks, majorPaint);
            // The bottom edge reuses the top labels and x positions, with only the baseline
            // changed.
            for (int i = 0; i < topLabels.length; i++) {
                if ((!showLeft || leftLimit < topLabelX[i]) && (!showRight || rightLimit > topLabelX[i]))
                    canvas.drawText(topLabels[i], 0, topLabels[i].length(), topLabelX[i], bottomLabelY, centerTextPaint);
            }
        }

        if (showLeft) {
            canvas.drawLines(leftMinorTicks, minorPaint);
            canvas.drawLines(leftMajorTicks, majorPaint);
            for (int i = 0; i < leftLabels.length; i++) {
                // leftLabelY holds baselines, so these limits are compared against the baseline
                // and not the tick position.
                if ((!showTop || topLimit < leftLabelY[i]) && (!showBottom || bottomLimit > leftLabelY[i]))
                    canvas.drawText(leftLabels[i], 0, leftLabels[i].length(), leftLabelX, leftLabelY[i], leftTextPaint);
            }
        }

        if (showRight) {
            canvas.drawLines(rightMinorTicks, minorPaint);
            canvas.drawLines(rightMajorTicks, majorPaint);
            // The right-aligned paint ends each label at rightLabelX, leaving labelMargin between
            // the text and the ticks.
            for (int i = 0; i < leftLabels.length; i++) {
                if ((!showTop || topLimit < leftLabelY[i]) && (!showBottom || bottomLimit > leftLabelY[i]))
                    canvas.drawText(leftLabels[i], 0, leftLabels[i].length(), rightLabelX, leftLabelY[i], rightTextPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the size super just set with the screen size taken at construction, so the view
        // always reports the area the precomputed arrays cover.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }
}
