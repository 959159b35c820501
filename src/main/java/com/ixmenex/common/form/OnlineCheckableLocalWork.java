package com.ixmenex.common.form;

import android.content.Context;

import java.io.IOException;

/**
 * 서버 기준 전송 확인이 되는 로컬 작업
 */
public interface OnlineCheckableLocalWork extends LocalWork, OnlineCheckable {

    /** 전송 현황 조회 전에 기간 내 전송 여부를 확인 */
    default void onTransedCheck(Context context, String dtFrom, String dtTo) throws IOException {
    }
}
