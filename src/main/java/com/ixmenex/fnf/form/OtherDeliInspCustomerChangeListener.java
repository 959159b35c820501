package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.views.listview.UsListView;

class OtherDeliInspCustomerChangeListener implements AbstDialog.OnDialogListener {
    final /* synthetic */ OtherDeliInspOrderLayoutListener this$1;
    final /* synthetic */ CDS val$cds;
    final /* synthetic */ UsListView val$listView;

    OtherDeliInspCustomerChangeListener(OtherDeliInspOrderLayoutListener form_Wms_OtherDeliInsp$6, UsListView usListView, CDS cds) {
        this.this$1 = form_Wms_OtherDeliInsp$6;
        this.val$listView = usListView;
        this.val$cds = cds;
    }

    /**
     * Accepting discards the collected bills and both lists before the new customer becomes
     * current.
     */
    public void onPositiveBtnClick() {
        this.this$1.form.mBillList.clear();
        this.this$1.searchListView.clear();
        this.val$listView.clear();
        this.this$1.CURRENT_CD_CUSTOMER = this.val$cds;
    }

    public void onNegativeBtnClick() {
        // Declining puts the spinner back on the code still held in CURRENT_CD_CUSTOMER.
        this.this$1.spnCustomer.setByCode(this.this$1.CURRENT_CD_CUSTOMER.getCode());
    }
}
