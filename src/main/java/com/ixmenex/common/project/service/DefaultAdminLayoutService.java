package com.ixmenex.common.project.service;

import com.ixmenex.common.app.menu.AbstMain;

import java.util.ArrayList;
import java.util.List;

/**
 * 관리자 메뉴 화면 서비스. setMainMenu 가 관리자 메뉴 목록(메인메뉴, 버튼 타이틀, 고객사 구분)을 채운다.
 */
public abstract class DefaultAdminLayoutService {

    /** 관리자 메뉴 목록의 한 항목 */
    public static class MenuItem {
        public final AbstMain main;
        public final int titleRes;
        /** 선택 시 적용되는 고객사 구분 (DefSetting.TP_CUSTOMER) */
        public final String tpCustomer;
        public final String cdMenu;

        MenuItem(AbstMain main, int titleRes, String tpCustomer, String cdMenu) {
            this.main = main;
            this.titleRes = titleRes;
            this.tpCustomer = tpCustomer;
            this.cdMenu = cdMenu;
        }
    }

    public static class MenuInitializer {
        final List<MenuItem> items = new ArrayList<>();

        public MenuInitializer add(AbstMain main, int titleRes, String tpCustomer, String cdMenu) {
            items.add(new MenuItem(main, titleRes, tpCustomer, cdMenu));
            return this;
        }
    }

    /** 메인메뉴 설정 (메뉴 전체리스트) */
    protected abstract void setMainMenu(MenuInitializer initializer);

    /** 관리자 메뉴 목록을 새로 구성한다. */
    public List<MenuItem> getMenuItems() {
        MenuInitializer initializer = new MenuInitializer();
        setMainMenu(initializer);
        return initializer.items;
    }
}
