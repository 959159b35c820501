package com.ixmenex.common.app.menu;

/**
 * 퀵메뉴/드로어에 표시되는 하나의 메뉴 항목 (타이틀, 아이콘)
 */
public interface BaseSub extends MenuType {

    int getIconRes();
}
