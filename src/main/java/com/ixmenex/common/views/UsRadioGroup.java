package com.ixmenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.ixmenex.R;

/**
 * A RadioGroup that can fill itself with a preset choice (PreDefine) and tell its listener the
 * current choice again.
 */
public class UsRadioGroup extends RadioGroup {

    /** preset choices: the ids the forms read with getCheckedId() and their texts */
    public enum PreDefine {
        WORK(new int[]{R.id.rb_work_barcode, R.id.rb_work_rfid}, new int[]{R.string.ui_barcode, R.string.ui_rfid}),
        TRANS(new int[]{R.id.rb_trans_yes, R.id.rb_trans_no}, new int[]{R.string.ui_trans_yes, R.string.ui_trans_no}),
        TRANS_ALL(new int[]{R.id.rb_trans_all, R.id.rb_trans_yes, R.id.rb_trans_no}, new int[]{R.string.ui_all, R.string.ui_trans_yes, R.string.ui_trans_no}),
        CONFIRM(new int[]{R.id.rb_confirm_all, R.id.rb_confirm_yes, R.id.rb_confirm_no}, new int[]{R.string.ui_all, R.string.ui_confirm_yes, R.string.ui_confirm_no}),
        ORDER_TYPE(new int[]{R.id.rb_enter, R.id.rb_delivery, R.id.rb_return}, new int[]{R.string.ui_enter, R.string.ui_delivery, R.string.ui_return}),
        INSPECTED(new int[]{View.NO_ID, View.NO_ID}, new int[]{R.string.ui_inspected, R.string.ui_not_inspected});

        final int[] ids;
        final int[] texts;

        PreDefine(int[] ids, int[] texts) {
            this.ids = ids;
            this.texts = texts;
        }
    }

    private OnCheckedChangeListener mListener;

    public UsRadioGroup(Context context) {
        super(context);
    }

    public UsRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the buttons with the preset's, the first one checked.
     */
    public void setPreDefine(PreDefine preDefine) {
        removeAllViews();
        for (int i = 0; i < preDefine.ids.length; i++) {
            UsRadioButton button = new UsRadioButton(getContext());
            button.setId(preDefine.ids[i] == View.NO_ID ? View.generateViewId() : preDefine.ids[i]);
            button.setText(preDefine.texts[i]);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        check(getChildAt(0).getId());
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public int getCheckedId() {
        return getCheckedRadioButtonId();
    }

    /** calls the listener with the checked button, as a change would */
    public void performCurrentCheckedChange() {
        if (mListener != null) mListener.onCheckedChanged(this, getCheckedRadioButtonId());
    }

    /** enables or disables the one button */
    public void setEnabled(boolean enabled, int buttonId) {
        android.view.View button = findViewById(buttonId);
        if (button != null) button.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
    }
}
