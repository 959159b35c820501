/*
 * Builds one vertical layout in the constructor, with the search field on top and the list filling
 * the rest, and returns that same layout as the content view. Creating the content view installs
 * the adapter and runs a first search. Each later search starts from the field's side button: it
 * clears the list, asks the listener for items in the background, then adds one row per item with
 * the item as its tag.
 */
package com.ixmenex.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;

import java.io.IOException;

/**
 * A list dialog over a search field (id et_popup): the listener declares the columns, runs its
 * search with the typed text (a local query or a server call, in the background) and shows each
 * item it returns. Confirming hands the selected row (SelectMode.SINGLE) or the checked items
 * (SelectMode.MULTIPLE) to the listener. The neutral button leaves the dialog open.
 */
public class UsListDialog<T> extends AbstListenDialog<UsListDialog<T>> {

    public enum SelectMode {
        SINGLE, MULTIPLE
    }

    /**
     * A listener serves one dialog: building a dialog stores that dialog in mListDialog, so
     * getListDialog returns null until the listener is passed to build, and a listener reused for
     * a second dialog points to the last one.
     */
    public abstract static class OnListDialogListener<T> {
        private UsListDialog<T> mListDialog;

        public abstract void onInitialize(UsListAdapter adapter);

        public abstract void onNewDisplay(Row row, T item);

        /** the items for the search text (run in the background) */
        public abstract Iterable<T> onExecute(String search) throws IOException;

        /** SINGLE: the selected row (its tag is the item) */
        public void onSelect(Row row) {}

        /** MULTIPLE: the checked items, at least one */
        public void onSelect(UsList<T> selectList) {}

        public UsListDialog<T> getListDialog() {
            return mListDialog;
        }
    }

    private final OnListDialogListener<T> mListListener;
    private final LinearLayout mRootLayout;
    private final UsEditText mEtSearch;
    private final UsListView mListView;
    /**
     * Read both when the adapter is set up and when confirming, so set it before the dialog is
     * shown for the two to agree.
     */
    private SelectMode mSelectMode = SelectMode.SINGLE;

    private UsListDialog(Context context, OnListDialogListener<T> listener) {
        super(context, null);
        mListListener = listener;
        // Set before any search can run, so getListDialog already works inside onInitialize,
        // onExecute and onNewDisplay.
        listener.mListDialog = this;
        setNegativeButton();

        mRootLayout = new LinearLayout(context);
        mRootLayout.setOrientation(LinearLayout.VERTICAL);
        mEtSearch = new UsEditText(context);
        mEtSearch.setId(R.id.et_popup);
        mEtSearch.setTitle(R.string.common_search);
        mEtSearch.useSideButton(true);
        mEtSearch.setOnButtonClickListener(v -> search());
        mListView = new UsListView(context);
        mRootLayout.addView(mEtSearch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the list take all the space below the search field, which
        // matters once onDialogShown fixes the window height.
        mRootLayout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public static <T> UsListDialog<T> build(Context context, OnListDialogListener<T> listener) {
        return new UsListDialog<>(context, listener);
    }

    public UsListDialog<T> setSelectMode(SelectMode selectMode) {
        mSelectMode = selectMode;
        return this;
    }

    /**
     * Searches only this dialog's own layout, for example for R.id.et_popup, so listener code can
     * reach the search field or its own views by id.
     */
    public <V extends View> V findViewById(int id) {
        return mRootLayout.findViewById(id);
    }

    @Override
    protected View onCreateContentView() {
        // In MULTIPLE mode the check header comes before the listener's own columns. Row selection
        // is switched on only for SINGLE mode, which is what getSelectedRow reads on confirm.
        mListView.setAdapter(adapter -> {
            if (mSelectMode == SelectMode.MULTIPLE) adapter.addHeader(DefHeader.Check);
            mListListener.onInitialize(adapter);
            adapter.isSelectRow(mSelectMode == SelectMode.SINGLE);
        });
        // The first search runs with whatever the field holds at that moment, so the list is
        // filled as the dialog opens.
        search();
        return mRootLayout;
    }

    private void search() {
        // Read before the background work starts, so the background step never touches the view.
        String text = mEtSearch.getText();
        UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Iterable<T>>() {
            @Override
            protected void onPreExecute() {
                // Clearing first means a search that returns null leaves an empty list rather than
                // the previous results.
                mListView.clear();
            }

            @Override
            public Iterable<T> doInBackground() throws IOException {
                return mListListener.onExecute(text);
            }

            @Override
            protected void onPostExecute(Iterable<T> items) {
                if (items != null) {
                    for (T item : items) {
                        Row row = mListView.newRow();
                        // The tag carries the item; onPositiveClick casts it back to T in MULTIPLE
                        // mode, and SINGLE listeners read it from the row.
                        row.setTag(item);
                        mListListener.onNewDisplay(row, item);
                    }
                }
                // Refreshes once after all rows are added, and also when there are none, so a
                // cleared list redraws.
                mListView.notifyDataSetChanged();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPositiveClick() {
        // With nothing checked or selected, a toast is shown and the listener is not called.
        if (mSelectMode == SelectMode.MULTIPLE) {
            UsList<T> selectList = new UsList<>();
            // The unchecked cast holds because onPostExecute set every row's tag to an item of
            // type T.
            for (Row row : mListView.getCheckedRow()) selectList.add((T) row.getTag());
            if (selectList.isEmpty()) UsToast.show(mContext, R.string.msg_no_selected);
            else mListListener.onSelect(selectList);
        } else {
            Row row = mListView.getSelectedRow();
            if (row == null) UsToast.show(mContext, R.string.msg_no_selected);
            else mListListener.onSelect(row);
        }
    }

    @Override
    protected void onButtonClicked(int which) {
        // Only the neutral button is swallowed; positive and negative clicks get the base
        // handling.
        if (which != DialogInterface.BUTTON_NEUTRAL) super.onButtonClicked(which);
    }

    @Override
    protected void onDialogShown(AlertDialog dialog, Button positive, Button negative, Button neutral) {
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Sizes the window to 95% of the screen width and 85% of its height. For example,
            // 1080x1920 pixels gives 1026x1632.
            window.setLayout((int) (dm.widthPixels * 0.95), (int) (dm.heightPixels * 0.85));
        }
        super.onDialogShown(dialog, positive, negative, neutral);
    }
}
