package com.ixmenex.common.views.listview;

import android.content.Context;

import com.ixmenex.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One list row: a cell per declared column (in column order), a tag carrying the object the row
 * shows, and a status whose colour is the row's background.
 */
public class Row {

    public enum Status {
        NORMAL(0),
        SUCCESS(R.color.listview_row_success_color),
        ERROR(R.color.listview_row_error_color);

        final int colorRes;

        Status(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    private final Context mContext;
    private final Map<AbstHeader, Properties> mHeaders;
    private final List<Cell> mCells = new ArrayList<>();
    private final Map<AbstHeader, Cell> mCellMap = new LinkedHashMap<>();
    private Object mTag;
    private Status mStatus = Status.NORMAL;
    /** the adapter holding the row, set when it adds the row */
    UsListAdapter mAdapter;

    public Row(Context context, Map<AbstHeader, Properties> headers) {
        mContext = context;
        mHeaders = headers;
        for (AbstHeader header : headers.keySet()) {
            Cell cell = new Cell(context, header, this);
            mCells.add(cell);
            mCellMap.put(header, cell);
        }
    }

    /**
     * The cell of the column. A header the adapter does not declare gets a cell that is kept with
     * the row but not shown.
     */
    public Cell cell(AbstHeader header) {
        Cell cell = mCellMap.get(header);
        if (cell == null) {
            cell = new Cell(mContext, header, this);
            mCellMap.put(header, cell);
        }
        return cell;
    }

    /**
     * Gives the row the column (if it lacks it) with its weight, its share of the row's width.
     */
    public Row addCell(AbstHeader header, int weight) {
        if (!mHeaders.containsKey(header)) {
            mHeaders.put(header, Properties.build().setWidth(weight * UsListAdapter.WEIGHT_WIDTH).merge(header));
            mCells.add(cell(header));
        }
        return this;
    }

    /**
     * Makes the row the selected row of its list and redraws the list.
     */
    public void select() {
        if (mAdapter != null) {
            mAdapter.setSelectedRow(this);
            mAdapter.notifyDataSetChanged();
        }
    }

    public Cell cell(int columnIndex) {
        return mCells.get(columnIndex);
    }

    public List<Cell> cells() {
        return mCells;
    }

    public Set<Map.Entry<AbstHeader, Properties>> getHeaders() {
        return mHeaders.entrySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T getTag() {
        return (T) mTag;
    }

    public Row setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Status getRowStatus() {
        return mStatus;
    }

    public void setRowStatus(Status status) {
        mStatus = status;
    }

    public Row setErrorBackgroundColor() {
        mStatus = Status.ERROR;
        return this;
    }

    public Row setSuccessBackgroundColor() {
        mStatus = Status.SUCCESS;
        return this;
    }

    public Row setNormalBackgroundColor() {
        mStatus = Status.NORMAL;
        return this;
    }

    /**
     * The status colour; 0 (transparent) for a normal row.
     */
    public int getBackgroundColor() {
        return mStatus == Status.NORMAL ? 0 : mContext.getResources().getColor(mStatus.colorRes, null);
    }

    /**
     * The status colour; a normal row alternates the even and odd row colours by its position.
     */
    public int getBackgroundColor(int position) {
        int colorRes = mStatus != Status.NORMAL ? mStatus.colorRes
                : position % 2 == 0 ? R.color.listview_row_def_decorator_even_background_color
                : R.color.listview_row_def_decorator_odd_background_color;
        return mContext.getResources().getColor(colorRes, null);
    }

    /**
     * A row is checked when a check box column of it holds "T".
     */
    public boolean isChecked() {
        for (Map.Entry<AbstHeader, Properties> entry : mHeaders.entrySet()) {
            if (entry.getValue().getHeaderType() == AbstHeader.Type.CHECKBOX && isChecked(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean isChecked(AbstHeader header) {
        return "T".equals(cell(header).getText());
    }

    @Override
    public String toString() {
        return "Row{" + mCells + ", tag=" + mTag + '}';
    }
}
