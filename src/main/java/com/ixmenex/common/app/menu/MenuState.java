package com.ixmenex.common.app.menu;

/**
 * 서브메뉴 배포 상태. DEBUG 는 화면 대신 미배포 안내를 보인다.
 */
public enum MenuState {
    RELEASE,
    DEBUG
}
