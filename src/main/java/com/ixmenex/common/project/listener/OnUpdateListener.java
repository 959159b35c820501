package com.ixmenex.common.project.listener;

/**
 * 업데이트 안내창의 사용자 응답
 */
public interface OnUpdateListener {

    /** 사용자가 업데이트를 취소함 */
    void onUserCancel();
}
