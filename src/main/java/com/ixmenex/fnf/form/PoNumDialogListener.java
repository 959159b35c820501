/*
 * Fills the single-select dialog for choosing one PO number. It registers the dialog on the form
 * as mDlgListView and defines one visible PO column plus hidden supplier columns. It also adds a
 * search field that runs PoNumCallback, and starts that search as soon as the dialog is shown.
 * Confirming passes the selected row's PO number, supplier code and supplier description to
 * form.applyPoInformationTargets.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

import static com.ixmenex.common.form.DefHeader.CD_PROD;
import static com.ixmenex.common.form.DefHeader.CD_SUPPLIER;
import static com.ixmenex.common.form.DefHeader.DS_SUPPLIER;
import static com.ixmenex.common.form.DefHeader.YN_CONFIRM;
import static com.ixmenex.common.views.listview.Properties.build;

class PoNumDialogListener implements UsDlgListView.OnLayoutInflateListener {
    
    final Form_Fact_Finished_Product_Inspection form;
    /**
     * Slot 0 receives the search field during inflation, so the array must have at least one
     * element.
     */
    final UsEditText[] texts;
    UsEditText etPoNum;
    
    PoNumDialogListener(Form_Fact_Finished_Product_Inspection form, UsEditText[] aEditTexts) {
        this.form = form; this.texts = aEditTexts;
    }
    
    @Override public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // The form gets the dialog reference before the list and search field are set up.
        form.mDlgListView = dialog;
        
        // The hidden columns exist only to carry values: PoNumCallback writes YN_CONFIRM,
        // CD_SUPPLIER and DS_SUPPLIER, and onPositiveBtnClick reads the two supplier columns.
        // YN_CONFIRM is filled but not read in this listener.
        listView.setAdapter( (adapter) -> adapter
            .addHeader(CD_PROD, build().setTitleRes(R.string.common_po_num).setGravity(Gravity.CENTER))
            .addHeader(YN_CONFIRM, build().setVisible(false))
            .addHeader(CD_SUPPLIER, build().setVisible(false)) // 业务伙伴代码
            .addHeader(DS_SUPPLIER, build().setVisible(false)) // 业务伙伴描述

            .isSelectRow(true)
        );
        
        etPoNum = dialog.addView(UsEditText.class); etPoNum.useSideButton(true);
        etPoNum.setTitle(R.string.common_po_num);
    
        etPoNum.setOnKeyEnterDownListener( (title) -> etPoNum.performButtonClick() );
        etPoNum.setAllCaps(true);
        etPoNum.setOnButtonClickListener( (v) -> {
            // No network check is made here, unlike PoDetailDialogListener; a fresh callback is
            // created for each search.
            UsAsync.execute(form.root, new PoNumCallback(this, listView));
        });
    
        // Gives the caller access to the created field through the array it passed in.
        texts[0] = etPoNum;
    }
    
    @Override public void onShowingDailog(AlertDialog alertDialog, Button positiveBtn, Button negativeBtn) {
        // This depends on etPoNum having been set in onLayoutInflated; clicking the button runs
        // the same listener as a user tap.
        etPoNum.performButtonClick(); /* 打开时从网络下载 po number */
    }
    
    @Override public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        // Without a selected row, only a toast is shown and the form is left unchanged.
        if (row == null) { UsToast.show(form.root, R.string.msg_no_selected); return; }
        
        form.applyPoInformationTargets( row.cell(CD_PROD).getText(), row.cell(CD_SUPPLIER).getText(),
            row.cell(DS_SUPPLIER).getText());
    }
}
