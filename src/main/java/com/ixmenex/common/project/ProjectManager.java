/*
 * Every static accessor reads a field of one shared instance, which ProjectManagerBuilder fills
 * and installs through set(). If get() is called before create(), it makes an empty instance, so
 * the accessors return null and defaultFormListener finds nothing until create() replaces that
 * instance. The fields are package-private and are written by the builder in this package.
 */
package com.ixmenex.common.project;

import android.app.Application;
import android.view.View;

import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.listener.OnProjectListener;
import com.ixmenex.common.project.listener.OnScannerSettingListener;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.project.service.DefaultIntroLayoutService;
import com.ixmenex.common.project.service.LoginLayoutService;

import java.util.ArrayList;
import java.util.List;

/**
 * 프로젝트 설정 보관소. ProjectManagerBuilder.create() 가 만든 하나의 설정을 정적 접근자로 제공한다.
 */
public class ProjectManager {

    /**
     * Replaced as a whole by set(); an empty instance made by an early get() is dropped when
     * create() runs, and values read from it before then were null.
     */
    private static ProjectManager sInstance;

    Application application;
    String exceptionReportUrl;
    DefaultIntroLayoutService introLayoutService;
    LoginLayoutService loginLayoutService;
    DefaultAdminLayoutService adminLayoutService;
    OnProjectListener onProjectListener;
    OnScannerSettingListener onScannerSettingListener;
    View.OnLongClickListener logoLongClickListener;
    DbHelper dbHelper;
    /**
     * Kept in registration order, because defaultFormListener returns the first match.
     */
    final List<DefaultFormListener> defaultFormListeners = new ArrayList<>();

    ProjectManager() {
    }

    /**
     * No null check: after set(null), the next get() makes a fresh empty instance.
     */
    static void set(ProjectManager projectManager) {
        sInstance = projectManager;
    }

    /**
     * Creates an empty instance lazily, so accessors never throw, even before create() has run.
     */
    private static ProjectManager get() {
        if (sInstance == null) {
            sInstance = new ProjectManager();
        }
        return sInstance;
    }

    public static DefaultIntroLayoutService introLayoutService() {
        return get().introLayoutService;
    }

    public static LoginLayoutService loginLayoutService() {
        return get().loginLayoutService;
    }

    public static DefaultAdminLayoutService adminLayoutService() {
        return get().adminLayoutService;
    }

    public static OnProjectListener onProjectListener() {
        return get().onProjectListener;
    }

    public static OnScannerSettingListener onScannerSettingListener() {
        return get().onScannerSettingListener;
    }

    public static View.OnLongClickListener logoLongClickListener() {
        return get().logoLongClickListener;
    }

    public static DbHelper dbHelper() {
        return get().dbHelper;
    }

    /** 폼 유형(listenerClass)에 등록된 기본 폼 리스너. 없으면 null. */
    public static <L extends DefaultFormListener> L defaultFormListener(Class<L> listenerClass) {
        // Matching uses isInstance, so subtypes match too. For example, with [A, B] where both
        // implement X, defaultFormListener(X.class) returns A.
        for (DefaultFormListener listener : get().defaultFormListeners) {
            if (listenerClass.isInstance(listener)) {
                return listenerClass.cast(listener);
            }
        }
        return null;
    }
}
