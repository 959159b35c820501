/*
 * Builds a horizontal row in code: a title TextView, a content LinearLayout that subclasses fill
 * with their own views, and a search ImageButton. The title and the button start hidden and appear
 * through setTitle and useSideButton. The title and content widths come from weights that add up
 * to 1. A button tap and performButtonClick both reach the listener only when isButtonActionValid
 * allows it, which subclasses override to add their checks. When the view is inflated from XML,
 * android:text supplies the title and the useSideButton attribute shows the button.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;

/**
 * The row the form fields share: a title on the left (its share of the width set by
 * setTitleWeight), the field's own content, and a side button (a search icon) on the right.
 */
public abstract class AbstView extends LinearLayout {

    /**
     * Checks a field's text before its button or enter action runs; false stops the action.
     */
    public interface Validater {
        /**
         * Returning false stops the action that asked for the check.
         */
        boolean validate(Context context, String text);

        /** blank, or at least 2 characters */
        Validater DefaultLength = (context, text) -> {
            // Trimmed text is measured: " a " trims to "a", length 1, so it fails, while null, ""
            // and spaces-only pass.
            boolean isPass = text == null || text.trim().isEmpty() || text.trim().length() >= 2;
            // Without a context the result is still returned, just with no toast.
            if (!isPass && context != null) {
                UsToast.show(context, R.string.ui_msg_input_min_length, 2);
            }
            return isPass;
        };
    }

    protected final TextView mTitleView;
    protected final LinearLayout mContentLayout;
    protected final ImageButton mSideButton;
    /**
     * Title 0.3, so the content gets 0.7.
     */
    private float mTitleWeight = 0.3f;
    private View.OnClickListener mButtonClickListener;

    public AbstView(Context context) {
        this(context, null);
    }

    public AbstView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 2 dp to pixels for the current screen.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.BLACK);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        mTitleView.setVisibility(GONE);
        // Width 0 so the weight alone decides how much of the row the title gets.
        addView(mTitleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, mTitleWeight));

        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(HORIZONTAL);
        mContentLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(mContentLayout, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f - mTitleWeight));

        mSideButton = new ImageButton(context);
        mSideButton.setImageResource(android.R.drawable.ic_menu_search);
        mSideButton.setVisibility(GONE);
        // Taps go through performButtonClick so the validity check also applies to real taps.
        mSideButton.setOnClickListener(v -> performButtonClick());
        addView(mSideButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            CharSequence title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            // A string resource reference is checked first, so the title is loaded from resources
            // rather than taken as raw attribute text.
            int titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (titleRes != 0) setTitle(titleRes);
            else if (title != null) setTitle(title.toString());
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbstView);
            useSideButton(a.getBoolean(R.styleable.AbstView_useSideButton, false));
            // The TypedArray must be recycled once read.
            a.recycle();
        }
    }

    public void setTitle(int titleRes) {
        setTitle(getContext().getString(titleRes));
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        // When the title is GONE, the content is the only weighted child left and takes the full
        // remaining width.
        mTitleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public String getTitle() {
        return mTitleView.getText().toString();
    }

    /**
     * The title's share (0..1) of the width; the content takes the rest.
     */
    public void setTitleWeight(float weight) {
        // A weight of 0.4 gives the content 0.6; the layout params are changed in place, so
        // requestLayout is needed to apply them.
        mTitleWeight = weight;
        ((LayoutParams) mTitleView.getLayoutParams()).weight = weight;
        ((LayoutParams) mContentLayout.getLayoutParams()).weight = 1f - weight;
        requestLayout();
    }

    public void useSideButton(boolean use) {
        mSideButton.setVisibility(use ? VISIBLE : GONE);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
    }

    public void setButtonEnabled(boolean enabled) {
        mSideButton.setEnabled(enabled);
    }

    /**
     * Runs the side button's action as a tap would.
     */
    public void performButtonClick() {
        if (mButtonClickListener != null && isButtonActionValid()) {
            mButtonClickListener.onClick(mSideButton);
        }
    }

    /**
     * The default allows every action; subclasses override this to validate their input first.
     */
    protected boolean isButtonActionValid() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling this row does not reach its child views by itself, so the side button is set
        // here too.
        mSideButton.setEnabled(enabled);
    }
}
