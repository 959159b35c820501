/*
 * Extends AbstView and puts a from text, a tilde and a to text in its content area; the tilde and
 * the to text are visible only in range mode. Dates are kept in mFrom and mTo as yyyyMMdd strings,
 * and refresh shows them with dashes. A tap opens a DatePickerDialog that starts at the stored
 * date, and onDatePicked stores the picked date and notifies the listener. Call setSelectionMode
 * before setToday or setDate, since those read the mode to decide whether mTo follows mFrom.
 */
package com.ixmenex.common.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A titled date field: one date (SELECTION_MODE_SINGLE) or a from~to range
 * (SELECTION_MODE_RANGE). Dates go in and out as "yyyyMMdd" and show as "yyyy-MM-dd"; a tap opens
 * a date picker.
 */
public class UsDateView extends AbstView {

    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_RANGE = 1;

    /** which date was picked */
    public enum Type {
        SINGLE, FROM, TO
    }

    /**
     * SINGLE: (type, previous date, new date); FROM / TO: (type, from date, to date).
     */
    public interface OnDateSelectedListener {
        /**
         * The method is named onDataSelected; implementations must use that name.
         */
        void onDataSelected(Type type, String first, String second);
    }

    private static final String FORMAT = "yyyyMMdd";
    private static final String DISPLAY_FORMAT = "yyyy-MM-dd";

    private final TextView mTvFrom;
    private final TextView mTvTilde;
    private final TextView mTvTo;
    private String mFrom;
    private String mTo;
    private int mSelectionMode = SELECTION_MODE_SINGLE;
    private boolean mDateEnabled = true;
    private OnDateSelectedListener mOnDateSelectedListener;

    public UsDateView(Context context) {
        this(context, null);
    }

    public UsDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTvFrom = newDateText(context);
        mTvTilde = new TextView(context);
        mTvTilde.setText("~");
        mTvTilde.setTextColor(Color.BLACK);
        mTvTo = newDateText(context);
        mContentLayout.addView(mTvFrom, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mContentLayout.addView(mTvTilde, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentLayout.addView(mTvTo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mTvFrom.setOnClickListener(v -> pick(true));
        mTvTo.setOnClickListener(v -> pick(false));
        // Single mode first, then today, so a new view starts with both ends set to today.
        setSelectionMode(SELECTION_MODE_SINGLE);
        setToday();
    }

    private static TextView newDateText(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        // 8 dp of padding converted to pixels through the screen density.
        int p = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        return tv;
    }

    public void setSelectionMode(int mode) {
        mSelectionMode = mode;
        // Only visibility changes here; the stored dates stay as they are, so switching from
        // single to range keeps mTo equal to mFrom until it is set.
        int visibility = mode == SELECTION_MODE_RANGE ? VISIBLE : GONE;
        mTvTilde.setVisibility(visibility);
        mTvTo.setVisibility(visibility);
    }

    /** today; in range mode from today to today */
    public void setToday() {
        setToday(Calendar.DATE, 0);
    }

    /**
     * Today moved by amount of the Calendar field; in range mode that date is the start and today
     * the end (setToday(Calendar.DATE, -14): the last two weeks).
     */
    public void setToday(int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance();
        // Today is captured before the shift so that range mode can still use it as the end date.
        String today = format(calendar);
        calendar.add(calendarField, amount);
        mFrom = format(calendar);
        // setToday(Calendar.MONTH, -1) in range mode gives one month ago to today; in single mode
        // both ends become one month ago.
        mTo = mSelectionMode == SELECTION_MODE_RANGE ? today : mFrom;
        refresh();
    }

    /** sets the date ("yyyyMMdd"); in range mode the start date */
    public void setDate(String date) {
        mFrom = date;
        // In range mode the end date is left untouched.
        if (mSelectionMode != SELECTION_MODE_RANGE) mTo = date;
        refresh();
    }

    /** the range from..to ("yyyyMMdd") */
    public void setDate(String from, String to) {
        mFrom = from;
        mTo = to;
        refresh();
    }

    public void setDateFrom(String date) {
        mFrom = date;
        refresh();
    }

    public void setDateTo(String date) {
        mTo = date;
        refresh();
    }

    public String getDateText() {
        return mFrom;
    }

    public String getFromDateText() {
        return mFrom;
    }

    public String getToDateText() {
        // In single mode this returns the start date even if setDateTo stored a different end.
        return mSelectionMode == SELECTION_MODE_RANGE ? mTo : mFrom;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mOnDateSelectedListener = listener;
    }

    /** whether a tap on the dates opens the picker */
    public void setDateEnabled(boolean enabled) {
        mDateEnabled = enabled;
        mTvFrom.setEnabled(enabled);
        mTvTo.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // AbstView's setEnabled does not reach the date texts, so they are switched here as well.
        setDateEnabled(enabled);
    }

    private void pick(boolean from) {
        if (!mDateEnabled) return;
        // A null or unparsable date leaves the calendar at now, so the picker opens on today.
        Calendar calendar = parse(from ? mFrom : mTo);
        new DatePickerDialog(getContext(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // The picker's month is zero-based, like Calendar's, so it is passed through
            // unchanged.
            picked.set(year, month, day);
            onDatePicked(from, format(picked));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A date chosen in the picker: stored, shown, and handed to the listener.
     */
    void onDatePicked(boolean from, String date) {
        // In single mode either text sets both ends to the picked date.
        if (mSelectionMode != SELECTION_MODE_RANGE) {
            String before = mFrom;
            mFrom = date;
            mTo = date;
            refresh();
            // The listener receives the date before the pick and the new date.
            if (mOnDateSelectedListener != null) mOnDateSelectedListener.onDataSelected(Type.SINGLE, before, date);
        } else {
            if (from) mFrom = date;
            else mTo = date;
            refresh();
            // In range mode the listener always receives both current ends, whichever one was
            // picked.
            if (mOnDateSelectedListener != null) mOnDateSelectedListener.onDataSelected(from ? Type.FROM : Type.TO, mFrom, mTo);
        }
    }

    private void refresh() {
        mTvFrom.setText(display(mFrom));
        mTvTo.setText(display(mTo));
    }

    private static String format(Calendar calendar) {
        // A fixed locale keeps the stored string from depending on the device's locale settings.
        return new SimpleDateFormat(FORMAT, Locale.KOREA).format(calendar.getTime());
    }

    private static Calendar parse(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (date != null) calendar.setTime(new SimpleDateFormat(FORMAT, Locale.KOREA).parse(date));
        } catch (ParseException ignored) {
        }
        return calendar;
    }

    private static String display(String date) {
        // Anything that is not 8 characters long, null included, is shown as it is; 12345678 would
        // show as 1234-56-78.
        if (date == null || date.length() != 8) return date;
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
    }
}
