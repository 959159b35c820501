/*
 * Collects one column's settings through chained setters, with -1 or null meaning not set. merge
 * copies these into a new instance made by newInstance and copy, fills each unset title, width,
 * type and gravity from the AbstHeader, and decides visibility, so a subclass that overrides both
 * hooks keeps its own type and fields. display then turns a cell's stored text into the shown
 * text, giving a text replace listener priority over the blank-to-zero rule.
 */
package com.ixmenex.common.views.listview;

import android.content.Context;

import com.ixmenex.common.dialog.Action;

/**
 * The look and behaviour of one column (title, width, type, gravity, visibility, icons and
 * listeners), and of one cell when held by a Cell. Unset values (-1 or null) fall back to the
 * column's AbstHeader defaults when the adapter declares the column.
 */
public class Properties {

    public enum IntValueHandleType {
        /** a blank number cell is shown as it is */
        EMPTY_TO_EMPTY,
        /** a blank number cell is shown as 0 */
        EMPTY_TO_ZERO
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(Context context, UsListView view);
    }

    public interface OnCellClickListener {
        void onCellClick(AbstHeader header, Row row, Cell cell);
    }

    public interface OnTextReplaceListener {
        String onReplace(Row row, AbstHeader header);
    }

    public interface OnRelativeCheckBoxCheckedListener {
        void onChecked(Row row, Boolean isChecked);
    }

    /**
     * -1 means unset; merge then takes the header's title resource unless mTitle is set.
     */
    private int mTitleRes = -1;
    private String mTitle;
    private int mWidth = -1;
    private AbstHeader.Type mHeaderType;
    /**
     * Null means unset, letting merge tell a missing gravity or visibility from one that was set.
     */
    private Integer mGravity;
    private Boolean mVisible;
    /**
     * Unlike the other flags, enable has no unset state and starts true.
     */
    private boolean mEnable = true;
    private boolean mAdaptWidth = false;
    private int mInputType = -1;
    private IntValueHandleType mIntValueHandleType;

    private int mHeaderIconRes = -1;
    private OnHeaderClickListener mHeaderOnClickListener;
    private int mLeftHeaderIconRes = -1;
    private Action.P2<Context, UsListView> mLeftHeaderIconClickListener;
    private int mRightHeaderIconRes = -1;
    private Action.P2<Context, UsListView> mRightHeaderIconClickListener;

    private OnCellClickListener mCellClickListener;
    private OnTextReplaceListener mTextReplaceListener;
    private OnRelativeCheckBoxCheckedListener mRelativeCheckBoxCheckedListener;

    public Properties() {
    }

    public static Properties build() {
        return new Properties();
    }

    public static Properties build(int titleRes) {
        return new Properties().setTitleRes(titleRes);
    }

    public static Properties build(int titleRes, int width) {
        return new Properties().setTitleRes(titleRes).setWidth(width);
    }

    public static Properties build(int titleRes, int width, AbstHeader.Type type) {
        return new Properties().setTitleRes(titleRes).setWidth(width).setHeaderType(type);
    }

    /**
     * The column's properties: this one's set values over the header's defaults. A TEMP column
     * shows only when given a title or a width here (or set visible); untitled, its header is blank.
     */
    Properties merge(AbstHeader header) {
        // Works on a copy, so these properties stay as the form set them and can be merged again.
        Properties p = copy(newInstance());
        // A literal title counts as a title, so the header's title resource is only taken when
        // neither is set.
        if (p.mTitleRes == -1 && p.mTitle == null) p.mTitleRes = header.getTitleRes();
        if (p.mWidth == -1) p.mWidth = header.getWidth();
        if (p.mHeaderType == null) p.mHeaderType = header.getType();
        if (p.mGravity == null) p.mGravity = header.getGravity();
        // Visibility comes from this instance's own settings: a non-TEMP column shows by default,
        // a TEMP column given only setWidth(50) shows, and Properties.build() on a TEMP column
        // hides it.
        if (p.mVisible == null) p.mVisible = p.mHeaderType != AbstHeader.Type.TEMP || mTitleRes != -1 || mTitle != null || mWidth != -1;
        // A visible TEMP column that is still untitled after the header fallback, which happens
        // when the header's own title resource is -1, gets an empty title.
        if (p.mHeaderType == AbstHeader.Type.TEMP && p.mVisible && p.mTitleRes == -1 && p.mTitle == null) p.mTitle = "";
        return p;
    }

    /**
     * Subclasses return their own type here so merge's copy keeps it.
     */
    protected Properties newInstance() {
        return new Properties();
    }

    /**
     * Fields are copied by reference, so listeners are shared between the original and the merged
     * properties; a subclass adding fields has to copy them too.
     */
    protected Properties copy(Properties p) {
        p.mTitleRes = mTitleRes;
        p.mTitle = mTitle;
        p.mWidth = mWidth;
        p.mHeaderType = mHeaderType;
        p.mGravity = mGravity;
        p.mVisible = mVisible;
        p.mEnable = mEnable;
        p.mAdaptWidth = mAdaptWidth;
        p.mInputType = mInputType;
        p.mIntValueHandleType = mIntValueHandleType;
        p.mHeaderIconRes = mHeaderIconRes;
        p.mHeaderOnClickListener = mHeaderOnClickListener;
        p.mLeftHeaderIconRes = mLeftHeaderIconRes;
        p.mLeftHeaderIconClickListener = mLeftHeaderIconClickListener;
        p.mRightHeaderIconRes = mRightHeaderIconRes;
        p.mRightHeaderIconClickListener = mRightHeaderIconClickListener;
        p.mCellClickListener = mCellClickListener;
        p.mTextReplaceListener = mTextReplaceListener;
        p.mRelativeCheckBoxCheckedListener = mRelativeCheckBoxCheckedListener;
        return p;
    }

    /**
     * The text a cell of this column shows for its stored text.
     */
    String display(Row row, AbstHeader header, String text) {
        // A replace listener wins outright and gets the row and header rather than the text, so
        // the stored text is not used.
        if (mTextReplaceListener != null) return mTextReplaceListener.onReplace(row, header);
        // A blank cell shows 0 only in a SUM or CONTROL column set to EMPTY_TO_ZERO: text "" gives
        // "0", while with no handle type it stays "".
        if ((text == null || text.isEmpty())
                && (mHeaderType == AbstHeader.Type.SUM || mHeaderType == AbstHeader.Type.CONTROL)
                && mIntValueHandleType == IntValueHandleType.EMPTY_TO_ZERO) {
            return "0";
        }
        return text;
    }

    public Properties setTitleRes(int titleRes) {
        mTitleRes = titleRes;
        return this;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public Properties setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public Properties setWidth(int width) {
        mWidth = width;
        return this;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * With true, the cell's text shrinks to fit the column's width.
     */
    public Properties setAdaptWidth(boolean adaptWidth) {
        mAdaptWidth = adaptWidth;
        return this;
    }

    public boolean isAdaptWidth() {
        return mAdaptWidth;
    }

    public Properties setHeaderType(AbstHeader.Type type) {
        mHeaderType = type;
        return this;
    }

    public AbstHeader.Type getHeaderType() {
        return mHeaderType;
    }

    public Properties setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public int getGravity() {
        // Unset gravity reads as centred here; after merge it holds the header's gravity.
        return mGravity == null ? android.view.Gravity.CENTER : mGravity;
    }

    public Properties setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public boolean isVisible() {
        // Unset visibility reads as visible until merge decides it.
        return mVisible == null || mVisible;
    }

    public Properties setEnable(boolean enable) {
        mEnable = enable;
        return this;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Input type of the edit field that UsDlgModify makes for this property.
     */
    public Properties setType(int inputType) {
        // Stored apart from the header type; -1 means none was given.
        mInputType = inputType;
        return this;
    }

    public int getType() {
        return mInputType;
    }

    public Properties setIntValueHandleType(IntValueHandleType type) {
        mIntValueHandleType = type;
        return this;
    }

    public IntValueHandleType getIntValueHandleType() {
        return mIntValueHandleType;
    }

    /**
     * The icon and its listener are set together.
     */
    public Properties setHeaderClickListener(int iconRes, OnHeaderClickListener listener) {
        mHeaderIconRes = iconRes;
        mHeaderOnClickListener = listener;
        return this;
    }

    public int getHeaderIconRes() {
        return mHeaderIconRes;
    }

    public OnHeaderClickListener getHeaderOnClickListener() {
        return mHeaderOnClickListener;
    }

    public Properties setLeftHeaderIconClickListener(int iconRes, Action.P2<Context, UsListView> listener) {
        mLeftHeaderIconRes = iconRes;
        mLeftHeaderIconClickListener = listener;
        return this;
    }

    public int getLeftHeaderIconRes() {
        return mLeftHeaderIconRes;
    }

    public Action.P2<Context, UsListView> getLeftHeaderIconClickListener() {
        return mLeftHeaderIconClickListener;
    }

    public Properties setRightHeaderIconClickListener(int iconRes, Action.P2<Context, UsListView> listener) {
        mRightHeaderIconRes = iconRes;
        mRightHeaderIconClickListener = listener;
        return this;
    }

    public int getRightHeaderIconRes() {
        return mRightHeaderIconRes;
    }

    public Action.P2<Context, UsListView> getRightHeaderIconClickListener() {
        return mRightHeaderIconClickListener;
    }

    public Properties setCellClickListener(OnCellClickListener listener) {
        mCellClickListener = listener;
        return this;
    }

    public OnCellClickListener getCellClickListener() {
        return mCellClickListener;
    }

    public Properties setTextReplaceListener(OnTextReplaceListener listener) {
        mTextReplaceListener = listener;
        return this;
    }

    public OnTextReplaceListener getTextReplaceListener() {
        return mTextReplaceListener;
    }

    public Properties setRelativeCheckBoxCheckedListener(OnRelativeCheckBoxCheckedListener listener) {
        mRelativeCheckBoxCheckedListener = listener;
        return this;
    }

    public OnRelativeCheckBoxCheckedListener getRelativeCheckBoxCheckedListener() {
        return mRelativeCheckBoxCheckedListener;
    }
}
