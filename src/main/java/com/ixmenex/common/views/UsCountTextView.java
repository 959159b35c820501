/*
 * Builds in code a row with a free text that takes all the width left over and a larger total
 * count on the right. The total is always shown with grouping separators, and clear resets the
 * text to empty and the total to 0. isReading switches the selected state and swaps between two
 * background colors.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * A free text (e.g. the product being worked on) beside a total count, green while the scanner
 * reads.
 */
public class UsCountTextView extends LinearLayout {

    private final TextView mTvAny;
    private final TextView mTvTotal;

    public UsCountTextView(Context context) {
        this(context, null);
    }

    public UsCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTvAny = new TextView(context);
        mTvAny.setTextColor(Color.BLACK);
        mTvAny.setTextSize(16);
        mTvTotal = new TextView(context);
        mTvTotal.setTextColor(Color.BLACK);
        mTvTotal.setTextSize(22);
        mTvTotal.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the text take whatever space the total does not need.
        addView(mTvAny, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(mTvTotal, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A new view starts in the not-reading color with an empty text and a total of 0.
        isReading(false);
        clear();
    }

    public void setAnyText(String text) {
        mTvAny.setText(text);
    }

    public void setTotal(int total) {
        // The pattern groups thousands and keeps at least one digit: 12345 shows as 12,345 and 0
        // as 0.
        mTvTotal.setText(new DecimalFormat("#,##0").format(total));
    }

    public String getAnyText() {
        return mTvAny.getText().toString();
    }

    public void clear() {
        mTvAny.setText("");
        setTotal(0);
    }

    public void isReading(boolean isReading) {
        // The selected state follows reading, so selector-based drawables can react along with the
        // background.
        setSelected(isReading);
        setBackgroundColor(isReading ? Color.parseColor("#A5D6A7") : Color.parseColor("#EEEEEE"));
    }
}
