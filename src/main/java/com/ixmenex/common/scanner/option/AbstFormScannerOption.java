package com.ixmenex.common.scanner.option;

/**
 * 화면(폼)별 스캐너 설정 항목. 업무 앱이 enum 으로 구현한다 (fnf: FormScannerOption).
 * 항목마다 안테나 출력을 따로 저장한다 (ScannerSetting).
 */
public interface AbstFormScannerOption {

    int titleRes();

    /** 저장 키: enum 상수 이름. */
    String name();
}
