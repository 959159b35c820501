/*
 * Handles the answer to a customer-change confirmation. Confirming clears the bill list and both
 * list views, then stores the chosen CDS as CURRENT_CD_CUSTOMER. Declining sets the customer
 * spinner back to the code of the customer that is still current.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.views.listview.UsListView;

class OtherDeliInspCustomerChangeListener implements AbstDialog.OnDialogListener {
    final OtherDeliInspOrderLayoutListener orderLayout;
    final CDS cds;
    final UsListView listView;

    OtherDeliInspCustomerChangeListener(OtherDeliInspOrderLayoutListener orderLayout, UsListView usListView, CDS cds) {
        this.orderLayout = orderLayout;
        this.listView = usListView;
        this.cds = cds;
    }

    public void onPositiveBtnClick() {
        this.orderLayout.form.mBillList.clear();
        this.orderLayout.searchListView.clear();
        this.listView.clear();
        this.orderLayout.CURRENT_CD_CUSTOMER = this.cds;
    }

    public void onNegativeBtnClick() {
        this.orderLayout.spnCustomer.setByCode(this.orderLayout.CURRENT_CD_CUSTOMER.getCode());
    }
}
