/*
 * Builds a dialog whose content is a vertical stack of a top area for fields, the list, and a
 * bottom area, with the list taking whatever height is left. The build overloads run the caller's
 * setup on the new dialog before returning it, so views and rows are in place before show; two
 * overloads hand off to UsDlgSearch and UsListDialog. A static stack tracks the shown dialogs of
 * this class, pushed when shown and removed when dismissed, so dismissLastDlg can close the
 * newest. The positive button passes the list to whichever listener type was given, then continues
 * with the base dialog's handling.
 */
package com.ixmenex.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A dialog around a UsListView: views added with addView go above the list (TOP) or below it
 * (BOTTOM). The caller declares and fills the list in onLayoutInflated; the positive button hands
 * the list to onPositiveBtnClick(UsListView).
 */
public class UsDlgListView extends AbstListenDialog<UsDlgListView> {

    public enum ContentLayoutType {
        TOP, BOTTOM
    }

    public enum ListViewHeight {
        WRAP_CONTENT, MATCH_PARENT
    }

    public interface OnLayoutInflateListener extends OnListenDialogListener {
        void onLayoutInflated(UsDlgListView dialog, UsListView listView);

        default void onPositiveBtnClick(UsListView listView) {}

        @Override
        default void onPositiveBtnClick() {}
    }

    /** the same as OnLayoutInflateListener, under its older name (for anonymous classes only) */
    public abstract static class OnContentViewRequestListener implements OnListenDialogListener {
        public abstract void onContentViewNeed(UsDlgListView dialog, UsListView listView);

        public void onPositiveBtnClick(UsListView listView) {}

        @Override
        public void onPositiveBtnClick() {}
    }

    public interface OnUsDlgListViewClosedListener {
        void onDlgClosedListener(Row selectedRow);
    }

    /**
     * Static, so it spans every dialog of this class; push puts the newest at the head, where peek
     * reads it.
     */
    private static final Deque<UsDlgListView> sShowing = new ArrayDeque<>();

    private final LinearLayout mRootLayout;
    private final LinearLayout mTopLayout;
    private final LinearLayout mBottomLayout;
    private final UsListView mListView;
    /**
     * With the default MATCH_PARENT, the window gets 85% of the screen height when shown.
     */
    private ListViewHeight mListViewHeight = ListViewHeight.MATCH_PARENT;

    private UsDlgListView(Context context, OnListenDialogListener listener) {
        super(context, listener);
        mRootLayout = new LinearLayout(context);
        mRootLayout.setOrientation(LinearLayout.VERTICAL);
        mTopLayout = new LinearLayout(context);
        mTopLayout.setOrientation(LinearLayout.VERTICAL);
        mListView = new UsListView(context);
        mBottomLayout = new LinearLayout(context);
        mBottomLayout.setOrientation(LinearLayout.VERTICAL);
        mRootLayout.addView(mTopLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the list fill the space the two wrap-content areas leave.
        mRootLayout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mRootLayout.addView(mBottomLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static UsDlgListView build(Context context, OnLayoutInflateListener listener) {
        UsDlgListView dialog = new UsDlgListView(context, listener);
        // The listener runs inside build, before the caller can chain setters or call show.
        listener.onLayoutInflated(dialog, dialog.mListView);
        return dialog;
    }

    public static UsDlgListView build(Context context, OnContentViewRequestListener listener) {
        UsDlgListView dialog = new UsDlgListView(context, listener);
        listener.onContentViewNeed(dialog, dialog.mListView);
        return dialog;
    }

    /** a list filled by a local query over search fields (UsDlgSearch) */
    public static <T extends com.google.gson.JsonElement> UsDlgListView build(Context context, UsDlgSearch.SearchBuilderListener<T> listener) {
        return UsDlgSearch.build(context, listener);
    }

    /** a list dialog over a search field (UsListDialog) */
    public static <T> UsListDialog<T> build(Context context, UsListDialog.OnListDialogListener<T> listener) {
        return UsListDialog.build(context, listener);
    }

    /** closes the dialog list shown last */
    public static void dismissLastDlg() {
        // peek gives null when nothing is showing, and then nothing happens.
        UsDlgListView last = sShowing.peek();
        if (last != null) last.dismiss();
    }

    public UsListView getListView() {
        return mListView;
    }

    public <T extends View> T addView(Class<T> viewClass) {
        return addView(ContentLayoutType.TOP, viewClass);
    }

    /**
     * Makes a view of the class (through its (Context) constructor) and adds it above or below
     * the list.
     */
    public <T extends View> T addView(ContentLayoutType type, Class<T> viewClass) {
        try {
            // Needs a public constructor that takes only a Context; if there is none or it throws,
            // an IllegalArgumentException carrying the class name is thrown.
            T view = viewClass.getConstructor(Context.class).newInstance(mContext);
            return addView(type, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(viewClass.getName(), e);
        }
    }

    public <T extends View> T addView(T view) {
        return addView(ContentLayoutType.TOP, view);
    }

    public <T extends View> T addView(ContentLayoutType type, T view) {
        LinearLayout parent = type == ContentLayoutType.TOP ? mTopLayout : mBottomLayout;
        if (type == ContentLayoutType.BOTTOM && view instanceof UsListView) {
            // A second list shares the height with the main list.
            parent = mRootLayout;
            // Appended to the root, so it sits below the bottom area; with equal weights, the two
            // lists split the leftover height half each.
            parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    public UsDlgListView setListViewHeight(ListViewHeight height) {
        mListViewHeight = height;
        return this;
    }

    @Override
    protected View onCreateContentView() {
        return mRootLayout;
    }

    @Override
    protected void onPositiveClick() {
        // Only the two listener kinds with a list-taking callback get the list; any other listener
        // goes straight to the base handling.
        if (mListener instanceof OnLayoutInflateListener) {
            ((OnLayoutInflateListener) mListener).onPositiveBtnClick(mListView);
        } else if (mListener instanceof OnContentViewRequestListener) {
            ((OnContentViewRequestListener) mListener).onPositiveBtnClick(mListView);
        }
        super.onPositiveClick();
    }

    @Override
    protected void onDialogShown(AlertDialog dialog, Button positive, Button negative, Button neutral) {
        // Pushed on show, not on build, so a dialog that is built but not shown is never reached
        // by dismissLastDlg.
        sShowing.push(this);
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Example on a 1080 by 1920 screen: 1026 pixels wide and 1632 high, or a wrap-content
            // height when WRAP_CONTENT was set.
            window.setLayout((int) (dm.widthPixels * 0.95),
                    mListViewHeight == ListViewHeight.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (dm.heightPixels * 0.85));
        }
        super.onDialogShown(dialog, positive, negative, neutral);
    }

    @Override
    protected void onDialogDismissed() {
        // remove rather than pop, because dialogs may close in any order.
        sShowing.remove(this);
        super.onDialogDismissed();
    }

    public void notifyDataSetChanged() {
        mListView.notifyDataSetChanged();
    }
}
