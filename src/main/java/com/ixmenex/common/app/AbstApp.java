/*
 * Sets up the application process in a fixed order. Preferences are initialised first. A lifecycle
 * callback then tracks the activity resumed most recently. A default uncaught-exception handler
 * forwards exceptions to the project listener and then to the handler that was installed before
 * it. The subclass's init() runs last, so project setup can already rely on preferences and the
 * exception hook.
 */
package com.ixmenex.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.preference.DefPref;

/**
 * 애플리케이션. 환경설정 저장소를 준비하고 프로젝트 설정(init)을 만든다. 마지막으로 활성화된 화면을 기억하고,
 * 처리되지 않은 예외를 프로젝트 오류로깅(OnProjectListener.onExceptionLogging)에 넘긴다.
 */
public abstract class AbstApp extends Application {

    /**
     * Set on every resume and cleared only when that same activity is destroyed, so it can still
     * point at a paused or stopped activity.
     */
    private Activity mLastResumeActivity;

    /** 프로젝트 설정 (ProjectManagerBuilder ... create()) */
    protected abstract void init();

    @Override
    public void onCreate() {
        super.onCreate();
        DefPref.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { mLastResumeActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) {
                if (mLastResumeActivity == activity) mLastResumeActivity = null;
            }
        });

        // Captured before it is replaced, so the new handler can delegate to it and the usual
        // crash handling still runs afterwards.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Only Exception subclasses reach the listener; an Error skips logging but still goes
            // to the previous handler.
            if (throwable instanceof Exception && ProjectManager.onProjectListener() != null) {
                ProjectManager.onProjectListener().onExceptionLogging((Exception) throwable);
            }
            if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
        });

        // Runs after DefPref.init and the handler installation, so project configuration can use
        // both.
        init();
    }

    public Activity getLastResumeActivity() {
        return mLastResumeActivity;
    }
}
