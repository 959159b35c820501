package com.ixmenex.common.project.listener;

import android.content.Context;
import android.widget.ImageView;

import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.webservice.UsRetrofit;

/**
 * 프로젝트 부가 설정 (업데이트 안내, 메뉴 이동 확인, 리소스/테이블 초기화, 오류 로깅, 브랜드 로고)
 */
public interface OnProjectListener {

    /** 서버가 새 버전을 요구함. onUpdateListener 는 null 일 수 있다. */
    void onNeedUpdate(Context context, UsRetrofit.NeedUpdateException e, OnUpdateListener onUpdateListener);

    /** 메뉴 이동 전 확인. false 이면 이동하지 않는다. */
    boolean confirmReplaceMenu(MenuActivity menuActivity, MenuType menuType);

    /** 리소스 읽기를 시작했으면 true (메인화면의 나머지 초기화를 건너뜀) */
    boolean initReadingResource(Context context);

    void checkOldDatas(Context context);

    /** 처리되지 않은 예외 */
    void onExceptionLogging(Exception e);

    void setBrandLogo(Context context, ImageView ivBrand);

    /** 메인화면 최초 진입 시 로컬 테이블 생성 */
    default void createTables(Context context) {
    }
}
