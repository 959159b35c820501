/*
 * Enumerates shared sub-menus, each bound to a form fragment class, a title and an icon. Each
 * constant also acts as its own drawer group. getSubs returns a new list holding only the constant
 * itself, which the drawer treats as a directly selectable group with no children. Constants that
 * share a title and icon differ only in the form class they open.
 */
package com.ixmenex.common.app.menu;

import com.ixmenex.R;
import com.ixmenex.common.form.Form_Def_Cmn_Download;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.Form_Def_Cmn_WorkCheck;
import com.ixmenex.common.formV2.Form_Def_Cmn_Download_v2;
import com.ixmenex.common.formV2.Form_Def_Cmn_Trans_v2;
import com.ixmenex.common.formV2.backup.Form_Def_Cmn_Download_Back;
import com.ixmenex.common.formV2.backup.Form_Def_Cmn_Trans_Back;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 프로젝트 공통 서브메뉴 (다운로드, 데이터 전송, 업무전송체크). 메인메뉴의 그룹과 퀵메뉴에 함께 쓰인다.
 */
public enum DefSub implements FormSub, AbstSubGroup {
    CMN_DOWNLOAD(Form_Def_Cmn_Download.class, R.string.submenu_title_download, R.drawable.sel_menu_down),
    CMN_DOWNLOAD_V2(Form_Def_Cmn_Download_v2.class, R.string.submenu_title_download, R.drawable.sel_menu_down),
    CMN_DOWNLOAD_BACK(Form_Def_Cmn_Download_Back.class, R.string.submenu_title_download, R.drawable.sel_menu_down),
    CMN_DATA_TRANS(Form_Def_Cmn_Trans.class, R.string.shell_submenu_title_data_trans, R.drawable.vector_upload),
    CMN_DATA_TRANS_V2(Form_Def_Cmn_Trans_v2.class, R.string.shell_submenu_title_data_trans, R.drawable.vector_upload),
    CMN_DATA_TRANS_BACK(Form_Def_Cmn_Trans_Back.class, R.string.shell_submenu_title_data_trans, R.drawable.vector_upload),
    CMN_WORK_CHECK(Form_Def_Cmn_WorkCheck.class, R.string.shell_submenu_title_work_check, R.drawable.sel_menu_stock);

    /**
     * Fixed per constant by the constructor and returned unchanged by the getters.
     */
    Class mFormCls;
    int mTitleRes, mIconRes;

    DefSub(Class formCls, int titleRes, int iconRes) {
        mFormCls = formCls;
        mTitleRes = titleRes;
        mIconRes = iconRes;
    }

    @Override
    public Class getFragmentClass() {
        return mFormCls;
    }

    @Override
    public List<BaseSub> getSubs() {
        List<BaseSub> subs = new ArrayList<>();
        // A fresh single-entry list per call; the drawer compares this entry to the group by
        // identity.
        subs.add(this);
        return subs;
    }

    @Override
    public int getTitleRes() {
        return mTitleRes;
    }

    @Override
    public int getIconRes() {
        return mIconRes;
    }

    @Override
    public AbstFormScannerOption getOption() {
        // None of these menus has a scanner option.
        return null;
    }

    @Override
    public String getSubmenu() {
        // The sub-menu key is the constant name, e.g. "CMN_DOWNLOAD_V2".
        return name();
    }

    @Override
    public MenuState state() {
        // Every constant is RELEASE, so none shows the not-deployed notice.
        return MenuState.RELEASE;
    }
}
