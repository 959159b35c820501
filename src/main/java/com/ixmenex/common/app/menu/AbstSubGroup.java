package com.ixmenex.common.app.menu;

import java.util.List;

/**
 * 드로어의 메뉴 그룹 (타이틀, 아이콘, 서브메뉴 목록)
 */
public interface AbstSubGroup extends MenuType {

    List<BaseSub> getSubs();

    int getIconRes();
}
