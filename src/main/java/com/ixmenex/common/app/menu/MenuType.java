package com.ixmenex.common.app.menu;

import java.io.Serializable;

/**
 * 메뉴 화면(메인, 그룹, 서브) 공통 타입. MenuActivity 가 Intent/Bundle 에 MenuType 클래스명 키로 전달한다.
 */
public interface MenuType extends Serializable {

    int getTitleRes();

    /** 열거형 상수명 (복원 상태 키, 다운로드 메뉴 판별에 사용) */
    String name();
}
