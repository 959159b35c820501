/*
 * Keeps a list of CDS items and one selected item, showing the selection's display in a TextView
 * with a drop-down arrow. A tap on the view calls open, which checks that the view is enabled,
 * asks the before-open listener, runs the first-touch initializer until it succeeds, and then
 * fills a list dialog from the items. Every selection change passes through select, which stores
 * the item, refreshes the shown text and, on the notifying paths only, calls the
 * OnSpinnerListener. Lookups by code or display take the first matching item, and a value that
 * matches none selects null.
 */
package com.ixmenex.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;

import java.util.Collection;

/**
 * A titled choice among CDS items. A tap opens the items in a list dialog (display, and with
 * display type 2 also the code); choosing one selects it and calls the OnSpinnerListener.
 */
public class UsSpinner extends AbstView {

    public interface OnSpinnerListener {
        void onSelected(CDS cds);
    }

    /** false keeps the list closed */
    public interface OnSpinnerBeforeOpenListener {
        boolean onBeforeOpen();
    }

    /**
     * Runs on the first tap, to fill the items; false (or an exception) keeps the list closed and
     * runs it again on the next tap.
     */
    public interface OnInitializeTouchListener {
        boolean onInitialize(Context context, UsSpinner spinner) throws Exception;
    }

    private enum Column implements AbstHeader {
        /**
         * The dialog's columns; CODE is only added as a header with display type 2, while every
         * row still fills both cells.
         */
        CODE(R.string.ui_code, 80), DISPLAY(R.string.ui_display, 200);

        final int titleRes;
        final int width;

        Column(int titleRes, int width) {
            this.titleRes = titleRes;
            this.width = width;
        }

        @Override
        public Type getType() {
            return Type.NONE;
        }

        @Override
        public int getTitleRes() {
            return titleRes;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getGravity() {
            // List text starts at the left and is centred vertically, in place of the interface's
            // centred default.
            return Gravity.START | Gravity.CENTER_VERTICAL;
        }
    }

    private final TextView mTvSelected;
    private final CDSList mCdsList = new CDSList();
    private CDS mSelected;
    private int mDisplayType = 0;
    private int mCodeTitleRes = R.string.ui_code;
    private int mDisplayTitleRes = R.string.ui_display;
    private UsDlgListView.ListViewHeight mListViewHeight = UsDlgListView.ListViewHeight.MATCH_PARENT;
    private OnSpinnerListener mOnSpinnerListener;
    private OnSpinnerBeforeOpenListener mBeforeOpenListener;
    private OnInitializeTouchListener mInitializeTouchListener;
    /**
     * True once the initializer has returned true; it is reset whenever a new initializer is set.
     */
    private boolean mInitialized = false;

    public UsSpinner(Context context) {
        this(context, null);
    }

    public UsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTvSelected = new TextView(context);
        mTvSelected.setTextColor(Color.BLACK);
        mTvSelected.setTextSize(16);
        mTvSelected.setSingleLine();
        // 8 dp turned into pixels, e.g. 16 px at density 2.0.
        int p = (int) (8 * context.getResources().getDisplayMetrics().density);
        mTvSelected.setPadding(p, p, p, p);
        mTvSelected.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        mTvSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        // The click listener is on this whole view, so a tap anywhere on it opens the list.
        setOnClickListener(v -> open());
        mContentLayout.addView(mTvSelected, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** 2: the list shows the code column beside the display; else the display alone */
    public void setDisplayType(int displayType) {
        mDisplayType = displayType;
    }

    /** 0: no drop-down arrow; else the arrow shows */
    public void setSpinnerIconStyle(int style) {
        // Style 0 removes the arrow; any other value puts the platform arrow back.
        mTvSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, style == 0 ? 0 : android.R.drawable.arrow_down_float, 0);
    }

    public void setListViewHeight(UsDlgListView.ListViewHeight height) {
        mListViewHeight = height;
    }

    public void setHeaderCodeTitleRes(int titleRes) {
        mCodeTitleRes = titleRes;
    }

    public void setHeaderDisplayTitleRes(int titleRes) {
        mDisplayTitleRes = titleRes;
    }

    public void setOnSpinnerListener(OnSpinnerListener listener) {
        mOnSpinnerListener = listener;
    }

    public void setOnSpinnerBeforeOpenListener(OnSpinnerBeforeOpenListener listener) {
        mBeforeOpenListener = listener;
    }

    public void setOnInitializeTouchListener(OnInitializeTouchListener listener) {
        mInitializeTouchListener = listener;
        mInitialized = false;
    }

    // ---- items

    public void add(CDS cds) {
        // Adding items does not change the selection or the shown text.
        mCdsList.add(cds);
    }

    public void addAll(Collection<? extends CDS> list) {
        mCdsList.addAll(list);
    }

    public void clear() {
        mCdsList.clear();
        // The selection is dropped with the items, and refresh blanks the text; the listener is
        // not called.
        mSelected = null;
        refresh();
    }

    public int size() {
        return mCdsList.size();
    }

    public CDSList getCdsList() {
        return mCdsList;
    }

    public boolean contains(CDS.Type type, String value) {
        return indexOf(type, value) >= 0;
    }

    private int indexOf(CDS.Type type, String value) {
        for (int i = 0; i < mCdsList.size(); i++) {
            String v = mCdsList.get(i).get(type);
            // A null-safe comparison, so a null value finds the first item whose field is null;
            // e.g. items with codes A1, B2, B2 and the value B2 give index 1.
            if (v == null ? value == null : v.equals(value)) return i;
        }
        return -1;
    }

    // ---- selection

    /** selects the item at index and calls the listener */
    public void set(int index) {
        // An out-of-range index, such as the -1 from a failed lookup, selects null and still calls
        // the listener with null.
        select(index >= 0 && index < mCdsList.size() ? mCdsList.get(index) : null, true);
    }

    /** selects the first item whose code (or display) is the value and calls the listener */
    public void setBy(CDS.Type type, String value) {
        set(indexOf(type, value));
    }

    public void setByCode(String code) {
        setBy(CDS.Type.CODE, code);
    }

    public void setByDisplay(String display) {
        setBy(CDS.Type.DISPLAY, display);
    }

    /** like setBy, without calling the listener */
    public void setSilentlyBy(CDS.Type type, String value) {
        int index = indexOf(type, value);
        // A value that matches no item clears the selection without calling the listener.
        select(index >= 0 ? mCdsList.get(index) : null, false);
    }

    /** shows a CDS that is not (yet) an item as the selection; null clears it */
    public void setTempCds(CDS cds) {
        // The CDS need not be one of the items.
        select(cds, false);
    }

    /** shows the text in place of the selection, which stays as it is */
    public void fakeDisplayText(String text) {
        // Only the text changes; the next select, clear or removeCurrentCds redraws it from the
        // selection.
        mTvSelected.setText(text);
    }

    public void removeCurrentCds() {
        if (mSelected != null) {
            // Removes the selected object from the items, then clears the selection and text
            // without calling the listener.
            mCdsList.remove(mSelected);
            mSelected = null;
            refresh();
        }
    }

    public CDS getSelectedCDS() {
        return mSelected;
    }

    public String getSelectedBy(CDS.Type type) {
        return mSelected == null ? null : mSelected.get(type);
    }

    public int getSelectedCDSIntCode() {
        // Needs a selection; with none this call fails on null.
        return mSelected.getIntCode();
    }

    /** calls the listener with the current selection */
    public void performCdsSelectedListener() {
        // The listener may receive null when nothing is selected.
        if (mOnSpinnerListener != null) mOnSpinnerListener.onSelected(mSelected);
    }

    private void select(CDS cds, boolean notify) {
        mSelected = cds;
        // The text is refreshed before the listener runs, so the listener finds the view already
        // showing the new choice.
        refresh();
        if (notify) performCdsSelectedListener();
    }

    private void refresh() {
        mTvSelected.setText(mSelected == null ? "" : mSelected.getDisplay());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTvSelected.setEnabled(enabled);
    }

    /**
     * Opens the item list, after the before-open check and the first-touch initializer.
     */
    public void open() {
        // A disabled spinner ignores the tap, also when open is called directly.
        if (!isEnabled()) return;
        if (mBeforeOpenListener != null && !mBeforeOpenListener.onBeforeOpen()) return;
        if (mInitializeTouchListener != null && !mInitialized) {
            try {
                // The result decides both whether the list opens now and whether the initializer
                // runs again on the next tap.
                mInitialized = mInitializeTouchListener.onInitialize(getContext(), this);
            } catch (Exception e) {
                // The exception's message, or its toString when the message is null, is shown as a
                // toast.
                UsToast.show(getContext(), e.getMessage() != null ? e.getMessage() : e.toString());
                mInitialized = false;
            }
            if (!mInitialized) return;
        }

        // The dialog takes the chosen list height, the view's title or, when that is empty, the
        // display column's title, and only a negative button.
        UsDlgListView.build(getContext(), (dialog, listView) -> {
            listView.setAdapter(adapter -> {
                // Headers are declared in order, so with type 2 the code column comes first.
                if (mDisplayType == 2) adapter.addHeader(Column.CODE, Properties.build(mCodeTitleRes));
                adapter.addHeader(Column.DISPLAY, Properties.build(mDisplayTitleRes))
                        .isSelectRow(true)
                        .setOnRowSelctedChangeListener((before, row) -> {
                            // The row's tag is the CDS set on it below; choosing a row notifies
                            // the listener and then closes the dialog.
                            select(row.getTag(), true);
                            dialog.dismiss();
                        });
            });
            // Rows are built in item order, and each keeps its CDS as the tag for the selection
            // callback.
            for (CDS cds : mCdsList) {
                Row row = listView.newRow();
                row.cell(Column.CODE).setText(cds.getCode());
                row.cell(Column.DISPLAY).setText(cds.getDisplay());
                row.setTag(cds);
            }
            // Tells the list to draw the rows just added.
            listView.notifyDataSetChanged();
        }).setListViewHeight(mListViewHeight)
                .setTitle(getTitle().isEmpty() ? getContext().getString(mDisplayTitleRes) : getTitle())
                .removePositiveButton()
                .setNegativeButton()
                .show();
    }
}
