/*
 * Handles the answer to a form-type-change confirmation. Confirming clears the bill list and calls
 * otherTypeChange with the newly checked radio id. Declining re-checks the previous id in
 * rgOrderType while the layout's changing flag is raised.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.views.listview.UsListView;

class OtherDeliInspTypeChangeListener implements AbstDialog.OnDialogListener {
    final OtherDeliInspOrderLayoutListener orderLayout;
    final UsListView listView;
    /**
     * Radio id the user just selected; passed to otherTypeChange on confirm.
     */
    final int checkedId;
    /**
     * Radio id that was selected before the change; restored on decline.
     */
    final int currentId;

    OtherDeliInspTypeChangeListener(OtherDeliInspOrderLayoutListener orderLayout, UsListView usListView, int checkedId, int currentId) {
        this.orderLayout = orderLayout;
        this.listView = usListView;
        this.checkedId = checkedId;
        this.currentId = currentId;
    }

    public void onPositiveBtnClick() {
        this.orderLayout.form.mBillList.clear();
        this.orderLayout.otherTypeChange(this.listView, this.checkedId);
    }

    public void onNegativeBtnClick() {
        // changing is true only for the duration of the check call and is reset right after it, so
        // code reading the flag during that call can tell the revert from a user selection.
        this.orderLayout.changing = true;
        this.orderLayout.rgOrderType.check(this.currentId);
        this.orderLayout.changing = false;
    }
}
