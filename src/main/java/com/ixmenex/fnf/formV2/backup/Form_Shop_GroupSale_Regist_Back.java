/*
 * Group-sale variant of sale registration: it hides the small-group checkbox and disables the
 * return option after the base setup, reapplies that after each base customer or department reset,
 * and reports itself as a group sale.
 */
package com.ixmenex.fnf.formV2.backup;

import android.view.View;

import com.ixmenex.R;

/**
 * 단체판매 등록
 */

public class Form_Shop_GroupSale_Regist_Back extends Form_Shop_Sale_Regist_Back {

    @Override
    protected void onAfterViews(View p_view) {
        super.onAfterViews(p_view);
        mChkSmallGroup.setVisibility(View.GONE);
        mRgType.setEnabled(false, R.id.rb_type_return);
    }

    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
        mRgType.setEnabled(false, R.id.rb_type_return);
    }

    @Override
    public boolean onGroupSale() { return true; }
}
