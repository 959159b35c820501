package com.ixmenex.common.scanner;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixmenex.common.scanner.connection.AbstScanner;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 연결할 수 있는 스캐너 장비. 업무 앱이 쓸 장비를 고른다 (OnScannerSettingListener.useScanner).
 * 장비마다 모드별 연결 클래스(scanner.connection), 블루투스 주소가 필요한지, 그 장비인 단말 모델명 앞부분을 가진다.
 * 연결 클래스는 이름으로 만든다: 장비 SDK 가 없는 빌드에서도 나머지 장비와 화면이 돌아가도록.
 */
public enum EQUIPMENT {
    /** 블루버드 단말 + RFR900 슬레드: 모드마다 연결 클래스가 따로 있고, 모드를 바꾸면 이전 연결을 넘겨받는다. */
    BLUEBIRD("블루버드", false, "Bluebird$RFID", "Bluebird$BARCODE", "EF4", "EF5"),
    /** 블루버드 DR900 리더. */
    DR900("블루버드 DR900", false, "Sdk_DR900", null),
    /** 블루버드 단말 내장 바코드. */
    BLUEBIRD_BARCODE("블루버드 바코드", false, null, "Sdk_BluebirdBarcode"),
    /** C72 단말 내장 리더: 한 연결이 RFID 와 바코드 모드를 다룬다. */
    C72("C72", false, "Sdk_C72", null, "C72", "CK"),
    ZEBRA("지브라 RFID", false, "Zebra", null, "TC2", "MC3"),
    ZEBRA_DS9908("지브라 DS9908", false, null, "Sdk_Zebra_DS9908"),
    SWING("스윙", true, "Swing", null),
    SHR200("SHR200", false, null, "Sdk_Shr200");

    private static final String PACKAGE = "com.ixmenex.common.scanner.connection.";

    private final String title;
    private final boolean bluetooth;
    private final String rfidClass;
    private final String barcodeClass;
    private final String[] models;

    EQUIPMENT(String title, boolean bluetooth, String rfidClass, String barcodeClass, String... models) {
        this.title = title;
        this.bluetooth = bluetooth;
        this.rfidClass = rfidClass;
        this.barcodeClass = barcodeClass;
        this.models = models;
    }

    public String getTitle() {
        return title;
    }

    /** 블루투스 기기 주소로 연결하는 장비. */
    public boolean isBluetooth() {
        return bluetooth;
    }

    /** 이 단말이 이 장비인지 (Build.MODEL). */
    public boolean isThisDevice() {
        return models.length > 0 && StringUtils.startsWithAny(Build.MODEL, models);
    }

    /** 모드의 연결 클래스가 따로 있는지 (없으면 한 연결이 두 모드를 다룬다). */
    public boolean hasModeConnection(MODE mode) {
        return (mode == MODE.RFID ? rfidClass : barcodeClass) != null && rfidClass != null && barcodeClass != null;
    }

    /**
     * 연결을 만든다. 모드의 연결 클래스가 없으면 다른 모드의 것을 쓴다. 연결 클래스에 init(이전 연결)이
     * 있으면 부른다 (이전 연결이 없으면 null: 새로 연다).
     *
     * @return 연결, 장비의 연결 클래스가 없으면 null
     */
    public AbstScanner connect(Context context, OnScannerListener listener, MODE mode, String address, AbstScanner previous) {
        String name = mode == MODE.BARCODE ? (barcodeClass != null ? barcodeClass : rfidClass) : (rfidClass != null ? rfidClass : barcodeClass);
        if (name == null) return null;
        try {
            Class<?> type = Class.forName(PACKAGE + name);
            AbstScanner scanner;
            try {
                Constructor<?> constructor = type.getConstructor(Context.class, OnScannerListener.class, String.class);
                scanner = (AbstScanner) constructor.newInstance(context, listener, address == null ? "" : address);
            } catch (NoSuchMethodException e) {
                scanner = (AbstScanner) type.getConstructor(Context.class, OnScannerListener.class).newInstance(context, listener);
            }
            for (Method method : type.getMethods()) {
                if (method.getName().equals("init") && method.getParameterCount() == 1
                        && (previous == null || method.getParameterTypes()[0].isInstance(previous))) {
                    method.invoke(scanner, previous);
                    break;
                }
            }
            return scanner;
        } catch (ReflectiveOperationException | LinkageError e) {
            Log.e(EQUIPMENT.class.getSimpleName(), "connect " + name, e);
            return null;
        }
    }
}
