package com.ixmenex.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixmenex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain message box: a title, a message (above a custom view, if any; or a list of items) and buttons.
 */
public class UsDlgSimple extends AbstListenDialog<UsDlgSimple> {

    /**
     * A list of string resources as items; a tap calls onItemClick with the resource and the text
     * shown, then closes the dialog.
     */
    public abstract static class OnItemClickListener {
        protected abstract int[] res();

        protected Object[] getTitleResArgs(int res) {
            return null;
        }

        protected abstract void onItemClick(int res, String value);
    }

    private CharSequence mMsg;
    private boolean mStriking = false;
    private int mGravity = Gravity.START;
    private OnItemClickListener mItemClickListener;

    private UsDlgSimple(Context context, OnDialogListener listener) {
        super(context, listener);
    }

    public static UsDlgSimple build(Context context) {
        return new UsDlgSimple(context, null);
    }

    public static UsDlgSimple build(Context context, OnDialogListener listener) {
        return new UsDlgSimple(context, listener);
    }

    public UsDlgSimple setMsg(int msgRes) {
        return setMsg(mContext.getString(msgRes));
    }

    public UsDlgSimple setMsg(int msgRes, Object... args) {
        return setMsg(mContext.getString(msgRes, args));
    }

    public UsDlgSimple setMsg(CharSequence msg) {
        mMsg = msg;
        mStriking = false;
        return this;
    }

    /** a message shown bold and red, for a warning */
    public UsDlgSimple setStrikingMsg(CharSequence msg) {
        mMsg = msg;
        mStriking = true;
        return this;
    }

    /** the gravity of the message text */
    public UsDlgSimple setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public UsDlgSimple setItems(OnItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    /**
     * Shows an error: the exception's message, or its class name when it has none.
     */
    public UsDlgSimple setException(Exception e) {
        setTitle(R.string.ui_title_error);
        String msg = e.getMessage();
        return setMsg(msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg);
    }

    public CharSequence getMsg() {
        return mMsg;
    }

    @Override
    protected View onCreateContentView() {
        if (getView() != null && mMsg == null) return getView();

        if (mItemClickListener != null) {
            final int[] res = mItemClickListener.res();
            final List<String> texts = new ArrayList<>();
            for (int r : res) {
                Object[] args = mItemClickListener.getTitleResArgs(r);
                texts.add(args == null ? mContext.getString(r) : mContext.getString(r, args));
            }
            ListView listView = new ListView(mContext);
            listView.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, texts));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                mItemClickListener.onItemClick(res[position], texts.get(position));
                dismiss();
            });
            return listView;
        }

        if (mMsg == null) return null;
        int padding = (int) (20 * mContext.getResources().getDisplayMetrics().density);
        TextView tv = new TextView(mContext);
        tv.setText(mMsg);
        tv.setGravity(mGravity);
        tv.setPadding(padding, padding, padding, padding / 2);
        tv.setTextSize(17);
        if (mStriking) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(Color.RED);
        }
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.addView(tv);
        if (getView() == null) return scrollView;
        // a message with a view: the message heads the view
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scrollView);
        layout.addView(getView());
        return layout;
    }
}
