package com.ixmenex.common.app;

import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.project.ProjectManager;

/**
 * 프로젝트가 리스너(ProjectManagerBuilder.addDefaultFormListener)로 동작을 바꾸는 공통 폼
 */
public interface DefaultForm<L extends DefaultFormListener> {

    Class<L> getDefaultFormListenerClass();

    /** 프로젝트 리스너가 없을 때 쓰는 기본 리스너 */
    L getDefaultInstatnt();

    /** 프로젝트가 등록한 리스너, 없으면 기본 리스너 */
    default L onDefault() {
        L listener = ProjectManager.defaultFormListener(getDefaultFormListenerClass());
        return listener != null ? listener : getDefaultInstatnt();
    }
}
