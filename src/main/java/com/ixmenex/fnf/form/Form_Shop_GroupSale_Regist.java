/*
 * Group-sale version of the sale registration screen: onGroupSale reports true, the small-group
 * checkbox is hidden, and the return type option is disabled after setup and again after each
 * customer or department change.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.ixmenex.R;

public class Form_Shop_GroupSale_Regist extends Form_Shop_Sale_Regist {

    @Override
    public boolean onGroupSale() {
        return true;
    }

    @Override
    protected void onAfterViews(View contentView) {
        super.onAfterViews(contentView);
        mChkSmallGroup.setVisibility(View.GONE); // 소분 체크박스 숨김
        mRgType.setEnabled(false, R.id.rb_type_return); // 반품 선택 비활성화
    }

    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
        mRgType.setEnabled(false, R.id.rb_type_return); // 반품 선택 비활성화
    }
}
