/*
 * Runs the shop sale registration form in group-sale mode. onGroupSale reports true, the
 * small-group checkbox is hidden, and the return type option is disabled after setup and again
 * after every customer or department change.
 */
package com.ixmenex.fnf.formV2;

import android.view.View;

import com.ixmenex.R;

public class Form_Shop_GroupSale_Regist_v2 extends Form_Shop_Sale_Regist_v2 {

    @Override
    public boolean onGroupSale() {
        return true;
    }

    @Override
    protected void onAfterViews(final View view) {
        super.onAfterViews(view);
        mChkSmallGroup.setVisibility(View.GONE);
        mRgType.setEnabled(false, R.id.rb_type_return);
    }

    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
        mRgType.setEnabled(false, R.id.rb_type_return);
    }
}
