package com.ixmenex.common.utils.code;

import com.ixmenex.common.project.ProjectManager;

/**
 * 기본 바코드 규약. 판별은 프로젝트의 OnScannerSettingListener.discernDefBarcodeSpec 이 한다.
 */
public enum DefBarcodeSpec {
    /** 상품 바코드 */
    PRODUCT;

    public boolean is(String scannedData) {
        return ProjectManager.onScannerSettingListener().discernDefBarcodeSpec(this, scannedData);
    }
}
