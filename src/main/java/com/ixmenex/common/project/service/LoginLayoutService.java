/*
 * Subclasses must supply onCreated for LoginActivity and may override getLayoutRes to use a
 * different layout.
 */
package com.ixmenex.common.project.service;

import com.ixmenex.R;
import com.ixmenex.common.app.LoginActivity;

/**
 * 로그인 화면 서비스. 기본 레이아웃은 activity_login.
 */
public abstract class LoginLayoutService implements LayoutService<LoginActivity> {

    @Override
    public int getLayoutRes() {
        return R.layout.activity_login;
    }
}
