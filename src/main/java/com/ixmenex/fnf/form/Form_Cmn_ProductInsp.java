/*
 * A product inspection screen that fills the base form's view pager with a multi-item page, the
 * factory variant when DefSetting.TP_CUSTOMER is "3" and the common one otherwise, followed by a
 * single-item page.
 */
package com.ixmenex.fnf.form;

import com.google.android.material.tabs.TabLayout;
import com.ixmenex.common.form.Form_Def_Cmn_ProductInsp;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.views.UsViewPager;

import org.apache.commons.lang3.StringUtils;

public class Form_Cmn_ProductInsp extends Form_Def_Cmn_ProductInsp {
    @Override
    protected void settingPages(TabLayout tabLayout, UsViewPager viewPager) {
        viewPager.add(StringUtils.equalsAny(DefSetting.TP_CUSTOMER, "3") ? new Form_Fact_ProductInsp_ByMulti().setRootFrag(this) : new Form_Cmn_ProductInsp_ByMulti().setRootFrag(this));
        viewPager.add(new Form_Cmn_ProductInsp_BySingle().setRootFrag(this));
    }
}
