/*
 * Each setter writes straight into a private ProjectManager and returns this for chaining.
 * create() installs that same object, so a setter called after create() still changes the live
 * configuration. Nothing checks which services or listeners were set, so any left unset read back
 * as null.
 */
package com.ixmenex.common.project;

import android.app.Application;

import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.listener.OnProjectListener;
import com.ixmenex.common.project.listener.OnScannerSettingListener;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.project.service.DefaultIntroLayoutService;
import com.ixmenex.common.project.service.LoginLayoutService;

/**
 * 프로젝트 설정을 모은 뒤 create() 에서 ProjectManager 에 적용한다. create() 전에는 아무 설정도 적용되지 않는다.
 */
public class ProjectManagerBuilder {

    /**
     * One instance per builder; calling create() again installs the same object once more.
     */
    private final ProjectManager mProjectManager = new ProjectManager();

    public ProjectManagerBuilder(Application application) {
        mProjectManager.application = application;
    }

    /** 애플리케이션 오류로깅 주소 */
    public ProjectManagerBuilder setExceptionReportUrl(String url) {
        mProjectManager.exceptionReportUrl = url;
        return this;
    }

    public ProjectManagerBuilder setIntroLayoutService(DefaultIntroLayoutService service) {
        mProjectManager.introLayoutService = service;
        return this;
    }

    public ProjectManagerBuilder setLoginLayoutService(LoginLayoutService service) {
        mProjectManager.loginLayoutService = service;
        return this;
    }

    public ProjectManagerBuilder setAdminLayoutService(DefaultAdminLayoutService service) {
        mProjectManager.adminLayoutService = service;
        return this;
    }

    public ProjectManagerBuilder setOnProjectListener(OnProjectListener listener) {
        mProjectManager.onProjectListener = listener;
        return this;
    }

    public ProjectManagerBuilder setOnScannerSettingListener(OnScannerSettingListener listener) {
        mProjectManager.onScannerSettingListener = listener;
        return this;
    }

    /** 폼별 기본 리스너 (DefaultForm.onDefault() 가 찾는다) */
    public ProjectManagerBuilder addDefaultFormListener(DefaultFormListener listener) {
        // Appended in call order with duplicates kept; a lookup returns the earliest registered
        // listener that matches.
        mProjectManager.defaultFormListeners.add(listener);
        return this;
    }

    public ProjectManagerBuilder setDbHelper(DbHelper dbHelper) {
        mProjectManager.dbHelper = dbHelper;
        return this;
    }

    public void create() {
        // Replaces whatever instance was installed before, including the empty one an early
        // accessor call may have created.
        ProjectManager.set(mProjectManager);
    }
}
