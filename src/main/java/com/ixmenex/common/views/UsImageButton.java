/*
 * An ImageButton that adds nothing of its own; both constructors pass straight to the platform
 * class, for code or layout XML.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** the forms' image button */
public class UsImageButton extends ImageButton {

    public UsImageButton(Context context) {
        super(context);
    }

    public UsImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
