/*
 * Handles the answer to a dialog about a changed bill date. Confirming runs the form's
 * customer-department change handling; declining puts the earlier date exDate back into mDvBill.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.AbstDialog;

class Form_Shop_Sale_Regist$1 implements AbstDialog.OnDialogListener {
    
    final Form_Shop_Sale_Regist form;
    
    final String exDate;
    
    Form_Shop_Sale_Regist$1(Form_Shop_Sale_Regist outer, String exDate) {
        super();
        this.form = outer;
        this.exDate = exDate;
    }

    @Override
    public void onPositiveBtnClick() {
        form.onCustomerDepartChanged();
    }

    @Override
    public void onNegativeBtnClick() {
        form.mDvBill.setDate(exDate);
    }
}
