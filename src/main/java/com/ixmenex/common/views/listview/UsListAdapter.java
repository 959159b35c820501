/*
 * Backs a UsListView with a RowList of Row objects and an ordered map from column headers to
 * Properties, whose insertion order fixes the column order. getView turns each row into a
 * horizontal LinearLayout holding a CheckBox or a TextView for each visible column. newRow builds
 * every Row over this same column map and links the row back to the adapter; the lookup, selection
 * and check helpers all scan mRows. The product-list constructor installs an OnAdapterInitialize
 * that gathers columns from onViewAdapting and addrows, keeps one row per product through display,
 * and refreshes the count view with the list's quantity. Selection is held as one current row
 * plus, in multiple-selection mode, a toggled list.
 */
package com.ixmenex.common.views.listview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.views.UsCountView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The rows of a UsListView and their columns. Columns are declared with addHeader in the
 * OnAdapterInitialize of the list; each row is drawn as one cell view per visible column, sized
 * like the header views of UsListView.
 */
public class UsListAdapter extends BaseAdapter {

    public interface OnRowLongClickListener {
        boolean onRowLongClickListener(Row row);
    }

    public interface OnToJsonListener {
        JsonElement toJson(Row row);
    }

    /**
     * Styles the cell views of the rows: onCellCreate once per cell view made, onDecorate each time
     * a cell is drawn.
     */
    public interface Decorator {
        default void onCellCreate(View cellView, Row row, AbstHeader header, int position_row, int position_column) {}

        default void onDecorate(View cellView, Row row, AbstHeader header, int position_row, int position_column) {}
    }


    /**
     * Runs on each row before it is drawn, e.g. to work out a cell from the others.
     */
    public interface RowDecorator {
        void onDecorate(Row row);
    }

    private final Context mContext;
    private final Object mTag;
    /**
     * Each row made by newRow stores this same map, so Row.addCell on such a row writes into it.
     * Its iteration order is the column index order used by Row.cell(int) and getView.
     */
    private final Map<AbstHeader, Properties> mColumnHeaders = new LinkedHashMap<>();
    /** the rows, in display order (subclasses drawing a row by its position read them here) */
    protected final RowList mRows = new RowList();

    private UsListView.OnAdapterInitialize mOnAdapterInitialize;
    private OnRowLongClickListener mRowLongClickListener;
    private UsListView.OnRowSelctedChangeListener mRowSelectedChangeListener;
    private Decorator mDecorator;
    private RowDecorator mRowDecorator;
    private boolean isHaveFooter = false;
    /**
     * Only stored here and read back through isSelectRow(); the product-list constructor turns it
     * on.
     */
    private boolean isSelectRow = false;
    private boolean isMultipleSelection = false;
    /**
     * mSelectedRow is the last row passed to setSelectedRow; mSelectedRows is consulted only while
     * isMultipleSelection is true.
     */
    private Row mSelectedRow;
    private final List<Row> mSelectedRows = new ArrayList<>();

    public UsListAdapter(Context context, Object tag) {
        mContext = context;
        mTag = tag;
    }

    // ---- an adapter bound to a product list (the sale forms): a subclass declares the columns
    // (onViewAdapting or addrows), gets one row per product, tagged with it (onRowCreated), and
    // fills the row when it is drawn (onRowDrawing, onBindViewHolder).
    // UsListView.setAdapter(UsListAdapter) attaches it; reDraw and displayObject redraw from the
    // list, and the count view shows the list's quantity.

    /** width in dp of one unit of a column's weight (Row.addCell) */
    static final int WEIGHT_WIDTH = 35;

    /**
     * Set only by the product-list constructor, with mListView filled later by onAdapterChanged.
     * They stay null in an adapter made with the (Context, Object) constructor.
     */
    private ProductList mProductList;
    private UsCountView mCountView;
    private UsListView mListView;
    /**
     * Read once inside onInitialize after onViewAdapting returns, so setDefaultLongClickListener
     * takes effect only when it is called from onViewAdapting.
     */
    private boolean isDefaultLongClick = false;

    /**
     * The columns of onViewAdapting.
     */
    public class Adapter {
        public Adapter addHeader(AbstHeader header, int titleRes) {
            UsListAdapter.this.addHeader(header, titleRes);
            return this;
        }

        public Adapter addHeader(AbstHeader header, Properties properties) {
            UsListAdapter.this.addHeader(header, properties);
            return this;
        }

        /**
         * With true, a long press on a row opens the product's modify/delete dialog.
         */
        public Adapter setDefaultLongClickListener(boolean use) {
            isDefaultLongClick = use;
            return this;
        }
    }

    /**
     * The view a row is drawn into, handed to onBindViewHolder.
     */
    public static class ViewHolder extends AbstView.Holder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public UsListAdapter(ProductList productList, UsCountView countView) {
        // The product list also becomes the adapter's tag, and the context comes from the count
        // view, so countView must be non-null.
        this(countView.getContext(), productList);
        mProductList = productList;
        mCountView = countView;
        isSelectRow = true;
        mOnAdapterInitialize = new UsListView.OnAdapterInitialize<Product>() {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                // onViewAdapting declares its columns first. The loop below adds only missing
                // keys, so a header given both here and by addrows keeps its onViewAdapting
                // properties.
                onViewAdapting(new Adapter());
                // Columns given per row (addrows) are read off a row made for the purpose.
                Row columns = addrows(new Row(mContext, new LinkedHashMap<>()));
                for (Map.Entry<AbstHeader, Properties> entry : columns.getHeaders()) {
                    if (!mColumnHeaders.containsKey(entry.getKey())) mColumnHeaders.put(entry.getKey(), entry.getValue());
                }
                if (isDefaultLongClick) {
                    // When enabled, this replaces any long-click listener set before
                    // initialization.
                    mRowLongClickListener = row -> {
                        DefStaticDlg.modifyOrDeleteRowProductTag(mContext, mListView, row, mProductList, true);
                        return true;
                    };
                }
            }

            @Override
            public void onAdapterChanged(UsListView usListView) {
                mListView = usListView;
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // display finds an existing row by its tag, so redrawing everything again reuses
                // rows instead of adding duplicates.
                for (Object product : mProductList) {
                    display((Product) product);
                }
                mCountView.setTotal(mProductList.sizeOfQty());
            }

            @Override
            public void onNewDisplay(UsListAdapter adapter, Product product) {
                display(product);
                mCountView.setTotal(mProductList.sizeOfQty());
            }
        };
    }

    /**
     * The product's row (made, tagged and given to onRowCreated the first time). A product
     * without colour or size (a code not yet converted to a product) gets the error colour.
     */
    private void display(Product product) {
        // row(product) matches tags with Objects.equals, so an equal product reuses the row, not
        // only the same instance.
        Row row = row(product);
        if (row == null) {
            // newRow appends the row to mRows before the tag is set and before addrows and
            // onRowCreated run. The colour below is applied to the row onRowCreated returns.
            row = newRow();
            row.setTag(product);
            row = onRowCreated(addrows(row));
        }
        // The status is set again on every display call, so a product whose colour and size are
        // filled in later goes back to NORMAL. isBlank treats null, empty and whitespace-only text
        // alike.
        if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {
            row.setErrorBackgroundColor();
        } else {
            row.setNormalBackgroundColor();
        }
    }

    /** declares the columns of a product list adapter */
    protected void onViewAdapting(Adapter adapter) {}

    /** gives a row its columns, each with its weight (Row.addCell) */
    protected Row addrows(Row row) {
        return row;
    }

    /** runs once on a product's new row */
    public Row onRowCreated(Row row) {
        return row;
    }

    /** fills the row each time it is drawn */
    public void onRowDrawing(AbstView.Holder holder, Row row) {}

    /** fills the row at the position each time it is drawn */
    public void onBindViewHolder(ViewHolder holder, int position) {}

    public Object getTag() {
        return mTag;
    }

    // ---- columns

    public UsListAdapter addHeader(AbstHeader header) {
        return addHeader(header, Properties.build());
    }

    public UsListAdapter addHeader(AbstHeader header, int titleRes) {
        return addHeader(header, Properties.build(titleRes));
    }

    public UsListAdapter addHeader(AbstHeader header, int titleRes, int width) {
        return addHeader(header, Properties.build(titleRes, width));
    }

    public UsListAdapter addHeader(AbstHeader header, Properties properties) {
        // Stores the merged properties. Putting a header that is already present replaces its
        // properties but keeps its original column position in the LinkedHashMap.
        mColumnHeaders.put(header, properties.merge(header));
        return this;
    }

    public Map<AbstHeader, Properties> getColumnHeaders() {
        return mColumnHeaders;
    }

    public UsListAdapter isHaveFooter(boolean haveFooter) {
        isHaveFooter = haveFooter;
        return this;
    }

    public boolean isHaveFooter() {
        return isHaveFooter;
    }

    public UsListAdapter isSelectRow(boolean selectRow) {
        isSelectRow = selectRow;
        return this;
    }

    public boolean isSelectRow() {
        return isSelectRow;
    }

    public UsListAdapter isMultipleSelection(boolean multipleSelection) {
        isMultipleSelection = multipleSelection;
        return this;
    }

    public UsListAdapter setOnRowLongClickListener(OnRowLongClickListener listener) {
        mRowLongClickListener = listener;
        return this;
    }

    public OnRowLongClickListener getRowLongClickListener() {
        return mRowLongClickListener;
    }

    public UsListAdapter setOnRowSelctedChangeListener(UsListView.OnRowSelctedChangeListener listener) {
        mRowSelectedChangeListener = listener;
        return this;
    }

    public UsListAdapter setDecorator(Decorator decorator) {
        mDecorator = decorator;
        return this;
    }

    public UsListAdapter setDecorator(RowDecorator decorator) {
        mRowDecorator = decorator;
        return this;
    }

    public void setOnAdapterInitialize(UsListView.OnAdapterInitialize onAdapterInitialize) {
        mOnAdapterInitialize = onAdapterInitialize;
    }

    public UsListView.OnAdapterInitialize getOnAdapterInitialize() {
        return mOnAdapterInitialize;
    }

    // ---- rows

    public Row newRow() {
        // The row gets cells only for the headers present in the map at this moment, in the map's
        // order.
        Row row = new Row(mContext, mColumnHeaders);
        row.mAdapter = this;
        mRows.add(row);
        return row;
    }

    public Row newRow(int position) {
        Row row = new Row(mContext, mColumnHeaders);
        row.mAdapter = this;
        // Inserts the row at the given position and shifts later rows, so the INDEX numbers of the
        // rows after it grow by one.
        mRows.add(position, row);
        return row;
    }

    /**
     * Adds a row made elsewhere (e.g. one taken from another list) at the end.
     */
    public Row newRow(Row row) {
        // The row keeps its own column map and cells, while getView still reads those cells by
        // index in this adapter's column order.
        row.mAdapter = this;
        mRows.add(row);
        return row;
    }

    public boolean removeRow(Row row) {
        // Clearing the selection first stops getSelectedRow and isSelected from reporting a row
        // that is no longer in the list.
        if (row == mSelectedRow) mSelectedRow = null;
        mSelectedRows.remove(row);
        return mRows.remove(row);
    }

    public void clear() {
        mRows.clear();
        mSelectedRow = null;
        mSelectedRows.clear();
    }

    public RowList rows() {
        return mRows;
    }

    public RowList rows(AbstHeader header, String text) {
        RowList found = new RowList();
        for (Row row : mRows) {
            // An exact, case-sensitive text match. A null search text matches nothing, even cells
            // whose text is null, and an undeclared header gets a hidden cell rather than null.
            if (text != null && text.equals(row.cell(header).getText())) found.add(row);
        }
        return found;
    }

    public RowList rows(RowList.OnSearchListener onSearchListener) {
        RowList found = new RowList();
        for (Row row : mRows) {
            if (onSearchListener.isMatched(row)) found.add(row);
        }
        return found;
    }

    public Row row(Object tag) {
        for (Row row : mRows) {
            // Returns the first row whose tag is equal by Objects.equals, so a null tag matches
            // the first untagged row.
            if (Objects.equals(row.getTag(), tag)) return row;
        }
        return null;
    }

    public Row row(AbstHeader header, String text) {
        RowList found = rows(header, text);
        return found.isEmpty() ? null : found.get(0);
    }

    public Row row(RowList.OnSearchListener onSearchListener) {
        for (Row row : mRows) {
            if (onSearchListener.isMatched(row)) return row;
        }
        return null;
    }

    public Cell cell(int rowPosition, int colIndex) {
        return mRows.get(rowPosition).cell(colIndex);
    }

    public Cell cell(int rowPosition, AbstHeader header) {
        return mRows.get(rowPosition).cell(header);
    }

    // ---- selection and checks

    public Row getSelectedRow() {
        return mSelectedRow;
    }

    public List<Row> getSelectedRows() {
        // In multiple mode this returns the live internal list. Otherwise it returns a new empty
        // list or an immutable list holding the single selected row.
        return isMultipleSelection ? mSelectedRows
                : (mSelectedRow == null ? new ArrayList<>() : java.util.Collections.singletonList(mSelectedRow));
    }

    public void setSelectedRow(int position) {
        // An out-of-range position, such as -1, selects null, which clears mSelectedRow and leaves
        // the multiple list as it is.
        setSelectedRow(position >= 0 && position < mRows.size() ? mRows.get(position) : null);
    }

    /**
     * Selects the row (with multiple selection, toggles it) and tells the selection listener when
     * the selected row changes.
     */
    public void setSelectedRow(Row row) {
        Row before = mSelectedRow;
        if (isMultipleSelection && row != null) {
            // Toggles the row: remove returns false when the row is absent, so it is added, and a
            // second call with the same row removes it. mSelectedRow becomes that row either way.
            if (!mSelectedRows.remove(row)) mSelectedRows.add(row);
        }
        mSelectedRow = row;
        // The listener fires only on a change to a non-null row, so reselecting the same row or
        // clearing to null is silent.
        if (mRowSelectedChangeListener != null && before != row && row != null) {
            mRowSelectedChangeListener.onRowSelctedChange(before, row);
        }
    }

    public void setSelectedRow(RowList.OnSearchListener onSearchListener) {
        setSelectedRow(row(onSearchListener));
    }

    public boolean isSelected(Row row) {
        return isMultipleSelection ? mSelectedRows.contains(row) : row == mSelectedRow;
    }

    public RowList getCheckedRow() {
        RowList checked = new RowList();
        for (Row row : mRows) {
            if (row.isChecked()) checked.add(row);
        }
        return checked;
    }

    public RowList getCheckedRow(AbstHeader header) {
        RowList checked = new RowList();
        for (Row row : mRows) {
            if (row.isChecked(header)) checked.add(row);
        }
        return checked;
    }

    public void setCheckedAll(boolean isChecked) {
        for (AbstHeader header : mColumnHeaders.keySet()) {
            // Only columns whose Properties report CHECKBOX are set, the same test getView uses to
            // draw a CheckBox.
            if (mColumnHeaders.get(header).getHeaderType() == AbstHeader.Type.CHECKBOX) {
                setChecked(header, isChecked);
            }
        }
    }

    /**
     * Checks or unchecks the column in every row whose cell is enabled.
     */
    public void setChecked(AbstHeader header, boolean isChecked) {
        for (Row row : mRows) {
            Cell cell = row.cell(header);
            // A disabled cell keeps its value. The checked state is the text "T", and any other
            // text reads as unchecked.
            if (cell.getProperties().isEnable()) cell.setText(isChecked ? "T" : "F");
        }
    }

    public JsonArray toJson(OnToJsonListener onToJsonListener) {
        JsonArray array = new JsonArray();
        for (Row row : mRows) {
            JsonElement element = onToJsonListener.toJson(row);
            // Rows for which the listener returns null are left out of the array.
            if (element != null) array.add(element);
        }
        return array;
    }

    // ---- BaseAdapter

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Row getItem(int position) {
        // An out-of-range position gives null instead of throwing, whereas getView indexes mRows
        // directly.
        return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = mRows.get(position);
        // The row decorator runs before the subclass hooks, so onRowDrawing and onBindViewHolder
        // see any values it works out.
        if (mRowDecorator != null) mRowDecorator.onDecorate(row);
        // Each call builds a new horizontal layout and new cell views for the row.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        onRowDrawing(new AbstView.Holder(layout), row);
        onBindViewHolder(new ViewHolder(layout), position);
        // The selection colour takes priority over the status. Otherwise
        // Row.getBackgroundColor(position) gives the status colour or alternates by position, e.g.
        // position 0 takes the even colour and position 1 the odd one.
        layout.setBackgroundColor(isSelected(row)
                ? mContext.getResources().getColor(R.color.listview_row_over_color, null) : row.getBackgroundColor(position));

        float density = mContext.getResources().getDisplayMetrics().density;
        // Rounds one dp to whole pixels for the right and bottom gap between cells, e.g. a density
        // of 2.75 gives 3 px.
        int margin = Math.round(density);
        int padding = (int) mContext.getResources().getDimension(R.dimen.very_small_padding);
        float fontSize = mContext.getResources().getDimension(R.dimen.font_kor_size_def);

        int column = 0;
        for (Map.Entry<AbstHeader, Properties> entry : mColumnHeaders.entrySet()) {
            AbstHeader header = entry.getKey();
            Properties properties = entry.getValue();
            // column is incremented before the visibility check, so it stays aligned with the cell
            // index even when columns are hidden; the Decorator receives column - 1, the index of
            // this cell.
            Cell cell = row.cell(column++);
            if (!properties.isVisible()) continue;

            View cellView;
            if (properties.getHeaderType() == AbstHeader.Type.CHECKBOX) {
                CheckBox checkBox = new CheckBox(mContext);
                checkBox.setChecked("T".equals(cell.getText()));
                // The box is enabled only if both the cell's own properties and the column's
                // properties allow it.
                checkBox.setEnabled(cell.getProperties().isEnable() && properties.isEnable());
                // Made non-focusable so the box does not take focus away from the row.
                checkBox.setFocusable(false);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Writes the new state back to the cell as "T" or "F", so isChecked and
                    // getCheckedRow see it, then notifies the column's related listener.
                    cell.setText(isChecked ? "T" : "F");
                    if (properties.getRelativeCheckBoxCheckedListener() != null) {
                        properties.getRelativeCheckBoxCheckedListener().onChecked(row, isChecked);
                    }
                });
                cellView = checkBox;
            } else {
                TextView textView = new TextView(mContext);
                textView.setTextAppearance(R.style.style_listview_row);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                textView.setGravity(properties.getGravity());
                textView.setTextColor(cell.getColor());
                // An INDEX column shows the 1-based position (row 0 shows "1") and ignores the
                // cell text. Other columns go through Properties.display, which for TextProperties
                // also applies the replace rule.
                String text = properties.getHeaderType() == AbstHeader.Type.INDEX
                        ? String.valueOf(position + 1) : properties.display(row, header, cell.getText());
                textView.setText(text);
                if (cell.getProperties().isAdaptWidth() || properties.isAdaptWidth()) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                }
                cellView = textView;
            }

            if (properties.getCellClickListener() != null) {
                cellView.setOnClickListener(v -> properties.getCellClickListener().onCellClick(header, row, cell));
            }

            // The width is the column's dp width converted to px, e.g. 105 dp at density 2.0 gives
            // 210 px. CHECKBOX headers get weight 0 and keep that width, while the others get
            // weight 1 and share the leftover space; this test reads the header's own type.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(properties.getWidth() * density), LinearLayout.LayoutParams.MATCH_PARENT,
                    header.getType() == AbstHeader.Type.CHECKBOX ? 0 : 1);
            lp.setMargins(0, 0, margin, margin);
            cellView.setLayoutParams(lp);
            cellView.setPadding(padding, padding, padding, padding);

            if (mDecorator != null) {
                // Both hooks run on every getView call, since each call creates fresh cell views.
                mDecorator.onCellCreate(cellView, row, header, position, column - 1);
                mDecorator.onDecorate(cellView, row, header, position, column - 1);
            }
            layout.addView(cellView);
        }
        return layout;
    }
}
