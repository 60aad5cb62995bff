/*
 * Base custom view for the level screens. It sizes itself to the whole display and receives pitch,
 * roll and balance through the IOrientation callbacks, keeping them in fields for subclasses to
 * draw from. onResume gets the shared OrientationProvider, starts it with this view as listener
 * and applies the stored orientation mode; onPause stops it, so onResume must run before onPause.
 * The view also tracks which screen side is up so labels can be rotated. It formats angles as
 * text, blends colours, and turns a short press into onDisplayClick.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class LevelView extends View implements View.OnTouchListener, IOrientation {

    protected int lineStroke = 1;
    /**
     * Text size in sp; init converts it to pixels and stores the result in fontSize.
     */
    protected final float FONT_SIZE = 48;
    /**
     * Share of the shorter screen side used for lineCrossWidth: on a 1080 by 1920 screen, 1080 ×
     * 0.143 = 154.44, which is truncated to 154 pixels.
     */
    protected final float LINE_CROSS_WIDTH = 0.143f;

    protected Settings settings;

    /**
     * Display size in pixels. It is read once in init and also reported as the measured size.
     */
    protected int Height, Width;
    protected float centerX, centerY;
    protected int lineCrossWidth;
    protected float lineStrokeWidth = 1.0f;

    protected float pitch;
    protected float roll;
    protected float balance;
    /**
     * Balance re-expressed relative to currentOrientation, written by checkOrientation.
     */
    protected float correctBalance;
    protected float rotateTextAngle;

    /**
     * Latest pose reported by the provider, whereas currentOrientation is the side treated as up
     * for rotating text.
     */
    protected EOrientation orientation = EOrientation.TOP;
    protected EOrientation currentOrientation = EOrientation.TOP;
    /**
     * Time of the last ACTION_DOWN in milliseconds; onTouchUp compares it against touchInterval.
     */
    private Long lastTouch;
    private int touchInterval = 500;
    protected float fontSize = 120;
    protected Typeface face;
    private boolean textAccuracy;

    protected OrientationProvider provider;
    private Context context;
    /**
     * Scratch rectangle reused by every drawRotatedText call instead of allocating one per draw.
     */
    private final Rect textBounds = new Rect();

    public LevelView(Context context) {
        super(context);
        init(context);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads whether angles show tenths. It is called in init and again in onResume, so a changed
     * setting is picked up when the view resumes.
     */
    private void getSettings(){
        textAccuracy = settings.isLevelAccurateTenth();
    }

    private void init(Context ctx) {
        // setLayerType exists only from Honeycomb on, so the software layer is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        context = ctx;
        settings = Settings.getInstance(context);
        getSettings();

        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        Width = displayMetrics.widthPixels;
        Height = displayMetrics.heightPixels;
        Log.d("SIze is",String.valueOf(Width) + " " + String.valueOf(Height));
        // Width / 2 is integer division, so an odd width of 1081 gives centerX 540, not 540.5.
        centerX = Width / 2;
        centerY = Height / 2;

        float l = Math.min(Width, Height);

        lineStroke = (int) Utils.dpToPx(ctx, 1.1f);
        fontSize = Utils.spToPx(ctx, FONT_SIZE);
        face = ResourcesCompat.getFont(ctx, R.font.opensans_condlight);
        lineCrossWidth = (int) (l * LINE_CROSS_WIDTH);
        lineStrokeWidth = Utils.dpToPx(ctx, 0.3f);
    }

    // Draws the text vertically centred on positionY, rotated around (positionX, positionY)
    public void drawRotatedText(Canvas canvas, Paint paint, String text, float positionX, float positionY, float angle)
    {
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // exactCenterY is negative for glyphs above the baseline, so subtracting it moves the
        // baseline down until the middle of the text sits on positionY.
        float textY = positionY - textBounds.exactCenterY();

        // save and restore keep the rotation from carrying over into later drawing on the same
        // canvas.
        canvas.save();

        canvas.rotate(angle, positionX, positionY);

        canvas.drawText(text, positionX, textY, paint);

        canvas.restore();
    }

    /**
     * Picks the label angle for the side that is up. LANDING falls to the default branch and keeps
     * the previous angle.
     */
    protected void changeRotateText() {
        switch (currentOrientation) {
            case TOP:
                rotateTextAngle = 0.0f;
                break;
            case LEFT:
                rotateTextAngle = 270.0f;
                break;
            case RIGHT:
                rotateTextAngle = 90.0f;
                break;
            case BOTTOM:
                rotateTextAngle = 180.0f;
                break;
            default:
                break;
        }
    }

    /**
     * Re-expresses absoluteBalance relative to currentOrientation in correctBalance. When the
     * reading has tipped into the band of another side, it switches currentOrientation and returns
     * true. For example, from TOP a balance of 100 gives RIGHT; from RIGHT a balance of -30 gives
     * correctBalance -120 and switches to TOP. Boundary values such as exactly 90, out-of-band
     * readings and LANDING return false and leave currentOrientation unchanged. changeRotateText
     * is not called here.
     */
    protected boolean checkOrientation(float absoluteBalance) {

        correctBalance = absoluteBalance;
        EOrientation orientation;
        switch (currentOrientation) {
            case LEFT:
                correctBalance = absoluteBalance + 90.0f;
                if (absoluteBalance > 0.0f && absoluteBalance < 90.0f) {
                    orientation = EOrientation.TOP;
                } else if (absoluteBalance < 180.0f && absoluteBalance > 90.0f) {
                    orientation = EOrientation.BOTTOM;
                } else {
                    return false;
                }
                break;
            case RIGHT:
                correctBalance = absoluteBalance - 90.0f;
                if (absoluteBalance < 0.0f && absoluteBalance > -90.0f) {
                    orientation = EOrientation.TOP;
                } else if (absoluteBalance < -90.0f && absoluteBalance > -180.0f) {
                    orientation = EOrientation.BOTTOM;
                } else {
                    return false;
                }
                break;
            case TOP:
                correctBalance = absoluteBalance;
                if (absoluteBalance > 90.0f) {
                    orientation = EOrientation.RIGHT;
                } else if (absoluteBalance < -90.0f) {
                    orientation = EOrientation.LEFT;
                } else {
                    return false;
                }
                break;
            case BOTTOM:
                // From BOTTOM the balance is shifted by 180 toward zero: 170 gives -10 and -170
                // gives 10.
                if (absoluteBalance > 0.0f) {
                    correctBalance = -180.0f + absoluteBalance;
                } else {
                    correctBalance = 180.0f + absoluteBalance;
                }

                if (absoluteBalance < 90.0f && absoluteBalance > 0.0f) {
                    orientation = EOrientation.RIGHT;
                } else if (absoluteBalance > -90.0f && absoluteBalance < 0.0f) {
                    orientation = EOrientation.LEFT;
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }

        currentOrientation = orientation;
        return true;
    }

    /**
     * Blends StartColor toward EndColor one channel at a time using delta. With percent 0.5, a red
     * channel going from 0 to 200 becomes 100.
     */
    public Integer colorChange(float percent, Integer StartColor, Integer EndColor) {
        int alpha_A = Color.alpha(StartColor);
        int red_A = Color.red(StartColor);
        int green_A = Color.green(StartColor);
        int blue_A = Color.blue(StartColor);

        int alpha_B = Color.alpha(EndColor);
        int red_B = Color.red(EndColor);
        int green_B = Color.green(EndColor);
        int blue_B = Color.blue(EndColor);

        int alpha_C = alpha_A + delta(alpha_B, alpha_A, percent);
        int red_C = red_A + delta(red_B, red_A, percent);
        int green_C = green_A + delta(green_B, green_A, percent);
        int blue_C = blue_A + delta(blue_B, blue_A, percent);

        return Color.argb(alpha_C, red_C, green_C, blue_C);
    }

    /**
     * With tenths on, 12.34 becomes "12.3°". With tenths off, the int cast truncates toward zero,
     * so 12.9 gives "12°" and -0.5 gives "0°". String.format uses the default locale, so the
     * decimal mark can be a comma.
     */
    protected String convertText(float degrees){
        return (textAccuracy? String.format("%.1f", degrees): String.valueOf((int) degrees)) + '\u00B0';
    }

    /**
     * Returns (a - b) × percent truncated to an int, but a nonzero product smaller than one in
     * size becomes ±1, so a tiny percent still moves the channel. For example, 200, 0 and 0.002
     * give 0.4, which is returned as 1. Equal channels, or percent 0, give 0.
     */
    public int delta(int a, int b, float percent) {
        if (a == b) {
            return 0;
        }

        float c = (a - b) * percent;
        if (Math.abs(c) > 1.0f) {
            return (int) c;
        } else if (c > 0) {
            return 1;
        } else {
            return c < 0 ? -1 : 0;
        }

    }

    public EOrientation getCurrentOrientation() {
        return currentOrientation;
    }

    @Override
    public void onBalanceCalibrationChange(EOrientation position) {
        // Empty by default
    }

    @Override
    public void onCalibrationReset(boolean success) {
        // Empty by default
    }

    protected void onDisplayClick(){
        // Empty by default
    }

    /**
     * Ignores the parent's measure specs and always asks for the full display size read in init.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Width, Height);
    }

    /**
     * Only stores the readings; nothing here invalidates the view.
     */
    @Override
    public void onOrientationChanged(EOrientation orientation, float pitch, float roll, float balance) {
        this.orientation = orientation;
        this.pitch = pitch;
        this.roll = roll;
        this.balance = balance;
    }

    @Override
    public void onOrientationModeChanged(EOrientationMode mode) {
        // Empty by default
    }

    /**
     * provider is first assigned in onResume, so this relies on onResume having run before.
     */
    public void onPause() {
        if(provider.isActive()) {
            provider.stop();
        }
    }

    @Override
    public void onPlaneCalibrationChange() {
        // Empty by default
    }

    public void onResume() {
        provider = OrientationProvider.getInstance(context);

        // When no sensor is available the view never registers as listener and receives no
        // readings.
        if(provider.isSensorAvailable()) {
            provider.start(this);
            // The stored mode is applied after start.
            provider.setOrientationMode(settings.getLevelOrientationMode());
        }
        getSettings();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Other actions, such as moves, are consumed too, so the whole gesture stays with this
        // view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_UP:
                onTouchUp();
                return true;
        }
        return true;
    }

    protected boolean onTouchDown(MotionEvent event)
    {
        lastTouch = System.currentTimeMillis();
        return true;
    }

    protected void onTouchUp()
    {
        // A release within 500 ms of the press counts as a tap: a press at 1000 and a release at
        // 1400 give 400, which calls onDisplayClick.
        if((System.currentTimeMillis() - lastTouch) < touchInterval)
        {
            onDisplayClick();
        }
    }

    /**
     * Also recomputes the label angle, unlike checkOrientation, which changes currentOrientation
     * without doing so.
     */
    public void setCurrentOrientation(EOrientation orientation) {
        this.currentOrientation = orientation;
        changeRotateText();
    }

}
