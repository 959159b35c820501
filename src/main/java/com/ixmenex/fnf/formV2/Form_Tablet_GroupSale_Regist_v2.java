/*
 * Adapts the tablet sale registration form for group sales. After the parent sets up its views, it
 * clears the online-sale checkbox's end margin, hides the ship and small-group checkboxes,
 * disables the sale-return option and always reports itself as a group sale.
 */
package com.ixmenex.fnf.formV2;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixmenex.R;

public class Form_Tablet_GroupSale_Regist_v2 extends Form_Tablet_Sale_Regist_v2 {

    @Override
    protected void onAfterViews(View v) {
        super.onAfterViews(v);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)mChkOnlineSale.getLayoutParams();
        layoutParams.setMarginEnd(0);
        mChkOnlineSale.setLayoutParams(layoutParams);
        mChkShip.setVisibility(View.GONE);
        mChkSmallGroup.setVisibility(View.GONE);
        mRgSaleReturn.setEnabled(false, R.id.rb_type_sale_return);
    }

    @Override
    public boolean onGroupSale() {
        return true;
    }


}
