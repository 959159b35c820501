/*
 * Shows a confirmed count and a reading count in one line, filled into the
 * ui_count_confirm_reading string. Every setter stores its count and rebuilds the whole text, and
 * incrementReadingCnt adds to the reading count rather than replacing it. isReading switches the
 * selected state and the background color.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ixmenex.R;

import java.text.DecimalFormat;

/**
 * Two counts: the confirmed quantity and the quantity read so far, green while the scanner reads.
 */
public class UsCountView2 extends TextView {

    private int mConfirmCnt = 0;
    private int mReadingCnt = 0;

    public UsCountView2(Context context) {
        this(context, null);
    }

    public UsCountView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(20);
        setTextColor(Color.BLACK);
        isReading(false);
        // Renders the text once so a new view already shows both counts as 0.
        refresh();
    }

    public void setConfirmCnt(int count) {
        mConfirmCnt = count;
        refresh();
    }

    public void setReadingCnt(int count) {
        mReadingCnt = count;
        refresh();
    }

    public void incrementReadingCnt(int count) {
        // Adds to the current count; a negative count lowers it.
        mReadingCnt += count;
        refresh();
    }

    public int getConfirmCnt() {
        return mConfirmCnt;
    }

    public int getReadingCnt() {
        return mReadingCnt;
    }

    public void isReading(boolean isReading) {
        setSelected(isReading);
        setBackgroundColor(isReading ? Color.parseColor("#A5D6A7") : Color.parseColor("#EEEEEE"));
    }

    private void refresh() {
        // Thousands are grouped, so 1500 shows as 1,500.
        DecimalFormat df = new DecimalFormat("#,##0");
        setText(getContext().getString(R.string.ui_count_confirm_reading, df.format(mConfirmCnt), df.format(mReadingCnt)));
    }
}
