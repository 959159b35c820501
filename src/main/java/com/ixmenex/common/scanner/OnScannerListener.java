package com.ixmenex.common.scanner;

import android.content.Context;

/**
 * 스캐너 연결 클래스가 열린 화면(폼)에 읽은 태그, 바코드와 상태를 전달하는 리스너.
 * 태그 전달 메서드는 폼이 필요한 형태만 구현한다: 두 인자 형태를 구현하지 않은 폼에는 코드만 전달된다.
 */
public interface OnScannerListener {

    void onInitialize();

    void onScannerClear();

    void onScannerConnect(Context context, boolean connected);

    void onScannerStart();

    void onScannerStop();

    void onScannerLost();

    void onScannerWrite(boolean success, String result);

    void onScannerMode(MODE mode);

    void onScannerBarcode(String barcode);

    /** 읽은 RFID 코드. 폼이 받아들이면 true (읽음 소리). */
    default boolean onScannerRfidcode(String rfidcode) {
        return false;
    }

    /** 읽은 RFID 코드와 함께 읽힌 값(TID 등). */
    default boolean onScannerRfidcode(String rfidcode, String tid) {
        return onScannerRfidcode(rfidcode);
    }

    /** 부서 "V" 의 RFID 코드와 함께 읽힌 값. */
    default boolean onScannerRfidcodeDuvetica(String rfidcode, String tid) {
        return onScannerRfidcode(rfidcode, tid);
    }

    /** 검색 모드에서 찾는 태그를 읽음. */
    default boolean onScannerFind(String rfidcode) {
        return false;
    }

    default boolean onScannerUseRssiOrLoc() {
        return false;
    }

    default boolean onScannerUseLocatingInventory() {
        return false;
    }

    default void onRssiOrLocCalculate(double calculatedRssi) {
    }

    default boolean useRemoveSearch() {
        return false;
    }

    default void onScannerWriteAccessPw(boolean success, String result) {
    }

    default void onScannerWriteKillPw(boolean success, String result) {
    }

    default void onScannerTagLock(boolean success, String result) {
    }
}
