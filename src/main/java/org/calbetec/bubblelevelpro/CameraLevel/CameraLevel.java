/*
 * Draws a camera-overlay level: a crosshair, a draggable measuring line, arcs comparing the device
 * tilt with that line, and two angle labels. A Runnable posted by onResume runs about every 20 ms.
 * Each run calls animation, which eases animationBalance toward the inherited balance reading and
 * updates the labels and border colour, then invalidates so draw repaints. onTouch follows one
 * pointer id and turns its drag into changes of measureAngle, which are reported to the
 * ICameraLevel listener. onPause removes the Runnable, so frames stop until the next onResume.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.calbetec.bubblelevelpro.EOrientation;
import org.calbetec.bubblelevelpro.LevelView;
import org.calbetec.bubblelevelpro.R;
import org.calbetec.bubblelevelpro.Utils;

public class CameraLevel extends LevelView implements View.OnTouchListener {
  private Context context;
  private int colorLevel;   //цвет линий
  private int colorMeasure;
  protected boolean animColor; //можно ли анимировать цвет?
  protected ArgbEvaluator argbEvaluator; //класс смены цвета
  protected Animator.AnimatorListener colorAnimationListener; //доп по окончанию анимации
  /**
   * Six segments for Canvas.drawLines, each as x0,y0,x1,y1: ticks at the left and right edges and
   * one across the centre, then the same three along the vertical axis.
   */
  protected float[] crossLines;
  /**
   * Eased copy of balance in degrees, kept within -180..180 by animation and used for the
   * orientation and alignment checks.
   */
  private float animationBalance = 0; //угол для анимации
  private float angleOrientation; //угол изменения ориентации
  float maxRadius; //рабочий радиус
  float radiusAngle; //радиус колизея с шкалой
  private float angleStrokeWidth; //размер колизея градусов
  private Paint paintLevel;
  private Paint paintLevelBorder;
  private Paint paintTextMeasure;
  private Paint paintTextLevel;
  private Paint paintCrossLines;
  private Paint paintMeasureAngle;
  private Paint paintLevelAngle;
  private Paint paintMeasure;
  private RectF rectAngle;
  private RectF rectLevelAngle;
  private RectF rectMeasureAngle;
  private float halfFontWidth;
  private float halfFontHeight;
  private float measureHalfLength;
  private float measureStrokeWidth; //ширина полоски (в попугаях)
  private float measureX; //отступ полоски от левого края (в попугаях)
  private float measureY; //отступ полоски сверху (в попугаях)
  private float measureAngle; //угол поворота полоски градусов
  private String textAngle = ""; //угол текст
  private String textMeasureAngle = ""; //угол текст
  private ICameraLevel listener;
  /**
   * Degrees added to measureAngle per pixel of drag; init sets it to 0.1.
   */
  private float touchCoeff; //сека градуса уровня, чем чем 1 тем быстрее чувствительнее
  private float touchX;
  private float touchY;
  /**
   * Pointer id of the drag being followed, or -1 when no pointer is followed.
   */
  private int index = -1;
  private long lastAnimation = System.currentTimeMillis();
  /**
   * mls is the real time since the previous frame, so the easing in animation adapts to late
   * frames; the runnable reposts itself until removeCallbacks is called.
   */
  private Runnable animator = new Runnable() {
    @Override
    public void run() {
      int mls = (int) (System.currentTimeMillis() - lastAnimation);
      lastAnimation = System.currentTimeMillis();
      animation(mls);
      postDelayed(this, 20);
      invalidate();
    }
  };
  ListenerOrientation listenerOrientation;

  public CameraLevel(Context context) {
    this(context, null);
  }

  public CameraLevel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CameraLevel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * удалить индекс по данным событию
   */
  private void deleteTouch(int index) {
    if (this.index == index) {
      this.index = -1;
    }
  }

  /**
   * удалить все индексы
   */
  private void deleteTouchAll() {
    this.index = -1;  //текущий индекс
  }

  /**
   * All geometry below is computed from Width, Height, centerX and centerY as they are when the
   * constructors call init.
   */
  private void init(Context context) {
    this.context = context;
    this.colorLevel = ContextCompat.getColor(context, R.color.cameraLevel);
    this.colorMeasure = ContextCompat.getColor(context, R.color.cameraAngle);
    paintLevel = new Paint();
    paintLevel.setAntiAlias(true);
    paintLevel.setColor(colorLevel);
    paintLevel.setAlpha(30);
    paintLevel.setStyle(Paint.Style.FILL);

    paintLevelBorder = new Paint();
    paintLevelBorder.setAntiAlias(true);
    paintLevelBorder.setColor(colorLevel);
    paintLevelBorder.setStrokeWidth(lineStrokeWidth);
    paintLevelBorder.setStyle(Paint.Style.STROKE);

    paintTextMeasure = new Paint();
    paintTextMeasure.setAntiAlias(true);
    paintTextMeasure.setTextSize(fontSize);
    paintTextMeasure.setTypeface(face);
    paintTextMeasure.setColor(colorMeasure);
    paintTextMeasure.setTextAlign(Paint.Align.CENTER);

    paintTextLevel = new Paint();
    paintTextLevel.setAntiAlias(true);
    paintTextLevel.setTextSize(fontSize);
    paintTextLevel.setTypeface(face);
    paintTextLevel.setColor(colorLevel);
    paintTextLevel.setTextAlign(Paint.Align.CENTER);

    paintCrossLines = new Paint();
    paintCrossLines.setAntiAlias(true);
    paintCrossLines.setColor(colorLevel);
    paintCrossLines.setStrokeWidth(lineStroke);

    angleStrokeWidth = Utils.dpToPx(context, 30);
    paintMeasureAngle = new Paint();
    paintMeasureAngle.setAntiAlias(true);
    paintMeasureAngle.setColor(colorMeasure);
    paintMeasureAngle.setAlpha(70);
    paintMeasureAngle.setStrokeWidth(angleStrokeWidth);
    paintMeasureAngle.setStyle(Paint.Style.STROKE);

    paintLevelAngle = new Paint();
    paintLevelAngle.setAntiAlias(true);
    paintLevelAngle.setColor(colorLevel);
    paintLevelAngle.setAlpha(70);
    paintLevelAngle.setStrokeWidth(angleStrokeWidth);
    paintLevelAngle.setStyle(Paint.Style.STROKE);

    Rect r = new Rect();
    // Measures the widest expected label so both labels can be offset from the centre; the 0.55
    // factor leaves a gap a little over half its width.
    paintTextMeasure.getTextBounds("-99.9°", 0, 6, r);
    halfFontHeight = (float) r.height() / 2;
    halfFontWidth = r.width() * 0.55f;
    touchCoeff = 0.1f;

    measureY = 0;
    measureStrokeWidth = Utils.dpToPx(context, 2);
    measureX = measureStrokeWidth / 2;
    float maxSize = (float) Math.sqrt(Height * Height + Width * Width);
    // Half the screen diagonal lets the rotated measure line reach the corners at any angle; on
    // 1080x1920 the diagonal is about 2203, so the half-length is about 1101.
    measureHalfLength = 0.5f * maxSize;
    paintMeasure = new Paint();
    paintMeasure.setAntiAlias(true);
    paintMeasure.setColor(colorMeasure);
    paintMeasure.setStrokeWidth(measureStrokeWidth);
    paintMeasure.setStyle(Paint.Style.STROKE);

    crossLines = new float[]{
      0,
      centerY,
      lineCrossWidth,
      centerY,
      Width - lineCrossWidth,
      centerY,
      Width,
      centerY,
      centerX - lineCrossWidth / 2,
      centerY,
      centerX + lineCrossWidth / 2,
      centerY,
      centerX,
      0,
      centerX,
      lineCrossWidth,
      centerX,
      Height - lineCrossWidth,
      centerX,
      Height,
      centerX,
      centerY - lineCrossWidth / 2,
      centerX,
      centerY + lineCrossWidth / 2
    };

    // Distance from the centre to a corner, truncated: with centre 540,960 it is sqrt(1213200) ≈
    // 1101.4, giving 1101.
    maxRadius = (int) Math.sqrt(Math.pow(centerY, 2) + Math.pow(centerX, 2));
    rectAngle = new RectF(centerX - maxRadius, centerY - maxRadius, centerX + maxRadius, centerY + maxRadius);
    // The measure stroke is centred on this radius, so subtracting one stroke width keeps the ring
    // inside the shorter side; with a 1080 px width and a 90 px stroke the radius is 495.
    radiusAngle = (Math.min(Width, Height) - angleStrokeWidth) / 2;
    rectMeasureAngle = new RectF(centerX - radiusAngle, centerY - radiusAngle,
      centerX + radiusAngle, centerY + radiusAngle);
    // Inset by one stroke width so the level ring sits just inside the measure ring (405 in the
    // example above).
    rectLevelAngle = new RectF(centerX - radiusAngle + angleStrokeWidth,
      centerY - radiusAngle + angleStrokeWidth,
      centerX + radiusAngle - angleStrokeWidth,
      centerY + radiusAngle - angleStrokeWidth);

    orientation = EOrientation.TOP;
    rotateTextAngle = 0;
    angleOrientation = 0;
    animColor = false;
    argbEvaluator = new ArgbEvaluator();
    // Clears animColor when the colour animation ends or is cancelled, so the next animChangeColor
    // call can start.
    colorAnimationListener = new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        animColor = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        animColor = false;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    };
    setOnTouchListener(this);
  }

  /**
   * добавляет индекс
   */
  private void initTouch(int index, float x, float y) {
    // Claims a pointer only when none is followed and stores its start point as the reference for
    // moveTouch.
    if (this.index == -1) {
      this.index = index;  //текущий индекс
      touchX = x;
      touchY = y;
    }
  }

  /**
   * перетаскивание линии
   */
  private void moveTouch(int index, float x, float y) {
    if (this.index == index) {
      // A vertical drag counts negative on the right half and a horizontal drag counts negative on
      // the top half, so circling the centre turns the line one way; the two parts are averaged.
      // Example: on the right half, moving 10 px up with no sideways motion gives 10·0.1·-1/2 =
      // -0.5°.
      measureAngle += ((touchY - y) * touchCoeff * (x > centerX ? -1 : 1) +
        (touchX - x) * touchCoeff * (y < centerY ? -1 : 1)) / 2;
      // Going past ±90 jumps to the opposite end, so 90.5 becomes -90.
      if (measureAngle > 90) {
        measureAngle = -90;
      } else if (measureAngle < -90) {
        measureAngle = 90;
      }
      if (listener != null) listener.rotateAngle(measureAngle);
      // Moving the reference to the new point makes the next move add only its own delta.
      touchX = x;
      touchY = y;
    }
  }

  public void addListenerOrientation(ListenerOrientation listener) {
    this.listenerOrientation = listener;
  }

  /**
   * анимированная плавная смена цвета
   */
  protected void animChangeColor(Paint paint, int colorTo, int time) {
    // Starts only when no animation is running and paint does not already have colorTo; only the
    // second animator carries colorAnimationListener, so animColor clears when the animation on
    // paint finishes.
    if (!animColor && paint.getColor() != colorTo) {
      animColor = true;
      ObjectAnimator colorAnim = ObjectAnimator.ofObject(paintLevelBorder, "color", argbEvaluator, paintLevelBorder.getColor(), colorTo);
      colorAnim.setDuration(time);
      colorAnim.start();

      colorAnim = ObjectAnimator.ofObject(paint, "color", argbEvaluator, paint.getColor(), colorTo);
      colorAnim.setDuration(time);
      colorAnim.addListener(colorAnimationListener);
      colorAnim.start();
    }
  }

  public void animation(int mls) {
    //угол по часовой стрелке
    float angle;
    // angle is the signed difference from animationBalance to balance, taken across the ±180 seam
    // where that path is shorter. Example: balance 170 and animationBalance -170 give -180 - 10 +
    // 170 = -20, so the easing goes backward through -180 rather than forward by 340.
    if (balance > 90 && animationBalance < -90) {
      angle = -180 - (180 - balance) - animationBalance;
    } else if (balance < -90 && animationBalance > 90) {
      angle = 180 + balance + 180 - animationBalance;
    } else {
      angle = balance - animationBalance;
    }
    //время
    float k = 1;
    int animTime = 1000;
    // Each frame covers mls/400 of the remaining angle above 30° and mls/700 below it, and k stays
    // 1 when the frame is that long. Example: a 20 ms frame with 10° left gives k ≈ 0.0286, a
    // 0.29° step; with 40° left, k = 0.05 and the step is 2°.
    if (Math.abs(angle) > 30) {
      if (mls < 0.4f * animTime) k = mls / (0.4f * animTime);
    } else if (mls < 0.7f * animTime) k = mls / (0.7f * animTime);
    //расчет
    double step = (double) angle * k;
    animationBalance = (float) (animationBalance + step);

    // Wraps back into -180..180, so 185 becomes -175.
    if (animationBalance > 180) {
      animationBalance = -180 + (animationBalance - 180);
    } else if (animationBalance < -180) {
      animationBalance = 180 - (-180 - animationBalance);
    }
    // When checkOrientation reports a change, the orientation listener receives currentOrientation
    // and the label rotation is updated.
    if (checkOrientation(animationBalance)) {
      if (listenerOrientation != null) listenerOrientation.orientationChanged(currentOrientation);
      changeRotateText();
    }
    textAngle = convertText(correctBalance);
    // The measure label shows measureAngle relative to the level angle correctBalance.
    textMeasureAngle = convertText(measureAngle - correctBalance);
    // The border takes the measure colour only once the eased angle is within 0.2° of the reading
    // and the orientation reports alignment.
    if (Math.abs(angle) < 0.2 && orientation.isAligned(pitch, roll, animationBalance)) {
      animChangeColor(paintLevelBorder, colorMeasure, 300);
    } else animChangeColor(paintLevelBorder, colorLevel, 300);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawLines(crossLines, paintCrossLines);
    canvas.save();
    canvas.rotate(measureAngle, centerX, centerY);
    canvas.drawLine(centerX, centerY - measureHalfLength, centerX, centerY + measureHalfLength, paintMeasure);
    canvas.restore();
    // Fixed vertical segments run from the corner radius inward to the inner edge of the measure
    // ring.
    canvas.drawLine(centerX, centerY - maxRadius, centerX, centerY - radiusAngle + angleStrokeWidth / 2, paintLevelBorder);
    canvas.drawLine(centerX, centerY + maxRadius, centerX, centerY + radiusAngle - angleStrokeWidth / 2, paintLevelBorder);

    canvas.save();
    // The tilted copies show the level-corrected vertical and stop at the outer edge of the
    // measure ring.
    canvas.rotate(correctBalance, centerX, centerY);
    canvas.drawLine(centerX, centerY - maxRadius, centerX, centerY - radiusAngle - angleStrokeWidth / 2, paintLevelBorder);
    canvas.drawLine(centerX, centerY + maxRadius, centerX, centerY + radiusAngle + angleStrokeWidth / 2, paintLevelBorder);
    canvas.restore();

    //угол уровня
    canvas.drawArc(rectLevelAngle, currentOrientation != EOrientation.RIGHT ? 90 : 270, correctBalance, false, paintLevelAngle);
    // The level ring sweeps correctBalance degrees from the bottom (90) and the top (270), in the
    // canvas's clockwise angles.
    canvas.drawArc(rectLevelAngle, currentOrientation != EOrientation.RIGHT ? 90 : 270, correctBalance, false, paintLevelAngle);
    canvas.drawArc(rectLevelAngle, currentOrientation != EOrientation.RIGHT ? 270 : 90, correctBalance, false, paintLevelAngle);
    canvas.drawArc(rectLevelAngle, currentOrientation != EOrientation.RIGHT ? 270 : 90, correctBalance, false, paintLevelAngle);

    //угол правого угла
    canvas.drawArc(rectMeasureAngle, 90 + measureAngle, correctBalance - measureAngle, false, paintMeasureAngle);
    // The measure ring starts at the measure line (90 or 270 plus measureAngle) and sweeps to the
    // level line; a negative sweep draws counter-clockwise.
    canvas.drawArc(rectMeasureAngle, 90 + measureAngle, correctBalance - measureAngle, false, paintMeasureAngle);
    canvas.drawArc(rectMeasureAngle, 270 + measureAngle, correctBalance - measureAngle, false, paintMeasureAngle);
    canvas.drawArc(rectMeasureAngle, 270 + measureAngle, correctBalance - measureAngle, false, paintMeasureAngle);
    canvas.save();
    canvas.rotate(rotateTextAngle, centerX, centerY); //повернуть в зависимости ориентации
    // Restoring to saveCount keeps the rotateTextAngle save open until the final restore.
    int saveCount = canvas.save();
    // Each label turns by correctBalance about its own anchor: the measure label sits up-left of
    // the centre, shifted by measureX, and the level label sits down-right.
    canvas.rotate(correctBalance, centerX - halfFontWidth - measureX, centerY - halfFontWidth + halfFontHeight);
    canvas.drawText(textMeasureAngle, 0, textMeasureAngle.length(), centerX - halfFontWidth - measureX, centerY - halfFontWidth + halfFontHeight, paintTextMeasure);
    canvas.restoreToCount(saveCount);
    canvas.save();
    canvas.rotate(correctBalance, centerX + halfFontWidth, centerY + halfFontWidth + halfFontHeight);
    canvas.drawText(textAngle, 0, textAngle.length(), centerX + halfFontWidth, centerY + halfFontWidth + halfFontHeight, paintTextLevel);
    canvas.restore();
    canvas.restore();
    super.draw(canvas);
  }

  @Override
  public void onPause() {
    super.onPause();
    removeCallbacks(animator);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Removing the runnable before posting keeps repeated onResume calls from running two loops at
    // once.
    removeCallbacks(animator);
    post(animator);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returning true keeps the view receiving every event of the gesture.
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int count = event.getPointerCount();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        initTouch(event.getPointerId(index), event.getX(index), event.getY(index));
        break;
      case MotionEvent.ACTION_MOVE:
        // moveTouch ignores every pointer except the one being followed, so looping over all of
        // them is enough.
        for (int i = 0; i < count; i++) {
          moveTouch(event.getPointerId(i), event.getX(i), event.getY(i));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        deleteTouchAll();
        break;
      case MotionEvent.ACTION_POINTER_UP:
        deleteTouch(event.getPointerId(index));
        break;
    }
    return true;
  }

  public void setListener(ICameraLevel listener) {
    this.listener = listener;
  }

  /**
   * Called from animation whenever the orientation check reports a change.
   */
  public interface ListenerOrientation {
    void orientationChanged(EOrientation orientation);
  }

  public void setMeasureAngle(float measureAngle) {
    // Sets the angle without wrapping it to ±90 and without notifying listener.
    this.measureAngle = measureAngle;
  }
}
