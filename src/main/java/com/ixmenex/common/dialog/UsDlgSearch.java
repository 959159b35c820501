/*
 * Builds a UsDlgListView with one all-caps field per title above the list and fills the list from
 * the listener's query. The field values go to getListQuery in title order, each result row is
 * drawn by onNewDisplay and tagged with its element, and the first search runs while the dialog is
 * built, before any text is typed.
 */
package com.ixmenex.common.dialog;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;

/**
 * A list dialog with search fields (one per title) above it: the search button runs the
 * listener's local query with the typed values and lists the result.
 */
public class UsDlgSearch {

    public abstract static class SearchBuilderListener<T extends JsonElement> {
        public abstract UsList<String> getSearchTitles();

        public abstract void onInitialize(UsListAdapter adapter);

        public abstract void onNewDisplay(Row row, T element);

        public abstract SelectExecuter.RetArray getListQuery(UsList<String> searchValues);
    }

    static <T extends JsonElement> UsDlgListView build(Context context, SearchBuilderListener<T> listener) {
        return UsDlgListView.build(context, (dialog, listView) -> {
            UsList<UsEditText> fields = new UsList<>();
            UsList<String> titles = listener.getSearchTitles();
            for (int i = 0; i < titles.size(); i++) {
                UsEditText et = dialog.addView(UsEditText.class);
                et.setTitle(titles.get(i));
                et.setAllCaps(true);
                fields.add(et);
            }
            listView.setAdapter(adapter -> {
                listener.onInitialize(adapter);
                // Set after onInitialize, so rows are selectable whatever the listener configured.
                adapter.isSelectRow(true);
            });
            // Only the last field gets the search button; with no titles, nothing can start a
            // search after the first one.
            UsEditText last = fields.isEmpty() ? null : fields.get(fields.size() - 1);
            Runnable search = () -> search(listener, fields, listView);
            if (last != null) {
                last.useSideButton(true);
                last.setOnButtonClickListener(v -> search.run());
            }
            search.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> void search(SearchBuilderListener<T> listener, UsList<UsEditText> fields, UsListView listView) {
        UsList<String> values = new UsList<>();
        for (UsEditText et : fields) values.add(et.getText());
        listView.clear();
        // values lines up with getSearchTitles by index; a null array leaves the list empty.
        JsonArray array = listener.getListQuery(values).execute();
        if (array != null) {
            for (JsonElement element : array) {
                Row row = listView.newRow();
                // Unchecked cast: the query's elements are taken to be of type T.
                listener.onNewDisplay(row, (T) element);
                row.setTag(element);
            }
        }
        listView.notifyDataSetChanged();
    }
}
