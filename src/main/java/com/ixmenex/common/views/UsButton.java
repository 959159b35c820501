/*
 * A Button subclass with the code and XML constructors, adding no behavior of its own.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** the forms' button */
public class UsButton extends Button {

    public UsButton(Context context) {
        super(context);
    }

    public UsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
