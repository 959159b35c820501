/*
 * Turns the tablet sale screen into a group-sale screen: after the parent builds its views it
 * trims the layout, and it reports itself as a group sale.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixmenex.R;

/**
 * 태블릿 > 일괄 판매 화면
 */
public class Form_Tablet_GroupSale_Regist extends Form_Tablet_Sale_Regist {

    @Override
    protected void onAfterViews(View sender) {
        super.onAfterViews(sender);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mChkOnlineSale.getLayoutParams();
        params.setMarginEnd(0);
        mChkOnlineSale.setLayoutParams(params);

        mChkShip.setVisibility(View.GONE);
        mChkSmallGroup.setVisibility(View.GONE);
        mRgSaleReturn.setEnabled(false, R.id.rb_type_sale_return);
    }

    /**
     * Returning true makes the send callback set TEMP2 to Y, and DS_TARGET to Y on POS sends.
     */
    @Override
    public boolean onGroupSale() {
        return true;
    }
}
