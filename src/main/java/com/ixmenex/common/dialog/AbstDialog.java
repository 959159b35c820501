package com.ixmenex.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ixmenex.R;

/**
 * The project's message box over an AlertDialog: title, content, and up to three buttons
 * (positive, negative, neutral) that call the OnDialogListener and then close the dialog, unless
 * setUnRegistAutoCloseDialog(true) leaves closing to the listener.
 * The setters return the dialog itself so they chain: build(...).setMsg(...).show().
 */
public abstract class AbstDialog<D extends AbstDialog<D>> {

    public interface OnDialogListener {
        void onPositiveBtnClick();

        default void onNegativeBtnClick() {}

        default void onNeutralBtnClick() {}
    }

    protected final Context mContext;
    protected final OnDialogListener mListener;
    protected AlertDialog mDialog;

    private CharSequence mTitle;
    private View mView;
    private CharSequence mPositiveText;
    private CharSequence mNegativeText;
    private CharSequence mNeutralText;
    private boolean mUsePositive = true;
    private boolean mUseNegative;
    private boolean mUseNeutral = false;
    private boolean mUnRegistAutoClose = false;
    private DialogInterface.OnClickListener mNeutralClickListener;
    private DialogInterface.OnDismissListener mDismissListener;

    protected AbstDialog(Context context, OnDialogListener listener) {
        mContext = context;
        mListener = listener;
        // A dialog that asks something (one with a listener) offers a cancel button by default.
        mUseNegative = listener != null;
        mPositiveText = context.getString(R.string.ui_btn_ok);
        mNegativeText = context.getString(R.string.ui_btn_cancel);
    }

    @SuppressWarnings("unchecked")
    protected D self() {
        return (D) this;
    }

    /** the content view under the title, made when the dialog is created */
    protected abstract View onCreateContentView();

    protected void onDialogShown(AlertDialog dialog, Button positive, Button negative, Button neutral) {}

    protected void onDialogDismissed() {}

    public D setTitle(int titleRes) {
        return setTitle(mContext.getString(titleRes));
    }

    public D setTitle(int titleRes, Object... args) {
        return setTitle(mContext.getString(titleRes, args));
    }

    public D setTitle(CharSequence title) {
        mTitle = title;
        if (mDialog != null) mDialog.setTitle(title);
        return self();
    }

    public D setView(View view) {
        mView = view;
        return self();
    }

    protected View getView() {
        return mView;
    }

    public D setPositiveButtonListener(int textRes) {
        mUsePositive = true;
        mPositiveText = mContext.getString(textRes);
        return self();
    }

    public D removePositiveButton() {
        mUsePositive = false;
        return self();
    }

    public D setNegativeButton() {
        mUseNegative = true;
        return self();
    }

    public D setNegativeButton(int textRes) {
        mUseNegative = true;
        mNegativeText = mContext.getString(textRes);
        return self();
    }

    public D removeNegativeButton() {
        mUseNegative = false;
        return self();
    }

    public D setNeutralButton(int textRes) {
        mUseNeutral = true;
        mNeutralText = mContext.getString(textRes);
        return self();
    }

    /**
     * A neutral button that runs the given listener (and closes the dialog) instead of
     * OnDialogListener.onNeutralBtnClick.
     */
    public D setNeutralButtonListener(int textRes, DialogInterface.OnClickListener listener) {
        setNeutralButton(textRes);
        mNeutralClickListener = listener;
        return self();
    }

    /**
     * true: the buttons no longer close the dialog, the listener does.
     */
    public D setUnRegistAutoCloseDialog(boolean unRegist) {
        mUnRegistAutoClose = unRegist;
        return self();
    }

    public D setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
        return self();
    }

    public Button getButton(int whichButton) {
        return mDialog == null ? null : mDialog.getButton(whichButton);
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    /**
     * Creates and shows the dialog; returns it, e.g. to reach a button once it shows.
     */
    public AlertDialog show() {
        // The forms' background work raises dialogs too: they show on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mTitle != null) builder.setTitle(mTitle);
        View content = onCreateContentView();
        if (content != null) builder.setView(content);
        // The real click handlers are set once shown, so a button can keep the dialog open.
        if (mUsePositive) builder.setPositiveButton(mPositiveText, null);
        if (mUseNegative) builder.setNegativeButton(mNegativeText, null);
        if (mUseNeutral) builder.setNeutralButton(mNeutralText, null);
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.setOnShowListener(d -> {
            Button positive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negative = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button neutral = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (positive != null) positive.setOnClickListener(v -> {
                onPositiveClick();
                onButtonClicked(DialogInterface.BUTTON_POSITIVE);
            });
            if (negative != null) negative.setOnClickListener(v -> {
                if (mListener != null) mListener.onNegativeBtnClick();
                onButtonClicked(DialogInterface.BUTTON_NEGATIVE);
            });
            if (neutral != null) neutral.setOnClickListener(v -> {
                if (mNeutralClickListener != null) {
                    mNeutralClickListener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
                } else {
                    onNeutralClick();
                }
                onButtonClicked(DialogInterface.BUTTON_NEUTRAL);
            });
            onDialogShown(mDialog, positive, negative, neutral);
        });
        mDialog.setOnDismissListener(d -> {
            onDialogDismissed();
            if (mDismissListener != null) mDismissListener.onDismiss(d);
        });
        mDialog.show();
        return mDialog;
    }

    protected void onPositiveClick() {
        if (mListener != null) mListener.onPositiveBtnClick();
    }

    protected void onNeutralClick() {
        if (mListener != null) mListener.onNeutralBtnClick();
    }

    protected void onButtonClicked(int which) {
        if (!mUnRegistAutoClose) dismiss();
    }
}
