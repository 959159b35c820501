package com.ixmenex.common.form;

import android.content.Context;

/**
 * 전송 중 오류가 나면 작업이 직접 후처리(전송체크 등)를 하는 작업
 */
public interface ExceptionHandleable {

    void onExceptionAction(Context context, Object data);
}
