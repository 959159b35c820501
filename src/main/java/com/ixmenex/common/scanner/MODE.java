package com.ixmenex.common.scanner;

/**
 * 스캐너 읽기 모드: RFID 태그 또는 바코드.
 */
public enum MODE {
    RFID,
    BARCODE
}
