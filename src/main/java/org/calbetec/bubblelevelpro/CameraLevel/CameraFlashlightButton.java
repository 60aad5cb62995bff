/*
 * Loads both flash icons once and swaps which one the inherited drawing uses, starting with the
 * off icon. The button has no torch control of its own.
 */
package org.calbetec.bubblelevelpro.CameraLevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import org.calbetec.bubblelevelpro.BubbleLevel.InvertButton;
import org.calbetec.bubblelevelpro.R;

/**
 * Flashlight toggle. The camera fragment listens for taps and shows the torch state with switchOn.
 */
public class CameraFlashlightButton extends InvertButton {
    private Bitmap onIcon;
    private Bitmap offIcon;

    public CameraFlashlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton(context);
        onIcon = loadIcon(R.drawable.ic_flash_on);
        offIcon = loadIcon(R.drawable.ic_flash_off);
        icon = offIcon;
    }

    /**
     * Only changes the icon. The caller must keep track of the real torch state.
     */
    public void switchOn(boolean on) {
        icon = on ? onIcon : offIcon;
        invalidate();
    }
}
