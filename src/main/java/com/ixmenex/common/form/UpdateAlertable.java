package com.ixmenex.common.form;

/**
 * 화면(폼) 버전과 버전별 업그레이드 안내 메시지
 */
public interface UpdateAlertable {

    int getFormVersion();

    /** oldVersion 이후 버전의 안내 메시지(R.string). 없으면 null. */
    int[] getUpgradeFormMsgs(int oldVersion);
}
