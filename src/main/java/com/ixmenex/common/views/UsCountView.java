package com.ixmenex.common.views;

import android.content.Context;
import android.os.Looper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.views.listview.Cell;

import java.text.DecimalFormat;

/**
 * The form's count: "inspected / total", green while the scanner reads. With the detail count
 * it shows the inspected and the target (desired) quantity under their titles; with the
 * validate count, the result of the last check of the list (ProductList.validate). With a locked
 * cell the inspected count is that cell's number.
 */
public class UsCountView extends TextView implements ProductList.OnValidateResultListener {

    private final DecimalFormat mFormat = new DecimalFormat("#,##0");
    private int mInsp = 0;
    private int mTotal = 0;
    private int mDesired = 0;
    private boolean mUseDetailCount = false;
    private boolean mUseValidateCount = true;
    private String mInspTitle;
    private String mTargetTitle;
    private Integer mValidSuccess;
    private Integer mValidFail;
    private Cell mLockedCell;

    public UsCountView(Context context) {
        this(context, null);
    }

    public UsCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(22);
        setTextColor(Color.BLACK);
        mInspTitle = context.getString(R.string.ui_count_insp);
        mTargetTitle = context.getString(R.string.ui_count_target);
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

    /** the target quantity shown by the detail count */
    public void setDesired(int desired) {
        mDesired = desired;
        refresh();
    }

    public void useDetailCount(boolean use) {
        mUseDetailCount = use;
        refresh();
    }

    public void useValidateCount(boolean use) {
        mUseValidateCount = use;
        refresh();
    }

    public void setInspTitle(int titleRes) {
        mInspTitle = getContext().getString(titleRes);
        refresh();
    }

    public void setTargetTitle(int titleRes) {
        mTargetTitle = getContext().getString(titleRes);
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
        mDesired = 0;
        mValidSuccess = null;
        mValidFail = null;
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

    /** the success count shown in the validate line (정상) */
    public void setSuccess(int success) {
        mValidSuccess = success;
        refresh();
    }

    /** the error count shown in the validate line (오류); TextView's getError() is the error text, so the count reads back as getErrorCount() */
    public void setError(int error) {
        mValidFail = error;
        refresh();
    }

    public int getErrorCount() {
        return mValidFail == null ? 0 : mValidFail;
    }

    @Override
    public void onValidateStart() {
        mValidSuccess = null;
        mValidFail = null;
        refresh();
    }

    @Override
    public void onValidateEnd(int successCount, int failCount) {
        mValidSuccess = successCount;
        mValidFail = failCount;
        refresh();
    }

    private void refresh() {
        // the validate counts come from background work (a save's checks): the text is set on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(this::refresh);
            return;
        }
        String text = mUseDetailCount
                ? mInspTitle + " " + mFormat.format(getInsp()) + " / " + mTargetTitle + " " + mFormat.format(mDesired)
                : mFormat.format(getInsp()) + " / " + mFormat.format(mTotal);
        if (mUseValidateCount && (mValidSuccess != null || mValidFail != null)) {
            text += "\n" + getContext().getString(R.string.ui_count_validate, mFormat.format(mValidSuccess == null ? 0 : mValidSuccess), mFormat.format(mValidFail == null ? 0 : mValidFail));
        }
        setText(text);
    }
}
