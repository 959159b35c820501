package com.ixmenex.common.utils.code;

import android.content.Context;

/**
 * 바코드 규약: 스캔 데이터가 규약에 맞는지 판별
 */
public interface IBarcodeSpec {

    boolean is(String strScan);

    void showErrorToast(Context context, String strScan);
}
