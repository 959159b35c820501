package com.ixmenex.common.project.listener;

/**
 * 화면 잠금 해제 후 스캐너가 다시 연결되면 열린 폼에 알린다.
 */
public interface ScreenLockListener {

    /** @param today 잠금 해제 시점의 날짜(yyyyMMdd) */
    void onUnLockScreenEvent(String today);
}
