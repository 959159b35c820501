package com.ixmenex.common.app.menu;

import android.content.Context;

import com.ixmenex.common.app.MenuActivity;

/**
 * 화면 전환 없이 지정된 동작을 실행하는 메뉴 항목
 */
public interface ActionableSub extends BaseSub {

    interface Action {
        /**
         * @param caller_method 메뉴를 연 초기 메뉴
         * @param actvityHash   현재 메뉴 (스캐너 옵션에 전달)
         */
        void onAction(Context context, MenuActivity menuActivity, MenuType caller_method, MenuType actvityHash);
    }

    Action getAction();
}
