/*
 * A RadioButton whose text starts black; the color is set after the layout attributes apply, so it
 * replaces any XML text color.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** the radio button of UsRadioGroup */
public class UsRadioButton extends RadioButton {

    public UsRadioButton(Context context) {
        this(context, null);
    }

    public UsRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.BLACK);
    }
}
