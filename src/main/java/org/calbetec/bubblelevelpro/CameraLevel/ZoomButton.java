/*
 * A vertical pill-shaped zoom slider drawn as a rounded background, a ladder of ticks and a marker
 * bar. onSizeChanged derives the whole geometry from the measured size, and setZoom places the
 * marker on the track. setZoomListener supplies the callback and the maximum zoom, and rescales
 * the track to that maximum. Dragging converts vertical finger travel into zoom units, clamps the
 * result to 0..maxZoom and reports it to the listener. The marker itself moves only when setZoom
 * is called.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class ZoomButton extends View implements View.OnTouchListener {
	private RectF rectTop;
	private RectF rectBottom;
	private RectF rectCenter;
	private float middle;
	private float top;
	private float bottom;
	private float Width = 100f;
	private float Height = 400f;
	private float[] longLines;
	private float[] lines;
	private float padding = 5f;
	private float radius = 1f;
	/**
	 * Track length in pixels between the marker's zero position and its maximum position.
	 */
	private float heightZoom;
	/**
	 * maxY is the upper end of the track (smaller y) where zoom is at its maximum; minY is the
	 * lower end where zoom is 0.
	 */
	private float maxY;
	private float minY;
	/**
	 * Pixels per zoom unit. It is recomputed whenever either heightZoom or maxZoom changes.
	 */
	private float zoomInPx;
	private RectF rectMove = new RectF(1f, 1f, 1f, 2f);
	private ZoomChangeListener listener;

	private Paint paintBackground;
	private Paint paintLine;
	private Paint paintLongLine;
	private Paint paintMove;

	private float topPlus;
	private float bottomMinus;

	private final int countLines = 15;

	private float strokeLine = 1f;
	private float strokeLongLine = 1f;

	private float strokeMove = 1f;

	private int colorBackground;
	private int colorLines;

	/**
	 * Id of the pointer being tracked; -1 when none.
	 */
	private int index = -1;
	private float maxZoom = 1f;
	/**
	 * Zoom accumulated during a drag, starting from currentZoom at touch down.
	 */
	private float tempZoom;
	private float currentZoom = 0f;
	private float moveY;

	public ZoomButton(Context context) {
		super(context);
		init(context);
	}

	public ZoomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void deleteAllPoint() {
		index = -1;
	}

	private void deletePoint(int pointerID){
		if (index == pointerID) {

		}
	}

	private void init(Context c) {
		colorBackground = ContextCompat.getColor(c, R.color.cameraBackground);
		colorLines = ContextCompat.getColor(c, R.color.cameraLines);

		strokeLine = Utils.dpToPx(c, 1f);
		strokeLongLine = Utils.dpToPx(c, 1f);
		strokeMove = Utils.dpToPx(c, 2f);

		rectTop = new RectF(1f, 1f, 2f, 2f);
		rectBottom = new RectF(1f, 1f, 2f, 2f);
		rectCenter = new RectF(1f, 1f, 2f, 2f);

		paintBackground = new Paint();
		paintBackground.setAntiAlias(true);
		paintBackground.setColor(colorBackground);
		paintBackground.setStyle(Paint.Style.FILL);

		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(colorLines);
		paintLine.setStrokeWidth(strokeLine);

		paintLongLine = new Paint();
		paintLongLine.setAntiAlias(true);
		paintLongLine.setColor(colorLines);
		paintLongLine.setStrokeWidth(strokeLongLine);

		paintMove = new Paint();
		paintMove.setAntiAlias(true);
		paintMove.setColor(colorLines);
		paintMove.setStrokeWidth(strokeMove);
		paintMove.setStyle(Paint.Style.STROKE);

		lines = new float[countLines * 4];
		longLines = new float[16];

		setOnTouchListener(this);
	}

	/**
	 * A new touch replaces any tracked pointer and restarts the drag from the zoom currently
	 * shown.
	 */
	private void initPoint(int id, float y) {
		index = id;
		moveY = y;
		tempZoom = currentZoom;
	}

	/**
	 * Moves from other pointers are ignored. Upward travel raises the zoom: with zoomInPx 210,
	 * moving from y 500 to y 395 adds 0.5. The listener is called only when the clamped value
	 * differs from currentZoom.
	 */
	private void movePoint(int id, float y){
			if (index == id) {
				if (moveY - y != 0) {
					tempZoom = tempZoom + (moveY - y)/zoomInPx;
				}
				moveY = y;
				if (tempZoom < 0f) {
					tempZoom = 0f;
				}
				if (tempZoom > maxZoom) {
					tempZoom = maxZoom;
				}
				if (tempZoom != currentZoom) {
					if (listener != null) {
						listener.zoomChange(tempZoom);
					}
				}
			}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The top half-disc, the bottom half-disc and the rectangle between them form the pill.
		canvas.drawArc(rectTop, -180f, 180f, true, paintBackground);
		canvas.drawArc(rectBottom, 0f, 180f, true, paintBackground);
		canvas.drawRect(rectCenter, paintBackground);

		canvas.drawLines(lines, paintLine);
		canvas.drawLines(longLines, paintLongLine);
		canvas.drawRect(rectMove, paintMove);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These float copies of the measured size are what onSizeChanged uses, not its w and h
		// arguments.
		Width = getMeasuredWidth();
		Height = getMeasuredHeight();
		setMeasuredDimension((int) Width, (int) Height);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: Width 100, Height 400 and padding 5 give middle 50, radius 45, top 50 and
		// bottom 350. heightZoom is then 210, maxY 95, minY 305 and the tick spacing 15.
		middle = Width / 2f;
		top = middle;
		radius = middle - padding;
		bottom = Height - middle;

		rectTop.set(padding, padding, Width - padding, Width - padding);
		rectBottom.set(padding, Height - Width + padding, Width - padding, Height - padding);
		rectCenter.set(padding, top, Width - padding, bottom);

		float line = radius * 0.5f;

		heightZoom = bottom - top - radius*2f;
		// zoomInPx is derived again in setZoomListener, once the camera's maximum is known.
		zoomInPx = heightZoom / maxZoom;

		float space = heightZoom / (countLines - 1f);

		maxY = top+radius;
		minY = maxY+heightZoom;

		float lineH = radius * 0.2f;

		for (int i = 0; i < countLines; i++) {
			lines[i * 4 + 0] = middle - lineH;
			lines[i * 4 + 1] = maxY +  i * space;
			lines[i * 4 + 2] = middle + lineH;
			lines[i * 4 + 3] = maxY + i * space;
		}

		// The first segment is vertical at the top. Together with the horizontal one there, it
		// draws a plus sign. The other two horizontal segments sit at the centre and the bottom.
		longLines[0] = middle;
		longLines[1] = top - line;
		longLines[2] = middle;
		longLines[3] = top + line;

		longLines[7] = top;
		longLines[5] = top;
		longLines[9] = Height/2f;
		longLines[11] = Height/2f;
		longLines[15] = bottom;
		longLines[13] = bottom;

		for (int i = 1; i < 4; i++) {
			longLines[i * 4 + 0] = middle - line;
			longLines[i * 4 + 2] = middle + line;
		}
		rectMove.left = middle - radius * 0.7f;
		rectMove.right = middle + radius * 0.7f;
		// Re-places the marker on the new track geometry.
		setZoom(currentZoom);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// This local index is the pointer index of the action and hides the field of the same
		// name.
		int index = event.getActionIndex();
		int count = event.getPointerCount();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				initPoint(event.getPointerId(index), event.getY(index));

				break;
			case MotionEvent.ACTION_MOVE:
				// Every pointer is passed on, and movePoint keeps only the tracked one.
				for (int i = 0; i < count; i++) {
					movePoint(event.getPointerId(i), event.getY(i));
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				deletePoint(event.getPointerId(index));
				break;
			case MotionEvent.ACTION_UP:
				deleteAllPoint();
				break;
		}
		// Consuming every event keeps the move and up events coming to this view.
		return true;
	}

	public void setZoom(float zoom) {
		currentZoom = zoom;
		// Only the upper bound is clamped for display. Zoom 0 puts the marker line at minY, and
		// maxZoom puts it heightZoom pixels higher, at maxY.
		float shownZoom = currentZoom;
		if (shownZoom > maxZoom) {
			shownZoom = maxZoom;
		}
		float y = minY - shownZoom * zoomInPx;
		// The marker is a bar twice strokeMove high, centred on y.
		rectMove.top = y - strokeMove;
		rectMove.bottom = y + strokeMove;
		invalidate();
	}

	public void setZoomListener(ZoomChangeListener onZoomChangeListener, float maxZoomValue, float currentZoomValue) {
		listener = onZoomChangeListener;
		maxZoom = maxZoomValue;
		// The track's length spans 0 to the new maximum; the marker is placed again on it.
		zoomInPx = heightZoom / maxZoom;
		setZoom(currentZoomValue);
	}
}
