package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.views.listview.UsListView;

/**
 * Answers the prompt shown before switching the order type.
 */
class OtherDeliInspTypeChangeListener implements AbstDialog.OnDialogListener {
    final /* synthetic */ OtherDeliInspOrderLayoutListener this$1;
    final /* synthetic */ UsListView val$listView;
    final /* synthetic */ int val$checkedId;
    final /* synthetic */ int val$currentId;

    OtherDeliInspTypeChangeListener(OtherDeliInspOrderLayoutListener form_Wms_OtherDeliInsp$6, UsListView usListView, int i, int i2) {
        this.this$1 = form_Wms_OtherDeliInsp$6;
        this.val$listView = usListView;
        this.val$checkedId = i;
        this.val$currentId = i2;
    }

    /**
     * Confirming discards the bills gathered so far before applying the newly checked type.
     */
    public void onPositiveBtnClick() {
        this.this$1.form.mBillList.clear();
        this.this$1.otherTypeChange(this.val$listView, this.val$checkedId);
    }

    public void onNegativeBtnClick() {
        // changing is raised only around this check, so anything reading it sees the revert to
        // currentId as a programmatic restore.
        this.this$1.changing = true;
        this.this$1.rgOrderType.check(this.val$currentId);
        this.this$1.changing = false;
    }
}
