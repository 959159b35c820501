package com.ixmenex.common.project.service;

import android.app.Activity;

/**
 * 화면(Activity) 구성을 프로젝트가 정하는 서비스: 레이아웃과 생성 후 초기화
 */
public interface LayoutService<A extends Activity> {

    int getLayoutRes();

    /** setContentView(getLayoutRes()) 이후 호출 */
    void onCreated(A activity);
}
