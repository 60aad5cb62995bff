/*
 * Draws a translucent rectangle over the ruler whose edges the user drags to measure, and reports
 * the edge positions to a MeasureListener. The four corner Points are shared by reference between
 * two horizontal and two vertical RulerHandles, so moving one handle shifts every corner on its
 * edge. onTouch hands each finger to one of two TouchPointer slots, which bind handles according
 * to the inherited mode; each move clamps the handles, calls notifyListener and redraws.
 * computePoints places the corners from the inherited start and length fields and must run after
 * initialize has wired the handles to the points.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.Ruler.EMode;
import org.calbetec.bubblelevelpro.Ruler.Ruler;

public class RulerMeasure extends Ruler implements View.OnTouchListener {

    /**
     * Thin strokes outline the rectangle and thick strokes highlight the edges a finger holds;
     * primary and accent colours tell the two fingers apart in two- and four-point modes.
     */
    private Paint primaryThinPaint;
    private Paint accentThinPaint;
    private Paint fillPaint;
    private Paint accentThickPaint;
    private Paint primaryThickPaint;
    private float thinStroke;
    private float thickStroke;
    private int primaryColor;
    private int accentColor;
    /**
     * Receives edge positions from notifyListener; while it is null, notifyListener only redraws.
     */
    private MeasureListener listener;

    /**
     * Reused on every draw so onDraw allocates nothing; it holds the ordered min and max of
     * corners A and D.
     */
    private RectF bounds = new RectF();

    /**
     * A and B share one horizontal edge and C and D the other; A and C share one vertical edge and
     * B and D the other. computePoints sets D to (B.x, C.y).
     */
    private Point pointA = new Point();
    private Point pointB = new Point();
    private Point pointC = new Point();
    private Point pointD = new Point();

    /**
     * Horizontal index 0 owns edge A-B and index 1 edge C-D; vertical index 0 owns A-C and index 1
     * owns B-D, as bound in initialize.
     */
    private RulerHandle horizontalHandles[] = new RulerHandle[]{new RulerHandle(), new RulerHandle()};
    private RulerHandle verticalHandles[] = new RulerHandle[]{new RulerHandle(), new RulerHandle()};
    /**
     * Only two slots, so at most two fingers are tracked; a third finger finds no free slot in
     * startPointer and is ignored.
     */
    private TouchPointer touchPointers[] = new TouchPointer[]{new TouchPointer(), new TouchPointer()};

    public RulerMeasure(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    //TOUCH
    class TouchPointer {
        /**
         * One tracked finger: the handles it drags, its last position, and its MotionEvent pointer
         * id, which is INVALID_POINTER_ID while the slot is free.
         */
        RulerHandle horizontalHandle;
        RulerHandle verticalHandle;
        float touchX = 0;
        float touchY = 0;
        int pointerId = MotionEvent.INVALID_POINTER_ID;

        /**
         * Frees the slot and resets each bound handle's pointerId so start can choose that handle
         * again, then redraws to drop the thick highlight.
         */
        void release() {
            if (horizontalHandle != null) {
                horizontalHandle.pointerId = MotionEvent.INVALID_POINTER_ID;
                horizontalHandle = null;
            }
            if (verticalHandle != null) {
                verticalHandle.pointerId = MotionEvent.INVALID_POINTER_ID;
                verticalHandle = null;
            }
            pointerId = MotionEvent.INVALID_POINTER_ID;
            invalidate();
        }

        /**
         * Binds handles to a new finger by mode. ONEPOINT moves only the B-D edge; THREEPOINT
         * binds B-D and C-D together, so the finger drags corner D; TWOPOINT picks the nearest
         * vertical handle and FOURPOINT the nearest of each kind.
         */
        void start(int pointerId, float x, float y) {
            this.pointerId = pointerId;
            this.touchX = x;
            this.touchY = y;
            switch (mode) {
                case ONEPOINT:
                    verticalHandle = verticalHandles[1];
                    verticalHandle.pointerId = pointerId;
                    break;
                case TWOPOINT:
                    // take the nearer free handle, or the first one if the second is already held
                    verticalHandle = (Math.abs(x - verticalHandles[0].getX()) < Math.abs(x - verticalHandles[1].getX()) && verticalHandles[0].pointerId == MotionEvent.INVALID_POINTER_ID)
                            || verticalHandles[1].pointerId != MotionEvent.INVALID_POINTER_ID ? verticalHandles[0] : verticalHandles[1];
                    verticalHandle.pointerId = pointerId;
                    break;
                case THREEPOINT:
                    horizontalHandle = horizontalHandles[1];
                    horizontalHandle.pointerId = pointerId;
                    verticalHandle = verticalHandles[1];
                    verticalHandle.pointerId = pointerId;
                    break;
                case FOURPOINT:
                    // Same rule on the y axis: with edges at y 100 and 300, a touch at y 150 is 50
                    // from index 0 and 150 from index 1, so it takes index 0 if that is free; if
                    // index 0 is held it falls to index 1, and if index 1 is held it takes index
                    // 0.
                    horizontalHandle = Math.abs(y - horizontalHandles[0].getY()) < Math.abs(y - horizontalHandles[1].getY())
                            && horizontalHandles[0].pointerId == MotionEvent.INVALID_POINTER_ID ||
                            horizontalHandles[1].pointerId != MotionEvent.INVALID_POINTER_ID
                            ? horizontalHandles[0] : horizontalHandles[1];
                    horizontalHandle.pointerId = pointerId;
                    // Chosen independently of the horizontal one, so a finger holds one horizontal
                    // and one vertical edge and drags the corner where they meet.
                    verticalHandle = Math.abs(x - verticalHandles[0].getX()) < Math.abs(x - verticalHandles[1].getX())
                            && verticalHandles[0].pointerId == MotionEvent.INVALID_POINTER_ID ||
                            verticalHandles[1].pointerId != MotionEvent.INVALID_POINTER_ID
                            ? verticalHandles[0] : verticalHandles[1];
                    verticalHandle.pointerId = pointerId;
                    break;
            }
            invalidate();
        }

        boolean isActive() {
            return pointerId != MotionEvent.INVALID_POINTER_ID;
        }

        /**
         * Deltas are taken from the previous event. touchX and touchY advance by the whole pixels
         * of each delta, even when a handle is clamped at the view edge, so fractions add up.
         */
        void move(float x, float y) {
            if (verticalHandle != null) {
                verticalHandle.moveX(x - touchX);
            }
            // horizontalHandle stays null in ONEPOINT and TWOPOINT, so vertical finger motion
            // changes nothing there.
            if (horizontalHandle != null) {
                horizontalHandle.moveY(y - touchY);
            }
            touchX += Math.round(x - touchX);
            touchY += Math.round(y - touchY);
            // Called on every move, so the listener and the drawing follow the finger.
            notifyListener();
        }
    }

    class RulerHandle {
        /**
         * Both points are corners shared with the perpendicular handles, so writing a coordinate
         * here also moves the ends of those handles.
         */
        Point startPoint;
        Point endPoint;
        int pointerId = MotionEvent.INVALID_POINTER_ID;

        /**
         * Position is read from the start point only; getX is meaningful for vertical handles and
         * getY for horizontal ones, since only that coordinate is copied to both ends.
         */
        float getX() {
            return startPoint.x;
        }

        float getY() {
            return startPoint.y;
        }

        void setPoints(Point startPoint, Point endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        /**
         * Clamps to 0..viewWidth and writes both points so the edge stays vertical. The delta is
         * rounded to whole pixels: x 10 plus a delta of 0.7 gives 11.
         */
        void moveX(float x) {
            float pointX = startPoint.x + x;
            if (pointX < 0) {
                pointX = 0;
            }
            if (pointX > viewWidth) {
                // viewWidth is truncated, so with a width of 1079.6 a clamped edge lands on 1079.
                pointX = (int) viewWidth;
            }
            startPoint.x = Math.round(pointX);
            endPoint.x = startPoint.x;
        }

        /**
         * Mirror of moveX for horizontal handles: adds the delta, clamps to 0..viewHeight, rounds,
         * and copies y to the end point.
         */
        void moveY(float y) {
            float pointY = startPoint.y + y;
            if (pointY < 0) {
                pointY = 0;
            }
            if (pointY > viewHeight) {
                pointY = (int) viewHeight;
            }
            startPoint.y = Math.round(pointY);
            endPoint.y = startPoint.y;
        }
    }

    /**
     * Runs on ACTION_UP, when the last finger lifts, or on ACTION_CANCEL, and clears every slot
     * and handle.
     */
    private void releaseAllPointers() {
        for (TouchPointer touchPointer : touchPointers) {
            touchPointer.release();
        }
    }

    /**
     * Used for ACTION_POINTER_UP; releases only the slot tracking that id, so the other finger
     * keeps its handles. An id no slot tracks, such as an ignored extra finger, matches nothing.
     */
    private void releasePointer(int pointerId) {
        for (TouchPointer touchPointer : touchPointers) {
            if (touchPointer.isActive() && touchPointer.pointerId == pointerId) {
                touchPointer.release();
                break;
            }
        }
    }

    private void initialize(Context context) {
        // Each corner belongs to one horizontal handle, which moves its y, and one vertical
        // handle, which moves its x.
        horizontalHandles[0].setPoints(pointA, pointB);
        horizontalHandles[1].setPoints(pointC, pointD);
        verticalHandles[0].setPoints(pointA, pointC);
        verticalHandles[1].setPoints(pointB, pointD);
        thickStroke = Utils.dpToPx(context, 1.0f);
        thinStroke = Utils.dpToPx(context, 0.5f);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        int blue = ContextCompat.getColor(context, R.color.blue);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(blue);
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 30 of 255 leaves the fill mostly transparent.
        fillPaint.setAlpha(30);

        primaryThinPaint = new Paint();
        primaryThinPaint.setAntiAlias(true);
        primaryThinPaint.setColor(primaryColor);
        primaryThinPaint.setStrokeWidth(thinStroke);
        primaryThinPaint.setStyle(Paint.Style.STROKE);

        accentThinPaint = new Paint();
        accentThinPaint.setAntiAlias(true);
        accentThinPaint.setColor(accentColor);
        accentThinPaint.setStrokeWidth(thinStroke);
        accentThinPaint.setStyle(Paint.Style.STROKE);

        accentThickPaint = new Paint();
        accentThickPaint.setAntiAlias(true);
        accentThickPaint.setColor(accentColor);
        accentThickPaint.setStrokeWidth(thickStroke);
        accentThickPaint.setStyle(Paint.Style.STROKE);

        primaryThickPaint = new Paint();
        primaryThickPaint.setAntiAlias(true);
        primaryThickPaint.setColor(primaryColor);
        primaryThickPaint.setStrokeWidth(thickStroke);
        primaryThickPaint.setStyle(Paint.Style.STROKE);

        // Must follow the setPoints calls; its notifyListener call only invalidates here, because
        // no listener has been set yet.
        computePoints();
        setOnTouchListener(this);
    }

    /**
     * The new finger takes the first free slot; if both slots are busy the loop ends without
     * starting anything.
     */
    private void startPointer(int pointerId, float x, float y) {
        for (TouchPointer touchPointer : touchPointers) {
            if (!touchPointer.isActive()) {
                touchPointer.start(pointerId, x, y);
                break;
            }
        }
    }

    /**
     * A move event lists every finger on screen, so ids without an active slot, such as ignored
     * extra fingers, are skipped.
     */
    private void movePointer(int pointerId, float x, float y) {
        for (TouchPointer touchPointer : touchPointers) {
            if (touchPointer.isActive() && touchPointer.pointerId == pointerId) {
                touchPointer.move(x, y);
                break;
            }
        }
    }

    /**
     * Resets the corners to the mode's starting layout, dropping any dragged positions, then
     * reports them. The inherited reloadSettings is called before mode, startX, startY, lengthX
     * and lengthY are read.
     */
    public void computePoints() {
        reloadSettings();
        float a_x = 0;
        float a_y = 0;
        float b_x = 0;
        float b_y = 0;
        float c_x = 0;
        float c_y = 0;
        switch (mode) {
            // A and B coincide, so both vertical edges start at startX and the measured width
            // starts at zero until the finger drags the B-D edge out.
            case ONEPOINT:
                a_x = startX;
                a_y = startY;
                c_x = a_x;
                c_y = a_y + lengthY;
                b_x = a_x;
                b_y = a_y;
                break;
            // Vertical edges start at 20% and 70% of the width and span the full height.
            case TWOPOINT:
                a_x = startX + 0.2f * lengthX;
                a_y = startY;
                b_x = startX + 0.7f * lengthX;
                b_y = startY;
                c_x = a_x;
                c_y = a_y + lengthY;
                break;
            // A stays at the start and D lands at half the width and half the height; FOURPOINT
            // below instead places a rectangle from 25% to 75% in each direction.
            case THREEPOINT:
                a_x = startX;
                a_y = startY;
                b_x = a_x + lengthX * 0.5f;
                b_y = a_y;
                c_x = a_x;
                c_y = a_y + lengthY * 0.5f;
                break;
            case FOURPOINT:
                a_x = startX + lengthX * 0.25f;
                a_y = startY + lengthY * 0.25f;
                b_x = startX + lengthX * 0.75f;
                b_y = startY + lengthY * 0.25f;
                c_x = startX + lengthX * 0.25f;
                c_y = startY + lengthY * 0.75f;
                break;
        }
        // Coordinates are truncated to whole pixels: with startX 10 and lengthX 533, TWOPOINT
        // gives a_x 116.6, stored as 116.
        pointA.set((int) a_x, (int) a_y);
        pointB.set((int) b_x, (int) b_y);
        pointC.set((int) c_x, (int) c_y);
        // Deriving D keeps the four corners an axis-aligned rectangle.
        pointD.set(pointB.x, pointC.y);
        notifyListener();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Handles can be dragged past each other, so left/right and top/bottom are ordered before
        // the fill is drawn.
        if (pointA.x < pointD.x) {
            bounds.left = pointA.x;
            bounds.right = pointD.x;
        } else {
            bounds.left = pointD.x;
            bounds.right = pointA.x;
        }
        if (pointA.y < pointD.y) {
            bounds.top = pointA.y;
            bounds.bottom = pointD.y;
        } else {
            bounds.bottom = pointA.y;
            bounds.top = pointD.y;
        }
        canvas.drawRect(bounds, fillPaint);
        // Horizontal edges are drawn in primary at A's y and D's y, vertical edges in accent at
        // B's x and C's x; C.x equals A.x and C.y equals D.y because each handle writes both of
        // its shared points.
        canvas.drawLine(pointA.x, pointA.y, pointD.x, pointA.y, primaryThinPaint);
        canvas.drawLine(pointA.x, pointD.y, pointD.x, pointD.y, primaryThinPaint);
        canvas.drawLine(pointB.x, pointB.y, pointB.x, pointC.y, accentThinPaint);
        canvas.drawLine(pointC.x, pointB.y, pointC.x, pointC.y, accentThinPaint);
        // A held edge is redrawn thick over its thin line. In TWOPOINT and FOURPOINT the first
        // slot uses accent and the second primary, so the two fingers' edges differ in colour.
        switch (mode) {
            case ONEPOINT:
                if (touchPointers[0].isActive()) {
                    canvas.drawLine(touchPointers[0].verticalHandle.startPoint.x, touchPointers[0].verticalHandle.startPoint.y,
                            touchPointers[0].verticalHandle.endPoint.x, touchPointers[0].verticalHandle.endPoint.y, accentThickPaint);
                }
                break;
            case TWOPOINT:
                if (touchPointers[0].isActive()) {
                    canvas.drawLine(touchPointers[0].verticalHandle.startPoint.x, touchPointers[0].verticalHandle.startPoint.y,
                            touchPointers[0].verticalHandle.endPoint.x, touchPointers[0].verticalHandle.endPoint.y, accentThickPaint);
                }
                if (touchPointers[1].isActive()) {
                    canvas.drawLine(touchPointers[1].verticalHandle.startPoint.x, touchPointers[1].verticalHandle.startPoint.y,
                            touchPointers[1].verticalHandle.endPoint.x, touchPointers[1].verticalHandle.endPoint.y, primaryThickPaint);
                }
                break;
            case THREEPOINT:
                if (touchPointers[1].isActive()) {
                    canvas.drawLine(touchPointers[1].verticalHandle.startPoint.x, touchPointers[1].verticalHandle.startPoint.y,
                            touchPointers[1].verticalHandle.endPoint.x, touchPointers[1].verticalHandle.endPoint.y, accentThickPaint);
                    canvas.drawLine(touchPointers[1].horizontalHandle.startPoint.x, touchPointers[1].horizontalHandle.startPoint.y,
                            touchPointers[1].horizontalHandle.endPoint.x, touchPointers[1].horizontalHandle.endPoint.y, accentThickPaint);
                }
                if (touchPointers[0].isActive()) {
                    canvas.drawLine(touchPointers[0].verticalHandle.startPoint.x, touchPointers[0].verticalHandle.startPoint.y,
                            touchPointers[0].verticalHandle.endPoint.x, touchPointers[0].verticalHandle.endPoint.y, accentThickPaint);
                    canvas.drawLine(touchPointers[0].horizontalHandle.startPoint.x, touchPointers[0].horizontalHandle.startPoint.y,
                            touchPointers[0].horizontalHandle.endPoint.x, touchPointers[0].horizontalHandle.endPoint.y, accentThickPaint);
                }
                break;
            case FOURPOINT:
                if (touchPointers[0].isActive()) {
                    canvas.drawLine(touchPointers[0].horizontalHandle.startPoint.x, touchPointers[0].horizontalHandle.startPoint.y,
                            touchPointers[0].horizontalHandle.endPoint.x, touchPointers[0].horizontalHandle.endPoint.y, accentThickPaint);
                    canvas.drawLine(touchPointers[0].verticalHandle.startPoint.x, touchPointers[0].verticalHandle.startPoint.y,
                            touchPointers[0].verticalHandle.endPoint.x, touchPointers[0].verticalHandle.endPoint.y, accentThickPaint);
                }
                if (touchPointers[1].isActive()) {
                    canvas.drawLine(touchPointers[1].horizontalHandle.startPoint.x, touchPointers[1].horizontalHandle.startPoint.y,
                            touchPointers[1].horizontalHandle.endPoint.x, touchPointers[1].horizontalHandle.endPoint.y, primaryThickPaint);
                    canvas.drawLine(touchPointers[1].verticalHandle.startPoint.x, touchPointers[1].verticalHandle.startPoint.y,
                            touchPointers[1].verticalHandle.endPoint.x, touchPointers[1].verticalHandle.endPoint.y, primaryThickPaint);
                }
                break;

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size from the parent's measure specs is replaced by the inherited viewWidth and
        // viewHeight, truncated to int.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // ONEPOINT and THREEPOINT accept only the first finger down and ignore later ones;
                // TWOPOINT and FOURPOINT also start a slot for a second finger.
                if (
                        mode == EMode.TWOPOINT || mode == EMode.FOURPOINT || action == MotionEvent.ACTION_DOWN) {
                    int pointerId = event.getPointerId(pointerIndex);
                    startPointer(pointerId, event.getX(pointerIndex), event.getY(pointerIndex));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each pointer in the event is passed on by its id.
                for (int i = 0; i < pointerCount; i++) {
                    int pointerId = event.getPointerId(i);
                    movePointer(pointerId, event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseAllPointers();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerId = event.getPointerId(pointerIndex);
                releasePointer(pointerId);
                break;
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    public void setListener(MeasureListener listener) {
        this.listener = listener;
    }

    /**
     * Passes vertical handle 0's x, vertical handle 1's x, horizontal handle 0's y and horizontal
     * handle 1's y in view pixels, plus the inherited unitSize; index 0 need not be the left or
     * top edge once handles cross. It redraws whether or not a listener is set.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onMeasureChanged(verticalHandles[0].getX(), verticalHandles[1].getX(), horizontalHandles[0].getY(), horizontalHandles[1].getY(),
                    unitSize);
        }
        invalidate();
    }
}
