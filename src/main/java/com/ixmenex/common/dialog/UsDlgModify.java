/*
 * Builds a dialog of stacked fields for one list row, each titled from the row's column settings
 * or from the column itself. build runs the listener's onInitializeModifyViews before returning,
 * so the fields exist before the dialog is shown; the listener keeps the fields it needs and reads
 * them in onOkButtonClick. The positive and neutral buttons go straight to the listener, which is
 * always an OnModifyListener because that is the only type the constructor accepts.
 */
package com.ixmenex.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmenex.common.views.AbstView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;

import java.util.Map;

/**
 * A dialog to change a list row: fields showing cells of the row (newDisplayView) and fields to
 * edit them (addModifyView), titled by their column. OK calls onOkButtonClick, the neutral button
 * onNeutralButtonClick; the listener writes the values back.
 */
public class UsDlgModify extends AbstListenDialog<UsDlgModify> {

    public interface OnModifyListener extends OnListenDialogListener {
        void onInitializeModifyViews(UsDlgModify dlg, Context context);

        void onOkButtonClick(UsDlgModify dlg);

        default void onNeutralButtonClick(UsDlgModify dlg) {}

        @Override
        default void onPositiveBtnClick() {}
    }

    private final LinearLayout mLayout;

    private UsDlgModify(Context context, OnModifyListener listener) {
        super(context, listener);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // 12 dp in pixels, truncated: 24 at density 2.0 and 18 at 1.5; the bottom edge gets no
        // padding.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        mLayout.setPadding(padding, padding, padding, 0);
    }

    public static UsDlgModify build(Context context, OnModifyListener listener) {
        UsDlgModify dlg = new UsDlgModify(context, listener);
        listener.onInitializeModifyViews(dlg, context);
        return dlg;
    }

    /**
     * Looks up the header by identity over the row's headers; if it occurs twice, the last entry
     * wins. The title comes from the entry's title text, then its title resource, then the
     * header's own resource; -1 means unset, and with none of these the title is empty.
     */
    private String titleOf(Row row, AbstHeader header) {
        Properties properties = null;
        for (Map.Entry<AbstHeader, Properties> entry : row.getHeaders()) {
            if (entry.getKey() == header) properties = entry.getValue();
        }
        if (properties != null && properties.getTitle() != null) return properties.getTitle();
        int titleRes = properties != null && properties.getTitleRes() != -1 ? properties.getTitleRes() : header.getTitleRes();
        return titleRes != -1 ? mContext.getString(titleRes) : "";
    }

    /** a read-only field with the row's cell of the column */
    public UsEditText newDisplayView(Row row, AbstHeader header) {
        UsEditText et = new UsEditText(mContext);
        et.setTitle(titleOf(row, header));
        et.setText(row.cell(header).getText());
        // A display field is titled and filled like an edit field but cannot be edited, so the
        // user sees the row's value next to the ones being changed.
        et.setEditEnable(false);
        et.setStyle(0);
        addView(et);
        return et;
    }

    /**
     * A field of the class, titled by the column and, for a text field, holding the cell's text.
     */
    public <T extends View> T addModifyView(Class<T> viewClass, Row row, AbstHeader header) {
        T view;
        try {
            view = viewClass.getConstructor(Context.class).newInstance(mContext);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(viewClass.getName(), e);
        }
        // Only an AbstView gets a title and only a UsEditText gets the cell text; any other view
        // is added as constructed.
        if (view instanceof AbstView) ((AbstView) view).setTitle(titleOf(row, header));
        if (view instanceof UsEditText) ((UsEditText) view).setText(row.cell(header).getText());
        addView(view);
        return view;
    }

    public <T extends View> T addView(T view) {
        // Fields stack in the order they are added, each full width.
        mLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public UsDlgModify setPositiveButtonTitle(int titleRes) {
        return setPositiveButtonListener(titleRes);
    }

    @Override
    protected View onCreateContentView() {
        return mLayout;
    }

    /**
     * OK goes to the listener alone; whatever happens after it, including writing values back, is
     * up to onOkButtonClick.
     */
    @Override
    protected void onPositiveClick() {
        ((OnModifyListener) mListener).onOkButtonClick(this);
    }

    @Override
    protected void onNeutralClick() {
        ((OnModifyListener) mListener).onNeutralButtonClick(this);
    }
}
