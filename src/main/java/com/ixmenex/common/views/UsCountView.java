package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ixmenex.common.views.listview.Cell;

import java.text.DecimalFormat;

/**
 * The form's count: "inspected / total", green while the scanner reads. With a locked cell the
 * inspected count is that cell's number.
 */
public class UsCountView extends TextView {

    private int mInsp = 0;
    private int mTotal = 0;
    private Cell mLockedCell;

    public UsCountView(Context context) {
        this(context, null);
    }

    public UsCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(22);
        setTextColor(Color.BLACK);
        isReading(false);
        refresh();
    }

    public void setInsp(int insp) {
        mInsp = insp;
        refresh();
    }

    public void setTotal(int total) {
        mTotal = total;
        refresh();
    }

    public int getInsp() {
        return mLockedCell != null ? Math.max(mLockedCell.getAsInt(), 0) : mInsp;
    }

    public int getTotal() {
        return mTotal;
    }

    public void clear() {
        mInsp = 0;
        mTotal = 0;
        mLockedCell = null;
        refresh();
    }

    public void lockCell(Cell cell) {
        mLockedCell = cell;
        refresh();
    }

    public void removeLockedCell() {
        mLockedCell = null;
        refresh();
    }

    public void isReading(boolean isReading) {
        setSelected(isReading);
        setBackgroundColor(isReading ? Color.parseColor("#A5D6A7") : Color.parseColor("#EEEEEE"));
    }

    private void refresh() {
        DecimalFormat df = new DecimalFormat("#,##0");
        setText(df.format(getInsp()) + " / " + df.format(mTotal));
    }
}
