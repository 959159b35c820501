package com.ixmenex.common.form;

import com.google.android.material.tabs.TabLayout;
import com.ixmenex.common.app.AbstPagingableSubMenuFragment;
import com.ixmenex.common.views.UsViewPager;

/**
 * 상품검수: 다중(리딩 목록) / 단일(이력 조회) 페이지. 프로젝트는 settingPages 로 자기 페이지를 넣는다.
 */
public class Form_Def_Cmn_ProductInsp extends AbstPagingableSubMenuFragment {

    @Override
    protected void settingPages(TabLayout tabLayout, UsViewPager viewPager) {
        viewPager.add(new Form_Def_Cmn_ProductInsp_ByMulti().setRootFrag(this));
        viewPager.add(new Form_Def_Cmn_ProductInsp_BySingle().setRootFrag(this));
    }
}
