/*
 * SwitchCompat with no added behaviour. The two-argument constructor is the one layout inflation
 * calls.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * On/off switch of the settings screen.
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
