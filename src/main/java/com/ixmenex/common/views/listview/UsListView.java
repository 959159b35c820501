/*
 * A spreadsheet-like table widget that scrolls sideways. It stacks a header row, a ListView of
 * rows and a footer row inside one vertical LinearLayout. Adapters are built through
 * OnAdapterInitialize callbacks and kept under tags. changeAdapter tears down and rebuilds the
 * whole layout for the chosen adapter, wires its click options, creates one header cell and one
 * footer cell per visible column, and then calls reDraw, which clears the rows and asks the
 * initializer to draw them again. Footer cells of SUM and CONTROL columns are kept in a shared
 * map, and notifyDataSetChanged fills them with column totals. The nested collection and product
 * initializers draw rows from a collection and add header icons for sorting and for a background
 * RFID conversion call.
 */
package com.ixmenex.common.views.listview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.gson.JsonArray;
import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.Order;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Callers must attach an adapter first, through setAdapter or through addAdapter followed by
 * changeAdapter. The row, cell and check methods read the adapter back from the inner ListView and
 * have nothing to work on before that.
 */
public class UsListView extends HorizontalScrollView {
    private static final String TAG = UsListView.class.getSimpleName();

    /**
     * Tag used by the one-argument setAdapter. Any object can serve as a tag, since tags are
     * HashMap keys compared with equals.
     */
    public static final String ADAPTER_TAG_DEFAULT = "adapter_tag_default";

    /**
     * All four views are created again by every initLayout call, so a reference kept from before a
     * changeAdapter points at discarded views; read them through these fields instead.
     */
    private LinearLayout mParentLayout;
    private LinearLayout mHeaderLayout;
    private LinearLayout mFooterLayout;
    private ListView mListView;

    // header 다음줄로 넘어가게 구현
    private boolean isHeaderMultiLine = false;

    /**
     * Footer TextViews of SUM and CONTROL columns, keyed by column header. createHeaderView fills
     * this map while building a footer, changeAdapter empties it, and notifyDataSetChanged writes
     * each column's total into it.
     */
    private Map<AbstHeader, TextView> mFooterSumuryViewMap = new ArrayMap<>();

    /**
     * Adapters built by addAdapter or setAdapter, keyed by tag. changeAdapter picks the adapter to
     * attach from here, but the attached adapter is always read back from mListView.
     */
    private Map<Object, UsListAdapter> mAdapters = new HashMap<>();

    public UsListView(Context context) {
        this(context, null);
    }

    public UsListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors end here and build the empty header, list and footer
     * at once, so the view can be laid out before any adapter exists.
     */
    public UsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the content to at least the scroll view's width, so a table with
        // a few narrow columns still spans the screen and its weighted header cells share the
        // spare width.
        setFillViewport(true);
        initLayout();
    }

    /**
     * Does the same setup as the three-argument constructor; the annotation marks the
     * four-argument super constructor as available from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UsListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setFillViewport(true);
        initLayout();
    }

    /**
     * Written only by the header checkbox listener, which runs when a select-all checkbox changes
     * state.
     */
    private boolean isChecked = false;

    /**
     * mParentLayout <br>
     * -mHeaderLayout <br>
     * -mListView <br>
     * -mFooterLayout <br>
     * 을 구현함
     */
    private void initLayout() {
        mParentLayout = new LinearLayout(getContext());
        mParentLayout.setOrientation(LinearLayout.VERTICAL);
        // Uses the scroll view's own LayoutParams because mParentLayout is its direct child.
        // Wrap-content width lets the column widths decide how far the table scrolls.
        mParentLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mHeaderLayout = new LinearLayout(getContext());
        mHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mHeaderLayout.setBackgroundResource(R.color.listview_header_background);

        mListView = new ListView(getContext());
        mListView.setFocusable(true);
        // Zero height with weight 1 gives the list whatever height the header and footer leave
        // over, so a long list never pushes the footer off screen.
        mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mListView.setBackgroundColor(getContext().getResources().getColor(R.color.listview_background_color));
        // A zero cache colour hint turns off the solid-colour scrolling cache, so the list
        // background stays visible while scrolling.
        mListView.setCacheColorHint(0);
        // Focusable widgets inside rows get focus before the list itself does.
        mListView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        // With a transparent selector and no dividers, the list draws no highlight and no
        // separator lines of its own.
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        // The scroll bar sits outside the padding and never fades, so users can always see where
        // they are in a long list.
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        mListView.setScrollbarFadingEnabled(false);

        mFooterLayout = new LinearLayout(getContext());
        mFooterLayout.setOrientation(LinearLayout.HORIZONTAL);
        mFooterLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFooterLayout.setBackgroundResource(R.color.listview_header_background);

        mParentLayout.addView(mHeaderLayout, 0);
        mParentLayout.addView(mListView, 1);
        mParentLayout.addView(mFooterLayout, 2);

        // A HorizontalScrollView accepts only one child. This is why changeAdapter removes the old
        // mParentLayout before it calls initLayout again; otherwise this addView would throw.
        addView(mParentLayout);

        // 리스트뷰의 터치를 상위 스크롤뷰가 가로채지 않도록 함
        if (Build.VERSION.SDK_INT <= 16) {
            // The listener returns false, so the ListView still handles the touch normally. This
            // workaround is applied only on API 16 and older.
            this.mListView.setOnTouchListener((v, event) -> {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });
        }
    }

    /**
     * Delegates to the attached adapter. If no adapter is attached yet, this throws a
     * NullPointerException, as do the other plain delegating methods below.
     */
    public Row getSelectedRow() {
        return getAdapter().getSelectedRow();
    }

    public List<Row> getSelectedRows() {
        return getAdapter().getSelectedRows();
    }

    /**
     * Registers and attaches an adapter under the default tag in one step. Calling it again
     * replaces the default adapter and rebuilds the whole layout.
     */
    public void setAdapter(OnAdapterInitialize onAdapterInit) {
        setAdapter(ADAPTER_TAG_DEFAULT, onAdapterInit);
    }

    /**
     * addAdapter always stores a new instance, so the check in changeAdapter sees a different
     * adapter and rebuilds even when this tag is already attached.
     */
    public void setAdapter(Object adapterTag, OnAdapterInitialize onAdapterInit) {
        addAdapter(adapterTag, onAdapterInit);
        changeAdapter(adapterTag);
    }

    /**
     * Attaches an adapter that declares its own columns and rows (one bound to a product list):
     * its initializer runs as with setAdapter(OnAdapterInitialize), under the adapter's own tag.
     */
    public void setAdapter(UsListAdapter adapter) {
        // Unlike addAdapter, this uses the initializer already set on the adapter and never sets
        // one. It must be non-null, or this line throws.
        adapter.getOnAdapterInitialize().onInitialize(adapter);
        adapter.getOnAdapterInitialize().onAfterInitialize(adapter);
        mAdapters.put(adapter.getTag(), adapter);
        changeAdapter(adapter.getTag());
    }

    /**
     * Adding under a tag that is already stored replaces the stored adapter. If that tag is the
     * attached one, changeAdapter attaches the new adapter in place of the old one.
     */
    public void addAdapter(Object adapterTag, OnAdapterInitialize onAdapterInit) {
        // A new adapter is made on each call. onInitialize declares its columns and options, and
        // onAfterInitialize can then change those declared headers, as the collection initializers
        // do with header icons.
        UsListAdapter adapter = new UsListAdapter(getContext(), adapterTag);

        onAdapterInit.onInitialize(adapter);
        onAdapterInit.onAfterInitialize(adapter);

        // The initializer is stored on the adapter because changeAdapter, reDraw and displayObject
        // call back into it later through the adapter.
        adapter.setOnAdapterInitialize(onAdapterInit);

        // Storing the adapter shows nothing yet; it appears only when changeAdapter is called with
        // this tag.
        mAdapters.put(adapterTag, adapter);
    }

    public void changeAdapter(Object key) {
        // This only rebuilds when the requested tag differs from the attached adapter's tag, or
        // when the adapter stored under that tag has been replaced. Asking for the current tag
        // with the same attached adapter is a no-op and does not redraw.
        if (mListView == null
                || mListView.getAdapter() == null
                || !((UsListAdapter) mListView.getAdapter()).getTag().equals(key)
                || mListView.getAdapter() != mAdapters.get(key)) {
            UsListAdapter adapter = mAdapters.get(key);

            // An unknown key returns before anything is torn down, so the previous adapter stays
            // attached and visible.
            if (adapter == null) return;

            // The old header checkboxes, footer views and list listeners are all discarded, and
            // initLayout builds new ones. Nothing from the previous adapter's layout carries over.
            removeView(mParentLayout);
            initLayout();

            // The stored footer views belonged to the discarded footer. The footer loop below
            // registers new ones.
            mFooterSumuryViewMap.clear();

            mListView.setAdapter(adapter);
            // Runs before the header and footer exist and before any row is drawn. The callback
            // can count only on the adapter being attached.
            adapter.getOnAdapterInitialize().onAdapterChanged(this);

            if (adapter.isSelectRow()) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // In single choice mode, a tap stores its position as the adapter's selected row
                // and redraws the rows. getAdapter() is read at tap time, so the adapter attached
                // at that moment handles the tap.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        getAdapter().setSelectedRow(position);
                        getAdapter().notifyDataSetChanged();
                    }
                });
            } else {
                mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                mListView.setOnItemClickListener(null);
            }

            if (adapter.getRowLongClickListener() != null) {
                // The long-click listener is read from the clicked list's adapter. The event
                // counts as handled only when the position maps to a row; a null row returns false
                // and leaves the press unhandled.
                mListView.setOnItemLongClickListener((parent, view, position, id) -> {
                    UsListAdapter listAdapter = (UsListAdapter) parent.getAdapter();
                    Row row = listAdapter.getItem(position);
                    if (row != null) {
                        listAdapter.getRowLongClickListener().onRowLongClickListener(row);
                        return true;
                    }

                    return false;
                });
            } else {
                mListView.setOnItemLongClickListener(null);
                // With no long-click listener set on the adapter, long clicks are turned off for
                // the whole list.
                mListView.setLongClickable(false);
            }

            // Header / Footer 생성
            for(Map.Entry<AbstHeader, Properties> entry : adapter.getColumnHeaders().entrySet()) {
                // Columns are created in the order of the adapter's header map. Hidden columns get
                // neither a header cell nor a footer cell, so header and footer cells line up one
                // to one.
                if (entry.getValue().isVisible()) {
                    AbstHeader header = entry.getKey();
                    mHeaderLayout.addView(createHeaderView(header, entry.getValue()));

                    if (adapter.isHaveFooter()) {
                        // The footer cell uses the same width and weight as its header cell, so
                        // each total sits under its own column.
                        mFooterLayout.addView(createHeaderView(header, entry.getValue(), false));
                    }
                }
            }

            if (adapter.isHaveFooter()) {
                mFooterLayout.setVisibility(View.VISIBLE);
            } else {
                // GONE takes no height, so the weighted list gets all the space under the header.
                mFooterLayout.setVisibility(View.GONE);
            }

            // Rows are drawn only after the header and footer exist, so the footer totals computed
            // during reDraw find their TextViews.
            reDraw();
        }
    }

    /**
     * UsList의 아답터 형태를 미리 만들어 두어야 함
     * 해당 UsList의 row 모델에 def로 생성한 지점에 해당 데이터를 전달하여 조작하기 위해 사용함
     * 아답터가 먼저 셋팅되어 있어야 사용가능함
     * @param object
     */
    public boolean displayObject(Object object) {
        // Null is rejected before the adapter is looked at, so onNewDisplay never receives null.
        if (object == null) return false;

        UsListAdapter listAdapter = getAdapter();
        if (listAdapter != null) {
            // The initializer draws only this object and clears nothing. With
            // OnCollectionAdapterInitialize, it draws the object and then runs onDrawEnd.
            listAdapter.getOnAdapterInitialize().onNewDisplay(listAdapter, object);
        } else {
            return false;
        }

        // Rows and totals are refreshed only on the main thread. When this is called from another
        // thread, the data changes but the caller must refresh on the main thread afterwards.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        }

        return true;
    }

    public Object getAdapterTag() {
        if(mListView.getAdapter() != null) {
            return ((UsListAdapter) mListView.getAdapter()).getTag();
        } else {
            return null;
        }
    }

    /**
     * Takes effect only for header cells built later, that is, at the next changeAdapter. Header
     * cells that already exist keep their current line setting.
     */
    public void setHeaderMultiLine(boolean headerMultiLine) {
        this.isHeaderMultiLine = headerMultiLine;
    }

    public int getCount() {
        return mListView.getAdapter().getCount();
    }

    /**
     * The ListView's adapter is the only record of which adapter is attached. This returns null
     * until the first changeAdapter succeeds.
     */
    public UsListAdapter getAdapter() {
        return (UsListAdapter) mListView.getAdapter();
    }

    public boolean removeRow(Row row) {
        return getAdapter().removeRow(row);
    }

    /**
     * rows.get(row).cell(col)와 같음
     * @param headerPosition 헤더의 위치
     * @param colIndex
     * @return
     */
    public Cell cell(int headerPosition, int colIndex) {
        return getAdapter().cell(headerPosition, colIndex);
    }

    /**
     * rows.get(rowPosition).cell(header)와 같음
     * @param rowPosition 열의 위치
     * @param header
     * @return
     */
    public Cell cell(int rowPosition, AbstHeader header) {
        return getAdapter().cell(rowPosition, header);
    }

    /**
     * row의 세로 필드의 모든 cell을 반환함
     * @param header cell
     * @return
     */
    public List<Cell> cells(AbstHeader header) {
        // Finds the header's column index by identity in the adapter's header map, counting every
        // declared header including hidden ones. It then takes that column's cell from each row,
        // in the order of rows(). For headers A, B, C and the header B, index 1 is used for every
        // row. A header that is not in the map gives an empty list.
        List<Cell> cells = new ArrayList<>();
        int i = 0;
        for(Map.Entry headerMap : getAdapter().getColumnHeaders().entrySet()) {
            if (headerMap.getKey() == header) {
                for(Row row : rows()) {
                    cells.add(row.cell(i));
                }
            } else {
                i++;
            }
        }

        return cells;
    }

    public Row row(Object object) {
        return getAdapter().row(object);
    }

    public Row row(int position) {
        return getAdapter().getItem(position);
    }

    public Row row(AbstHeader header, String text) {
        return getAdapter().row(header, text);
    }

    public RowList rows() {
        return getAdapter().rows();
    }

    public RowList rows(AbstHeader header, String text) {
        return getAdapter().rows(header, text);
    }

    /**
     * RowList의 select와 유사함
     * @param onSearchListener 검색 메소드
     * @return 검색된 row를 포함하는 리스트
     */
    public RowList rows(RowList.OnSearchListener onSearchListener) {
        return getAdapter().rows(onSearchListener);
    }

    /**
     * RowList의 find와 유사함
     * @param onSearchListener 검색 메소드
     * @return 검색된 첫번 째 row
     */
    public Row row(RowList.OnSearchListener onSearchListener) {
        return getAdapter().row(onSearchListener);
    }

    /**
     * Returns null instead of throwing when no adapter is attached; the other newRow overloads do
     * the same.
     */
    public Row newRow(){
        if (getAdapter() != null) {
            return getAdapter().newRow();
        } else {
            return null;
        }
    }

    public Row newRow(int position){
        if (getAdapter() != null) {
            return getAdapter().newRow(position);
        } else {
            return null;
        }
    }

    public Row newRow(Row row){
        if (getAdapter() != null) {
            return getAdapter().newRow(row);
        } else {
            return null;
        }
    }

    public void setSelection(int position) {
        // Posted to the list's queue, so the selection is applied after the list has laid out any
        // rows added just before this call.
        mListView.post(() -> mListView.setSelection(position));
    }


    /**
     * 해당 row를 선택(selected)상태로 변경함
     * @param position
     */
    public void setSelectedRow(int position) {
        getAdapter().setSelectedRow(position);
    }

    public void setSelectedRow(Row row) {
        getAdapter().setSelectedRow(row);
    }

    public void setSelectedRow(RowList.OnSearchListener onSearchListener) {
        getAdapter().setSelectedRow(onSearchListener);
    }

    public void smoothScrollTo(int position) {
        smoothScrollTo(position, null);
    }

    public void smoothScrollTo(int position, @Nullable Integer offset) {
        // Positions outside 0 to size minus 1 are ignored, which also covers indexOf returning -1
        // for a row not in the list. With an offset, the row ends up that many pixels below the
        // top of the list.
        if (position >= 0 && position < getAdapter().rows().size()) {
            if (offset == null) {
                mListView.smoothScrollToPosition(position);
            } else {
                mListView.smoothScrollToPositionFromTop(position, offset);
            }
        }
    }

    public void smoothScrollTo(Row row) {
        smoothScrollTo(row, null);
    }

    public void smoothScrollTo(Row row, @Nullable Integer offset) {
        smoothScrollTo(getAdapter().rows().indexOf(row), offset);
    }

    /**
     * Row선택상태 변경후 스크롤 이동함
     * @param row
     */
    public void setSelectedAndSmoothScrollTo(Row row) {
        setSelectedAndSmoothScrollTo(row, null);
    }

    public void setSelectedAndSmoothScrollTo(Row row, @Nullable Integer offset) {
        // A null row does nothing, so the search overloads do nothing when no row matches.
        if (row != null) {
            setSelectedRow(row);
            smoothScrollTo(row, offset);
        }
    }

    public void setSelectedAndSmoothScrollTo(RowList.OnSearchListener onSearchListener) {
        setSelectedAndSmoothScrollTo(getAdapter().row(onSearchListener));
    }

    public void setSelectedAndSmoothScrollTo(RowList.OnSearchListener onSearchListener, @Nullable Integer offset) {
        setSelectedAndSmoothScrollTo(getAdapter().row(onSearchListener), offset);
    }

    /**
     * Refreshes the rows first. If the adapter has a footer, it then computes each registered
     * footer total again from every current row.
     */
    public void notifyDataSetChanged() {
        UsListAdapter listAdapter = getAdapter();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();

            // 푸터의 합계 컬럼마다 모든 row의 값을 합산하여 표시함 (합산 실패 시 0)
            if (listAdapter.isHaveFooter()) {
                for (Map.Entry<AbstHeader, TextView> entry :  mFooterSumuryViewMap.entrySet())  {
                    int sum = 0;
                    try {
                        int total = 0;
                        for (Row row : listAdapter.rows()) {
                            // Thousands separators are removed before parsing, so cells holding
                            // "1,200", an empty value and "35" add up to 1200 + 0 + 35 = 1235. A
                            // cell with any other non-digit text, such as a decimal point, or a
                            // value outside int range, makes parseInt throw.
                            String sumText = row.cell(entry.getKey()).getText().replace( ",", "");
                            total += Integer.parseInt(DefCommon.isNullOrBlank(sumText) ? "0" : sumText);
                        }
                        // sum is set only after every row has parsed, so a single bad cell makes
                        // the whole column show 0 rather than a partial total.
                        sum = total;
                    } catch(Exception e) {
                        Log.e("UsListView.class", "UsListView notifyDataSetChanged exception", e);
                    }

                    entry.getValue().setText(DefCommon.formatDecimal(sum));
                }
            }
        }
    }

    /**
     * Clears all rows and asks the initializer to draw them again. The first notifyDataSetChanged
     * resets the totals to 0 while the list is empty; the last one refreshes rows and totals after
     * onReDrawAll. If the adapter or its initializer is missing, the rows are not cleared.
     */
    public void reDraw() {
        UsListAdapter adapter = getAdapter();
        if (adapter != null && adapter.getOnAdapterInitialize() != null) {
            adapter.clear();
            notifyDataSetChanged(); // 합계를 위해서 호출함
            adapter.getOnAdapterInitialize().onReDrawAll(adapter);
        }

        notifyDataSetChanged();
    }

    /**
     * Unlike reDraw, this does not ask the initializer to draw rows again, so the list stays empty
     * until the next reDraw or displayObject. Unchecking a header checkbox also runs its listener,
     * which resets isChecked.
     */
    public void clear() {
        if (getAdapter() != null) {
            getAdapter().clear();
        }
        notifyDataSetChanged();

        for (int i = 0 ; i < mHeaderLayout.getChildCount(); i++) {
            if (mHeaderLayout.getChildAt(i) instanceof CheckBox) {
                ((CheckBox) mHeaderLayout.getChildAt(i)).setChecked(false);
            }
        }
    }

    public boolean isSelectRow() {
        return getAdapter().isSelectRow();
    }

    /**
     * Returns null, not an empty list, when no adapter is attached; the header overload below does
     * the same.
     */
    public RowList getCheckedRow() {
        if (getAdapter() != null) {
            return getAdapter().getCheckedRow();
        } else {
            return null;
        }
    }

    public RowList getCheckedRow(AbstHeader header) {
        if (getAdapter() != null) {
            return getAdapter().getCheckedRow(header);
        } else {
            return null;
        }
    }

    /**
     * Shows the most recent header checkbox change, not the checked state held in each row.
     */
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Setting the header checkboxes first runs their listener when their state changes, and that
     * listener already writes "T" or "F" into enabled checkbox cells. The adapter then applies its
     * own setCheckedAll to the rows before the refresh.
     */
    public void setCheckedAll(boolean isChecked) {
        for (int i = 0; i < mHeaderLayout.getChildCount(); i++) {
            if(mHeaderLayout.getChildAt(i) instanceof CheckBox) {
                ((CheckBox) mHeaderLayout.getChildAt(i)).setChecked(isChecked);
            }
        }

        getAdapter().setCheckedAll(isChecked);
        notifyDataSetChanged();
    }

    /**
     * The checkbox is matched by tag identity. createHeaderView tags each cell with its
     * AbstHeader, so only this column's checkbox changes.
     */
    public void setChecked(AbstHeader header, boolean isChecked) {
        for (int i = 0; i < mHeaderLayout.getChildCount(); i++) {
            if(mHeaderLayout.getChildAt(i) instanceof CheckBox
                    && mHeaderLayout.getChildAt(i).getTag() == header) {
                ((CheckBox) mHeaderLayout.getChildAt(i)).setChecked(isChecked);
            }
        }

        getAdapter().setChecked(header, isChecked);
        notifyDataSetChanged();
    }

    /**
     * Builds a header cell. Footer cells go through the three-argument overload with isHeader set
     * to false.
     */
    protected View createHeaderView(AbstHeader header, Properties properties) {
        return createHeaderView(header, properties, true);
    }

    /**
     * Header 또는 Footer를 생성함
     * @param header
     * @param properties
     * @param isHeader
     * @return
     */
    protected View createHeaderView(AbstHeader header, Properties properties, final boolean isHeader) {
        View headerView;
        Resources res = getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // getDimension already returns pixels, so text size is later set with COMPLEX_UNIT_PX to
        // avoid scaling it twice.
        final int headerFontSize = (int) res.getDimension(R.dimen.font_kor_size_def);
        final int padding = (int)res.getDimension(R.dimen.very_small_padding);
        // One dp in pixels, for example 3 px at density 3.0. It is used as the cell margin, so the
        // layout background shows between cells as grid lines.
        final int defMarginSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        // Column widths in Properties are in dp; a width of 80 at density 2.0 becomes 160 px.
        final int headerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, properties.getWidth(), res.getDisplayMetrics());

        if (isHeader) {
            switch (properties.getHeaderType()) {
                case CHECKBOX:
                    // A checkbox column that has a title resource shows that title as plain text,
                    // so it gets no select-all checkbox.
                    if (properties.getTitleRes() != -1) {
                        headerView = new TextView(getContext());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            ((TextView) headerView).setTextAppearance(getContext(), R.style.style_listview_row);
                        } else {
                            ((TextView) headerView).setTextAppearance(R.style.style_listview_row);
                        }

                        ((TextView) headerView).setText(properties.getTitleRes());
                        ((TextView) headerView).setGravity(Gravity.CENTER);
                        ((TextView) headerView).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize);
                        ((TextView) headerView).setSingleLine();
                        ((TextView) headerView).setTextColor(Color.BLACK);

                        break;
                    }

                    // With no title, the header cell is a select-all checkbox for its column.
                    headerView = new CheckBox(getContext());
                    ((CheckBox) headerView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            UsListView.this.isChecked = isChecked;

                            // Looks in every row for cells under this checkbox's column that are
                            // themselves of CHECKBOX type. Enabled cells get "T" or "F"; disabled
                            // cells keep their value. The column is found by comparing the view's
                            // tag, set at the end of this method, by identity.
                            for (Row row : getAdapter().rows()) {
                                for (Map.Entry<AbstHeader, Properties> prop : row.getHeaders()) {
                                    if (buttonView.getTag() == prop.getKey()
                                            && prop.getValue().getHeaderType() == AbstHeader.Type.CHECKBOX) {
                                        Cell cell = row.cell(prop.getKey());
                                        if(cell.getProperties().isEnable()) {
                                            cell.setText(isChecked ? "T" : "F");
                                        }
                                    }
                                }
                            }

                            // Calls the adapter directly, so the rows are redrawn but the footer
                            // totals are not computed again.
                            getAdapter().notifyDataSetChanged();
                        }
                    });

                    break;
                default:
                    headerView = new TextView(getContext());
                    // A single header icon is drawn on the right and makes the whole cell
                    // clickable. getHeaderOnClickListener must then be non-null, or a click
                    // throws.
                    if(properties.getHeaderIconRes() != -1) {
                        ((TextView) headerView).setCompoundDrawablesWithIntrinsicBounds(0, 0, properties.getHeaderIconRes(), 0);
                        headerView.setOnClickListener(v -> properties.getHeaderOnClickListener().onHeaderClick(getContext(), this));
                    }

                    // These left and right icons replace any drawable set just above, because
                    // setCompoundDrawablesWithIntrinsicBounds sets all four sides at once.
                    if(properties.getLeftHeaderIconRes() != -1 || properties.getRightHeaderIconRes() != -1) {
                        ((TextView) headerView).setCompoundDrawablesWithIntrinsicBounds(
                                properties.getLeftHeaderIconRes() == -1 ? 0 : properties.getLeftHeaderIconRes() ,
                                0,
                                properties.getRightHeaderIconRes() == -1 ? 0 : properties.getRightHeaderIconRes()
                                , 0);
                        // 헤더 너비의 왼쪽 1/3 터치는 왼쪽 아이콘, 나머지는 오른쪽 아이콘 동작
                        headerView.setOnTouchListener((view, motionEvent) -> {
                            // Acts only on ACTION_DOWN but returns true for every event, so this
                            // cell keeps the whole gesture and the click listener set above does
                            // not fire. For a 300 px wide cell, a touch at x ≤ 100 goes to the
                            // left listener and any other touch to the right one. If that side has
                            // no listener, nothing happens.
                            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                if (view.getWidth() / 3 >= motionEvent.getX()) {
                                    if (properties.getLeftHeaderIconClickListener() != null) {
                                        properties.getLeftHeaderIconClickListener().apply(getContext(), this);
                                    }
                                } else {
                                    if (properties.getRightHeaderIconClickListener() != null) {
                                        properties.getRightHeaderIconClickListener().apply(getContext(), this);
                                    }
                                }
                            }
                            return true;
                        });
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ((TextView) headerView).setTextAppearance(getContext(), R.style.style_listview_row);
                    } else {
                        ((TextView) headerView).setTextAppearance(R.style.style_listview_row);
                    }

                    // A column given a title text (Properties.setTitle) shows that text.
                    if (properties.getTitle() != null) {
                        ((TextView) headerView).setText(properties.getTitle());
                    } else {
                        ((TextView) headerView).setText(properties.getTitleRes());
                    }
                    ((TextView) headerView).setGravity(Gravity.CENTER);
                    ((TextView) headerView).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize);
                    if (!isHeaderMultiLine) {
                        ((TextView) headerView).setSingleLine();
                    }

                    ((TextView) headerView).setTextColor(Color.BLACK);

                    break;
            }
        } else {
            switch (properties.getHeaderType()) {
                // SUM and CONTROL footer cells are right-aligned numbers that start at "0" and are
                // registered for totals. Every other column gets an empty TextView, so the footer
                // keeps one cell per visible column.
                case SUM:
                case CONTROL:
                    headerView = new TextView(getContext());

                    TextView tv = (TextView) headerView;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        tv.setTextAppearance(getContext(), R.style.style_listview_row);
                    } else {
                        tv.setTextAppearance(R.style.style_listview_row);
                    }

                    tv.setGravity(Gravity.RIGHT);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize);
                    tv.setSingleLine();
                    tv.setText("0");

                    // Putting the same header again replaces the earlier view, so the map holds
                    // only views from the current footer.
                    mFooterSumuryViewMap.put(header, tv);
                    break;
                default:
                    headerView = new TextView(getContext());
                    break;
            }
        }

        // Check박스 컬럼은 weight를 0으로 설정함
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                headerWidth
                , LinearLayout.LayoutParams.MATCH_PARENT
                , header.getType() == AbstHeader.Type.CHECKBOX ? 0 : 1);
                // Margins are on top, right and bottom only, so neighbouring cells are separated
                // by the single right margin.
                headerLp.setMargins(0, defMarginSize
                , defMarginSize
                , defMarginSize);

        headerView.setLayoutParams(headerLp);
        headerView.setPadding(padding,padding,padding,padding);
        // The cell fill colour is fixed here instead of read from a resource; the layout
        // background shows through the margins.
        headerView.setBackgroundColor(Color.parseColor("#DCDCDC"));
        // setChecked and the select-all listener compare against this tag, so it must be the
        // AbstHeader instance itself.
        headerView.setTag(header);


        return headerView;
    }

    public JsonArray toJson (UsListAdapter.OnToJsonListener onToJsonListener) {
        return getAdapter().toJson(onToJsonListener);
    }

    /**
     * A collection initializer for a ProductList. Callers implement displayProduct instead of
     * displayObject, and an optional UsCountView shows the list's total quantity after each draw.
     */
    public abstract static class OnProductAdapterInitialize<T> extends OnCollectionAdapterInitialize<Product<T>> {
        /**
         * Null when built without a count view; onDrawEnd then does nothing.
         */
        UsCountView countView = null;

        public OnProductAdapterInitialize(ProductList<T> productList) {
            super(productList);
        }

        public OnProductAdapterInitialize(ProductList<T> productList, UsCountView countView) {
            super(productList);
            this.countView = countView;
        }

        /**
         * targetEntity is passed on as the superclass's convRetType, the response type sent with
         * RFID conversion.
         */
        public OnProductAdapterInitialize(ProductList<T> productList, UsCountView countView, String targetEntity) {
            super(productList, targetEntity);
            this.countView = countView;
        }

        /**
         * Product Type list를 사용할때 CD_PROD 헤더에 정렬 아이콘(오름/내림차순 전환)을 셋팅해줌
         * displayObject는 final로 막았으며 대신 displayProduct를 사용
         */
        @Override
        public void onAfterInitialize(UsListAdapter adapter) {
            for (Map.Entry<AbstHeader, Properties> entry : adapter.getColumnHeaders().entrySet()) {
                // Only a CD_PROD header with no right-icon listener gets the sort icon, so a
                // listener the caller already set is kept.
                if (entry.getKey() == DefHeader.CD_PROD && entry.getValue().getRightHeaderIconClickListener() == null) {
                    entry.getValue().setRightHeaderIconClickListener(R.drawable.vector_sort, new Action.P2<Context, UsListView>() {
                        // order lives in this single listener instance, so each tap flips it: the
                        // first tap sorts DESC, the next ASC, and so on. reDraw then draws the
                        // rows again from the newly sorted collection.
                        Order order = Order.DESC;

                        @Override
                        public void apply(Context context, UsListView usListView) {
                            ((ProductList)collection).sort(order);

                            order = order == Order.DESC ? Order.ASC : Order.DESC;

                            usListView.reDraw();
                        }
                    });
                }
            }

            // super runs afterwards, so the collection class can add its left RFID icon to the
            // same CD_PROD header.
            super.onAfterInitialize(adapter);
        }

        @Override
        public final void displayObject(UsListAdapter adapter, Product<T> object) {
            displayProduct(adapter, object);
        }

        @Override
        public void onDrawEnd() {
            if (this.countView != null) {
                this.countView.setTotal(((ProductList) collection).sizeOfQty());
            }
        }

        /**
         * Product Type list를 UsList에 화면에 Display함
         * @param adapter
         * @param product
         */
        public abstract void displayProduct(UsListAdapter adapter, Product<T> product);
    }

    /**
     * Draws rows from a Collection. onReDrawAll calls displayObject for each element in iteration
     * order and then onDrawEnd; onNewDisplay does the same for one object. Subclasses supply
     * displayObject and getConvertUidList, and the other hooks do nothing by default.
     */
    public abstract static class OnCollectionAdapterInitialize<T> implements OnAdapterInitialize<T> {
        /**
         * Stays null when the constructor gets null, and onReDrawAll then throws when it tries to
         * iterate.
         */
        protected Collection<T> collection;
        /**
         * Response type for RFID conversion. The action accepts only "JArray" or "Sdcs"; any other
         * value, or a blank one, shows an error toast instead.
         */
        private String convRetType;

        public OnCollectionAdapterInitialize(Collection<T> collection) {
            if (collection != null) {
                this.collection = collection;
            }
            this.convRetType = "Sdcs";
        }

        public OnCollectionAdapterInitialize(Collection<T> collection, String convRetType) {
            if (collection != null) {
                this.collection = collection;
            }
            this.convRetType = convRetType;
        }

        @Override
        public void onReDrawAll(UsListAdapter adapter) {
            // Iterates the live collection, so sorting or editing it before reDraw changes what is
            // drawn.
            for(T object : collection) {
                displayObject(adapter, object);
            }

            onDrawEnd();
        }

        @Override
        public void onNewDisplay(UsListAdapter adapter, T object) {
            displayObject(adapter, object);

            onDrawEnd();
        }

        /**
         * CD_DEPART가 "V"인 경우 CD_PROD 헤더에 RFID 변환기능을 제공함
         * @param adapter
         */
        @Override
        public void onAfterInitialize(UsListAdapter adapter) {
            for (Map.Entry<AbstHeader, Properties> entry : adapter.getColumnHeaders().entrySet()) {
                // An existing left-icon listener is kept, so a caller's own action is not
                // overwritten.
                if (DefSetting.CD_DEPART.equals("V")
                        && entry.getKey() == DefHeader.CD_PROD
                        && entry.getValue().getLeftHeaderIconClickListener() == null) {
                    // RFID 코드 변환
                    entry.getValue().setLeftHeaderIconClickListener(R.drawable.vector_rt
                            , ((context, usListView) -> {
                                // The codes are read when the icon is tapped, not when the header
                                // is set up, so the list's current contents are converted.
                                UsList<String> codeList = getConvertUidList();
                                // Filled during doInBackground and read later in onPostExecute.
                                UsList<String> failedCodeList = new UsList<>();

                                // The checks run in this order: network, a non-empty code list,
                                // then a valid response type. The first one that fails shows a
                                // toast and stops.
                                if (!DefCommon.isNetworkConnected(context)) { //인터넷 연결 확인
                                    UsToast.show(context, "인터넷 연결 상태를 확인해주세요.");
                                } else if (codeList == null || codeList.size() == 0) {
                                    UsToast.show(context, "변환할 RFID코드가 없습니다.");
                                } else if (StringUtils.isBlank(convRetType) || !StringUtils.equalsAny(convRetType, "JArray", "Sdcs")) {
                                    UsToast.show(context, "응답타입이 올바르지 않습니다.");
                                } else {
                                    UsAsync.execute(context, new UsAsync.OnExecuteCallback<UsList<Sdcs<UsList<String>>>>() {
                                        @Override
                                        public UsList<Sdcs<UsList<String>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                            // A blocking Retrofit call; running inside
                                            // doInBackground keeps it off the calling thread.
                                            Response<Apply<UsList<Sdcs<UsList<String>>>>> response = Rest.USUNG_COMMON.convertRfidToProducts(convRetType, codeList).execute();

                                            if (response.isSuccessful()) {
                                                Apply<UsList<Sdcs<UsList<String>>>> body = response.body();

                                                // A false YN_APPLY shows DS_MSG but does not stop
                                                // processing; INFO is still scanned and returned.
                                                if (!body.YN_APPLY) {
                                                    UsToast.show(context, body.DS_MSG);

                                                }

                                                // 스타일/컬러/사이즈 중 하나라도 비어있으면 변환 실패로 봄
                                                for (Sdcs<UsList<String>> sdcs : body.INFO) {
                                                    // Each Sdcs groups the input codes that mapped to
                                                    // it. If its style, colour or size is blank, every
                                                    // code in its INFO is marked as failed. For example,
                                                    // an entry with a blank CD_SIZE and two codes adds
                                                    // both codes to failedCodeList.
                                                    for (String code : sdcs.INFO) {
                                                        if (StringUtils.isBlank(sdcs.CD_STYLE)
                                                                || StringUtils.isBlank(sdcs.CD_COLOR)
                                                                || StringUtils.isBlank(sdcs.CD_SIZE)) {
                                                            failedCodeList.add(code);
                                                        }
                                                    }
                                                }

                                                return body.INFO;
                                            } else {
                                                // An HTTP error shows the error body text and
                                                // returns null, so onPostExecute skips the success
                                                // path.
                                                UsToast.show(context, response.errorBody().string());
                                                return null;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(UsList<Sdcs<UsList<String>>> result) {
                                            // On success, the subclass callback applies the result
                                            // first, and only then is the table drawn again from
                                            // the collection.
                                            if (result != null) {
                                                onCallbackConvertAction(result);
                                                UsToast.show(context, "변환 됐습니다.");
                                                usListView.reDraw();
                                            }

                                            // The failure dialog appears in addition to the
                                            // success toast whenever any code failed.
                                            if (failedCodeList.size() > 0) {
                                                showFailedSdcsPopup(failedCodeList);
                                            }
                                        }

                                        /**
                                         * 변환 실패한 코드 목록을 Dialog로 표출함
                                         * @param failedCodeList
                                         */
                                        private void showFailedSdcsPopup(UsList<String> failedCodeList) {
                                            // Builds a two-column dialog list of RFID code and
                                            // remark, with one row per failed code, tagged with
                                            // that code and given the error background.
                                            UsDlgListView dlg = UsDlgListView.build(context, ((dialog, dlgListView) -> {
                                                dlgListView.setAdapter((adapter) -> {
                                                    adapter.addHeader(DefHeader.CD_PROD, Properties.build().setTitleRes(R.string.cmn_rfid_code))
                                                            .addHeader(DefHeader.DS_REMARK);
                                                });

                                                for (String code : failedCodeList) {
                                                    Row failedRow = dlgListView.newRow();
                                                    failedRow.cell(DefHeader.CD_PROD).setText(code);
                                                    failedRow.cell(DefHeader.DS_REMARK).setText(context.getString(R.string.msg_validate_failed_convert_duvedica));
                                                    failedRow.setTag(code);
                                                    failedRow.setErrorBackgroundColor();
                                                }

                                                dlgListView.notifyDataSetChanged();
                                            }));

                                            // The negative button is removed. A neutral button
                                            // appears only when onFailedCodeListExceptAction
                                            // returns an action, and it passes the failed codes to
                                            // that action.
                                            dlg.removeNegativeButton().setTitle("변환실패 리스트");

                                            Action.P1<UsList<String>> action = onFailedCodeListExceptAction();
                                            if (action != null) {
                                                dlg.setNeutralButtonListener(R.string.btn_except, (dialog, which) -> {
                                                    action.apply(failedCodeList);
                                                });
                                            }

                                            dlg.show();
                                        }
                                    });
                                }
                            }));
                }

            }
        }

        /**
         * Runs after each full redraw and each single display; override it to update summary
         * views.
         */
        public void onDrawEnd() {}
        public abstract void displayObject(UsListAdapter adapter, T object);
        /**
         * Codes sent for RFID conversion. Null or empty shows a toast instead of calling the
         * service.
         */
        public abstract UsList<String> getConvertUidList();
        /**
         * Receives the service result before the table is drawn again, so changes made to the
         * collection here appear in that redraw.
         */
        public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {}
        /**
         * The default null hides the exclude button in the failure dialog.
         */
        public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
            return null;
        }
    }

    /**
     * 선택된 row가 바뀌었을 때 호출됨 (이전 row, 새로 선택된 row)
     */
    public interface OnRowSelctedChangeListener {
        void onRowSelctedChange(Row before, Row current);
    }

    /**
     * 전처리 메소드가 동작하는 인터페이스
     * UsList를 화면에 표출할 때 선언부를 디자인해주기 위해 사용함
     */
    public interface OnAdapterInitialize<T> {
        /**
         * ListView의 Adapter 선언부
         * @param adapter
         */
        void onInitialize(UsListAdapter adapter);

        /**
         * UsListView.setAdapter()를 실행한뒤 인자값인 UsListAdapter를 초기화 한 후
         * 바로 실행되는 메소드
         * @param adapter
         */
        default void onAfterInitialize(UsListAdapter adapter) {}

        /**
         * 아답터 선언이 부착된 후 UsList 내부에서 리스트의 정보를 초기화 후에 실행되는 메소드
         * OnCollectionAdapterInitialize에서는 onReDrawAll / onNewDisplay 실행 시에 전처리를 위해 구현되어있음
         * @param adapter
         */
        default void onReDrawAll(UsListAdapter adapter) {}

        /**
         * OnCollectionAdapterInitialize에서 구현되어 있으며
         * displayObject(Object)를 실행되었을 때
         * onReDrawAll(Adapter)를 실행하지 않고 호출됨
         * @param adapter
         */
        default void onNewDisplay(UsListAdapter adapter, T object) {}

        /**
         * changeAdapter로 아답터가 ListView에 부착된 직후 실행되는 콜백메소드
         * @param usListView
         */
        default void onAdapterChanged(UsListView usListView) {}
    }
}
