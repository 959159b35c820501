/*
 * Builds in code a vertical layout: a tappable title above a row that holds a horizontal progress
 * bar and a percentage label. updateProgress turns each reading into 100 + reading, optionally
 * averages it over a window kept in mRecent, clamps the result to 0..100 and shows it.
 * clearProgress and setAverageCalculate both empty that window. A tap on the title flips the row's
 * visibility through changeComponentsVisibility, which notifies every subscribed listener.
 */
package com.ixmenex.usLibrary.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmenex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag-locating gauge: a bar and a percentage of the signal strength the scanner reports (dBm),
 * optionally averaged over the last readings. A title tap shows or hides the gauge; subscribers
 * hear each change.
 */
public class UsProgressView extends LinearLayout {

    /**
     * Receives the new state on each call to changeComponentsVisibility, and title taps go through
     * that method too.
     */
    public interface OnToggleStatusListener {
        void onToggle(boolean visible);
    }

    /**
     * This is the size of the averaging window. While fewer readings are stored, the mean is taken
     * over the readings there are.
     */
    private static final int AVERAGE_COUNT = 5;

    private final TextView mTvTitle;
    private final LinearLayout mComponents;
    private final ProgressBar mProgressBar;
    private final TextView mTvValue;
    /**
     * Holds the shifted readings, oldest first, with at most AVERAGE_COUNT entries. Entries are
     * added only while averaging is on.
     */
    private final List<Double> mRecent = new ArrayList<>();
    /**
     * Listeners are never removed here, and a listener subscribed twice is called twice.
     */
    private final List<OnToggleStatusListener> mSubscribers = new ArrayList<>();
    /**
     * Averaging is on unless setAverageCalculate turns it off.
     */
    private boolean mAverageCalculate = true;

    public UsProgressView(Context context) {
        this(context, null);
    }

    public UsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTvTitle = new TextView(context);
        mTvTitle.setText(R.string.ui_locating);
        mTvTitle.setTextColor(Color.BLACK);
        mTvTitle.setGravity(Gravity.CENTER);
        // The new state is the opposite of the row's current one, so tapping a hidden row shows it
        // and notifies the subscribers.
        mTvTitle.setOnClickListener(v -> changeComponentsVisibility(!getComponentsVisibilityState()));
        addView(mTvTitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mComponents = new LinearLayout(context);
        mComponents.setOrientation(HORIZONTAL);
        mComponents.setGravity(Gravity.CENTER_VERTICAL);
        // The horizontal style draws a determinate bar. A maximum of 100 lets the clamped percent
        // go in unchanged.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mTvValue = new TextView(context);
        mTvValue.setTextColor(Color.BLACK);
        mComponents.addView(mProgressBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mComponents.addView(mTvValue, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mComponents, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar and the label start at 0%.
        clearProgress();
    }

    public void subscribeToggleStatus(OnToggleStatusListener listener) {
        mSubscribers.add(listener);
    }

    public boolean getComponentsVisibilityState() {
        return mComponents.getVisibility() == VISIBLE;
    }

    public void changeComponentsVisibility(boolean visible) {
        mComponents.setVisibility(visible ? VISIBLE : GONE);
        // Listeners are told even when visible equals the current state.
        for (OnToggleStatusListener listener : mSubscribers) listener.onToggle(visible);
    }

    public void setAverageCalculate(boolean averageCalculate) {
        mAverageCalculate = averageCalculate;
        // Clearing the window keeps readings from the old mode out of the next mean.
        mRecent.clear();
    }

    /**
     * A new reading: the signal strength in dBm as the readers report it, shown as 100 + dBm
     * (a nearer tag higher); with averaging on, the mean of the last five is shown.
     */
    public void updateProgress(double rssi) {
        // For example, a reading of -60 gives 40. With averaging on, readings of -60, -50 and -70
        // give 40, 50 and 30, whose mean is 40.
        double value = 100 + rssi;
        double shown = value;
        if (mAverageCalculate) {
            mRecent.add(value);
            // Once a sixth value arrives, the oldest is dropped, so the mean covers only the last
            // five.
            if (mRecent.size() > AVERAGE_COUNT) mRecent.remove(0);
            double sum = 0;
            for (double v : mRecent) sum += v;
            shown = sum / mRecent.size();
        }
        // The value is clamped, then rounded. A reading of -110 gives -10 and shows 0%, a reading
        // of 5 gives 105 and shows 100%, and 42.5 rounds to 43.
        int percent = (int) Math.round(Math.max(0, Math.min(100, shown)));
        mProgressBar.setProgress(percent);
        mTvValue.setText(percent + "%");
    }

    public void clearProgress() {
        // The window is emptied too, so the next average starts fresh.
        mRecent.clear();
        mProgressBar.setProgress(0);
        mTvValue.setText("0%");
    }
}
