/*
 * Handles the answer to an order-type-change confirmation. Confirming clears the bill list and
 * both list views, then stores the chosen CDS as CURRENT_CD_INOUTB. Declining sets the order-type
 * spinner back to the code of the type that is still current.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.views.listview.UsListView;

class OtherDeliInspOrderTypeChangeListener implements AbstDialog.OnDialogListener {
    final OtherDeliInspOrderLayoutListener orderLayout;
    final CDS cds;
    final UsListView listView;

    OtherDeliInspOrderTypeChangeListener(OtherDeliInspOrderLayoutListener orderLayout, UsListView usListView, CDS cds) {
        this.orderLayout = orderLayout;
        this.listView = usListView;
        this.cds = cds;
    }

    public void onPositiveBtnClick() {
        this.orderLayout.form.mBillList.clear();
        this.orderLayout.searchListView.clear();
        this.listView.clear();
        this.orderLayout.CURRENT_CD_INOUTB = this.cds;
    }

    public void onNegativeBtnClick() {
        this.orderLayout.spnOrderType.setByCode(this.orderLayout.CURRENT_CD_INOUTB.getCode());
    }
}
