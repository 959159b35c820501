/*
 * Fills a list dialog used to pick one or more PO numbers with checkboxes. A search field with a
 * side button runs PoInfoCallback to fill the list. Confirming sends the checked rows to
 * PoDetailsCallback, which uses form and firstPopupPoNum once the details arrive.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;

import static com.ixmenex.common.form.DefHeader.CD_PROD;
import static com.ixmenex.common.form.DefHeader.Check;
import static com.ixmenex.common.views.listview.Properties.build;

class PoDetailDialogListener implements UsDlgListView.OnLayoutInflateListener {
    
    final Form_Fact_Finished_Product_Inspection form;
    final UsEditText firstPopupPoNum;
    /**
     * Set in onLayoutInflated; PoInfoCallback reads its text, so inflation must happen before any
     * search.
     */
    UsEditText etPoNum;
    
    PoDetailDialogListener(Form_Fact_Finished_Product_Inspection form, UsEditText firstPopupPoNum) {
        this.form = form; this.firstPopupPoNum = firstPopupPoNum;
    }
    
    @Override public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        listView.setAdapter( (adapter) -> adapter
            .addHeader(Check)
            .addHeader(CD_PROD, build().setTitleRes(R.string.common_po_num).setGravity(Gravity.CENTER))
        );
        
        etPoNum = dialog.addView(UsEditText.class); etPoNum.useSideButton(true);
        etPoNum.setTitle(R.string.common_po_num);
    
        // Pressing Enter runs the same search as the side button.
        etPoNum.setOnKeyEnterDownListener( (title) -> etPoNum.performButtonClick() );
        etPoNum.setAllCaps(true);
        etPoNum.setOnButtonClickListener( (v) -> {
            // Nothing is requested while offline; the user only sees a toast.
            if (!DefCommon.isNetworkConnected(form.root))
                UsToast.show(form.root, R.string.msg_network_isnt_connected);
            else
                UsAsync.execute(form.root, new PoInfoCallback(this, listView));
        });
    }
    
    @Override public void onPositiveBtnClick(UsListView listView) {
        RowList list = listView.getCheckedRow();
        // With no checked rows, a toast is shown and no request is made.
        if (list.size() == 0) { UsToast.show(form.root, R.string.msg_no_selected); return; }
        
        UsAsync.execute(form.root, new PoDetailsCallback(this, list));
    }
}
