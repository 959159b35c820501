/*
 * Answers a date-change dialog: the positive button calls the form's onCustomerDepartChanged,
 * while the negative button puts the bill date view back to exDate, the date captured before the
 * change.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.common.dialog.AbstDialog;

class Form_Shop_Sale_Regist_Back_DateDialogListener implements AbstDialog.OnDialogListener {
    final Form_Shop_Sale_Regist_Back back;
    final String exDate;

    Form_Shop_Sale_Regist_Back_DateDialogListener(Form_Shop_Sale_Regist_Back back, String exDate) {
        this.back = back;
        this.exDate = exDate;
    }

    @Override
    public void onPositiveBtnClick() {
        back.onCustomerDepartChanged();
    }

    @Override
    public void onNegativeBtnClick() {
        back.mDvBill.setDate(exDate);
    }
}
