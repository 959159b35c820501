/*
 * Fills the search dialog for past inspection bills. A date-range view's side button runs
 * SearchCallback to list matching bills in a single-select list with a footer. Confirming loads
 * the selected bill through form.loadWorkBill. If the form's product list already has entries, a
 * confirmation dialog comes first.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

import static com.ixmenex.common.form.DefHeader.CD_BILL;
import static com.ixmenex.common.form.DefHeader.CD_TARGET;
import static com.ixmenex.common.form.DefHeader.DS_TARGET;
import static com.ixmenex.common.form.DefHeader.DT_BILL;
import static com.ixmenex.common.form.DefHeader.QTY;
import static com.ixmenex.common.form.DefHeader.TP_WORK;
import static com.ixmenex.common.views.listview.Properties.build;

class SearchDialogListener implements UsDlgListView.OnLayoutInflateListener {
    
    final Form_Fact_Finished_Product_Inspection form;
    /**
     * Set in onLayoutInflated; SearchCallback reads its from and to dates.
     */
    UsDateView dv;
    
    SearchDialogListener(Form_Fact_Finished_Product_Inspection form) {
        this.form = form;
    }
    
    @Override public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // CD_BILL is hidden but still filled by SearchCallback, so the bill code stays on each row
        // without taking screen space.
        listView.setAdapter( (adapter) -> adapter
            .addHeader(DT_BILL, build().setTitleRes(R.string.common_dt_qc))
            .addHeader(CD_BILL, build().setVisible(false))
            .addHeader(CD_TARGET, build().setTitleRes(R.string.common_po_num).setWidth(160))
            .addHeader(DS_TARGET, build().setTitleRes(R.string.text_work_order)
                .setWidth(80).setGravity(Gravity.CENTER))
            .addHeader(TP_WORK, build().setTitleRes(R.string.common_tp_work)
                .setWidth(65).setGravity(Gravity.CENTER))
            .addHeader(QTY, build().setTitleRes(R.string.common_qt_inspect))
            
            .isHaveFooter(true)
            .isSelectRow(true)
        );
        
        dv = dialog.addView(UsDateView.class);
        // Range mode is what makes getFromDateText and getToDateText meaningful for
        // SearchCallback.
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE); dv.useSideButton(true);
        
        dv.setOnButtonClickListener( (v) -> UsAsync.execute(form.root, new SearchCallback(this, listView)) );
    }
    
    @Override public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        // Without a selected row, only a toast is shown.
        if (row == null) { UsToast.show(form.root, R.string.msg_no_selected); return; }
        
        // A non-empty product list triggers a confirmation dialog with a cancel button, and
        // loadWorkBill runs only on confirm. For example, 3 scanned products lead to the prompt,
        // while 0 loads the bill at once.
        if (form.mProductList.size() != 0)
            UsDlgSimple.build(form.root, () -> form.loadWorkBill(row))
                .setTitle(R.string.text_notice)
                .setNegativeButton().setMsg(R.string.msg_clear_data_search).show();
        else
            form.loadWorkBill(row);
    }
}
