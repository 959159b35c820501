package com.ixmenex.common.project.listener;

import com.google.gson.JsonObject;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.code.CodeOption;
import com.ixmenex.common.utils.code.DefBarcodeSpec;

import java.util.List;

/**
 * 임베디드 RFID+Barcode 리더기 설정 (바코드 규약, EPC 필터, 사용 스캐너, 폼별 옵션, 상품 표시, 검색 필터)
 */
public interface OnScannerSettingListener {

    /** 스캔된 데이터가 바코드 규약에 맞는지 */
    boolean discernDefBarcodeSpec(DefBarcodeSpec defBarcodeSpec, String scannedData);

    List<CodeOption> getCodeOptionList();

    /** 부서코드 기준 기본 EPC 필터 */
    AbstScanner.Filter getDefaultFilter();

    /** 사용할 스캐너 모듈 */
    EQUIPMENT[] useScanner();

    /** 폼별 스캐너 설정 항목 */
    Class<? extends AbstFormScannerOption> getAbstFormScannerOptionImpl();

    /** 스캐너 권장 설정 적용 */
    void onDefaultSetting(AbstScanner itScanner, ScannerSetting itScannerOption);

    /** 상품 필드의 화면 표시 */
    String displayProduct(Product.Field field, Product item);

    boolean onPassRfidUtilsInitialize();

    /** 태그 필터 (스캐너별 필터 객체) */
    Object onScanerSearch(AbstScanner itScanner, String keyCode);

    /** 검색 태그 필터 (스캐너별 필터 객체) */
    Object onScanerSearch(AbstScanner itScanner, String epc, String companyId, String tagSource) throws DefConst.MappingListNotFoundException;

    /** 스캔된 바코드를 상품 정보로 변환 */
    JsonObject onConvertBarcodeToProduct(String data);
}
