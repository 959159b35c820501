/*
 * Wraps one single-line EditText inside the base view's content row and adds form behaviour around
 * it. Enter, from the soft keyboard's Done action or a hardware Enter key-down, goes through
 * performEnter, which checks the Validater before calling the enter listener or, with no listener,
 * the base view's button click. A CDS can be attached with setCDS: the pair mCDS and mCDSText
 * remembers it, getCDS returns it only while the text still equals what was shown, and setText
 * clears the pair. The filter helpers add to the field's existing InputFilters rather than replace
 * them.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixmenex.common.domain.CDS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A titled text field with an optional side button. It can hold a CDS: the display is shown and
 * getCDS() gives the code back, as long as the text is not changed by hand.
 */
public class UsEditText extends AbstView {

    /** a TextWatcher whose methods do nothing unless overridden */
    public abstract static class OnTextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    public interface OnKeyEnterDownListener {
        void onKeyEnterDown(String text);
    }

    private final EditText mEditText;
    private CDS mCDS;
    private String mCDSText;
    private Validater mValidater;
    private OnKeyEnterDownListener mOnKeyEnterDownListener;
    private int mStyle = -1;

    public UsEditText(Context context) {
        this(context, null);
    }

    public UsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine();
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Handles the IME action: Done, or an editor action that carries an Enter key-down event;
        // returning true marks the action as handled.
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            if (enter) {
                performEnter();
                return true;
            }
            return false;
        });
        // Catches a hardware Enter key-down that reaches the field as a key event; key-up and
        // every other key fall through to the EditText's normal handling.
        mEditText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                performEnter();
                return true;
            }
            return false;
        });
        // Width 0 with weight 1 lets the field fill whatever width is left in the content row.
        mContentLayout.addView(mEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Enter in the field: the validater, then the enter listener, else the side button's action.
     */
    private void performEnter() {
        // With an enter listener, a failing validater swallows the Enter; without one, Enter acts
        // as the side button would, and this method itself does no validation on that path.
        if (mOnKeyEnterDownListener != null) {
            if (mValidater == null || mValidater.validate(getContext(), getText())) {
                mOnKeyEnterDownListener.onKeyEnterDown(getText());
            }
        } else {
            performButtonClick();
        }
    }

    @Override
    protected boolean isButtonActionValid() {
        // No validater counts as valid; otherwise the validater judges the current text, which is
        // an empty string when nothing is typed.
        return mValidater == null || mValidater.validate(getContext(), getText());
    }

    public EditText getEditText() {
        return mEditText;
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        // Plain text drops any attached CDS, so a later getCDS builds one from this text.
        mCDS = null;
        mCDSText = null;
        mEditText.setText(text);
    }

    public void setText(int textRes) {
        setText(getContext().getString(textRes));
    }

    public void setText(int textRes, Object... args) {
        setText(getContext().getString(textRes, args));
    }

    public void setFilters(InputFilter[] filters) {
        mEditText.setFilters(filters);
    }

    public void setIntText(int value) {
        setText(String.valueOf(value));
    }

    public boolean isEmpty() {
        // Whitespace-only text counts as empty, e.g. "  " gives true.
        return getText().trim().isEmpty();
    }

    public void clear() {
        setText("");
    }

    /**
     * Shows the CDS's display; getCDS() then gives this CDS.
     */
    public void setCDS(CDS cds) {
        // A null cds shows an empty field and stores null with "" as its shown text, so getCDS
        // returns null until something is typed.
        setCDS(cds, cds == null ? "" : cds.getDisplay());
    }

    public void setCDS(String code, String display) {
        // Builds a new CDS from the two strings and shows only the display.
        setCDS(new CDS(code, display), display);
    }

    /** shows the CDS as "code : display" */
    public void setCDSConlon(CDS cds) {
        // cds must not be null, since its code and display are read directly; e.g. code "A1" and
        // display "Box" show "A1 : Box".
        setCDS(cds, cds.getCode() + " : " + cds.getDisplay());
    }

    private void setCDS(CDS cds, String shown) {
        // The text is set before the two fields, so a TextWatcher that calls getCDS during this
        // change still sees the previous pair.
        mEditText.setText(shown);
        mCDS = cds;
        mCDSText = shown;
    }

    /**
     * The CDS set last (null after setCDS(null)); after the text has been typed over, or before any
     * CDS was set, a CDS of the text itself.
     */
    public CDS getCDS() {
        // The match is by text only: after setCDS(CDS("A1","Box")), typing "Boxes" gives
        // CDS("Boxes","Boxes"), and deleting back to "Box" returns the stored CDS again.
        if (mCDSText != null && getText().equals(mCDSText)) return mCDS;
        return new CDS(getText(), getText());
    }

    public void setHint(int hintRes) {
        mEditText.setHint(hintRes);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    public void setSelection(int index) {
        mEditText.setSelection(index);
    }

    public void setSelectAll() {
        mEditText.selectAll();
    }

    public void setSelectLast() {
        mEditText.setSelection(mEditText.getText().length());
    }

    public void setAllCaps(boolean allCaps) {
        // Copies the current filters into a list so AllCaps can be swapped without touching the
        // others.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(mEditText.getFilters()));
        // Any earlier AllCaps is removed first, so repeated calls never stack it and false simply
        // drops it.
        filters.removeIf(f -> f instanceof InputFilter.AllCaps);
        if (allCaps) filters.add(new InputFilter.AllCaps());
        mEditText.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * A whole-number field whose typed value can't go above max, nor below min when min is negative.
     */
    public void setMinMaxValue(int min, int max) {
        // The signed flag is only added for a negative min, so the number keyboard offers a minus
        // sign only when a negative value can be valid.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(mEditText.getFilters()));
        // Each call appends another range filter; earlier filters, including any earlier range,
        // stay in force.
        filters.add((source, start, end, dest, dstart, dend) -> {
            // Builds the text as it would be after the edit: the part of dest before the change,
            // the new source, then the rest of dest.
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // Returning null accepts the edit as is; an empty field and a lone minus sign must
            // pass so the user can clear the field or begin a negative number.
            if (result.isEmpty() || (min < 0 && result.equals("-"))) return null;
            try {
                long value = Long.parseLong(result);
                // The lower bound is min(min, 0), so a positive min is not enforced while typing:
                // with min 10 and max 100, "5" passes and "101" gives "", which rejects the edit;
                // with min -5, "-6" is rejected.
                return value >= Math.min(min, 0) && value <= max ? null : "";
            } catch (NumberFormatException e) {
                // Text that is not a whole number, or does not fit a long, is rejected the same
                // way.
                return "";
            }
        });
        mEditText.setFilters(filters.toArray(new InputFilter[0]));
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEditText.addTextChangedListener(watcher);
    }

    public void setOnKeyEnterDownListener(OnKeyEnterDownListener listener) {
        mOnKeyEnterDownListener = listener;
    }

    public void setValidater(Validater validater) {
        mValidater = validater;
    }

    /**
     * Whether the text can be typed in; a field that can't is shown without its edit underline.
     */
    public void setEditEnable(boolean enable) {
        mEditText.setFocusable(enable);
        mEditText.setFocusableInTouchMode(enable);
        mEditText.setCursorVisible(enable);
    }

    /** the text shows and can be selected but not changed */
    public void setReadOnly(boolean readOnly) {
        // Without a KeyListener the text can't be typed into; switching back borrows the default
        // key listener of a freshly made EditText.
        mEditText.setKeyListener(readOnly ? null : new EditText(getContext()).getKeyListener());
    }

    /**
     * 0: a plain display field (no underline, black text); any other style keeps the edit look.
     */
    public void setStyle(int style) {
        mStyle = style;
        // Only 0 changes the look, and nothing here restores it, so going from 0 to another style
        // keeps the transparent background and black text.
        if (style == 0) {
            mEditText.setBackgroundColor(Color.TRANSPARENT);
            mEditText.setTextColor(Color.BLACK);
        }
    }

    public void requestFocusText() {
        // Focus first, then the cursor moves to the end of the text.
        mEditText.requestFocus();
        setSelectLast();
    }

    public void hideSoftInputAndClearFocus() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token tells the input method which window's keyboard to hide; a missing
        // service is skipped.
        if (imm != null) imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mEditText.clearFocus();
    }

    @Override
    public boolean isFocused() {
        // Reports the inner field's focus, since that child is what takes focus, not this wrapper.
        return mEditText.isFocused();
    }

    @Override
    public void clearFocus() {
        // The inner field is cleared before the base view, so the focus held by the child is
        // released too.
        mEditText.clearFocus();
        super.clearFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling is passed down so the inner field stops taking input along with the rest of the
        // view.
        mEditText.setEnabled(enabled);
    }
}
