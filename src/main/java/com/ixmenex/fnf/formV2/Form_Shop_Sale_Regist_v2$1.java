/*
 * Answers a two-button dialog: positive runs the form's onCustomerDepartChanged, and negative
 * writes the date string captured at construction back into mDvBill.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.common.dialog.AbstDialog;

class Form_Shop_Sale_Regist_v2$1 implements AbstDialog.OnDialogListener {
    final Form_Shop_Sale_Regist_v2 form;
    final String exDate;

    Form_Shop_Sale_Regist_v2$1(Form_Shop_Sale_Regist_v2 form, String str) {
        this.form = form;
        this.exDate = str;
    }

    @Override
    public void onPositiveBtnClick() {
        form.onCustomerDepartChanged();
    }

    @Override
    public void onNegativeBtnClick() {
        form.mDvBill.setDate(exDate);
    }
};
