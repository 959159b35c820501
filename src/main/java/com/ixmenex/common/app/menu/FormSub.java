/*
 * Menu item that opens a form fragment, giving its class, scanner option, sub-menu key and state.
 */
package com.ixmenex.common.app.menu;

import com.ixmenex.common.scanner.option.AbstFormScannerOption;

/**
 * 화면(폼 Fragment)을 여는 메뉴 항목
 */
public interface FormSub extends BaseSub {

    Class getFragmentClass();

    AbstFormScannerOption getOption();

    String getSubmenu();

    MenuState state();
}
