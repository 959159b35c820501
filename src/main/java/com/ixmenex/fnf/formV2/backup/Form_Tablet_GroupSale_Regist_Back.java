/*
 * Tablet group-sale form that reuses the parent sale form but, once the parent has built its
 * views, drops the online-sale checkbox's end margin, hides the ship and small-group checkboxes
 * and disables the sale-return option; onGroupSale always returns true.
 */
package com.ixmenex.fnf.formV2.backup;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixmenex.R;

public class Form_Tablet_GroupSale_Regist_Back extends Form_Tablet_Sale_Regist_Back {
    @Override
    protected void onAfterViews(View wrapView) {
        super.onAfterViews(wrapView);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mChkOnlineSale.getLayoutParams();
        lp.setMarginEnd(0);
        mChkOnlineSale.setLayoutParams(lp);
        mChkShip.setVisibility(View.GONE);
        mChkSmallGroup.setVisibility(View.GONE);
        mRgSaleReturn.setEnabled(false, R.id.rb_type_sale_return);
    }

    @Override
    public boolean onGroupSale() {
        return true;
    }
}
