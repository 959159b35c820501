package com.ixmenex.common.app.menu;

import java.util.List;

/**
 * 메인메뉴: 드로어의 그룹 목록과 메인화면 퀵메뉴 목록
 */
public interface AbstMain extends MenuType {

    List<AbstSubGroup> getGroups();

    List<BaseSub> getQuickMenus();

    /** 메인화면에 표시되는 메뉴명 (DefSetting.DS_MAINMENU) */
    default String getMenuType() {
        return name();
    }
}
