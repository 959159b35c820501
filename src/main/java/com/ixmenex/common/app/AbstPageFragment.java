package com.ixmenex.common.app;

import android.app.Activity;

import com.ixmenex.common.scanner.connection.AbstScanner;

/**
 * 페이지형 화면(AbstPagingableSubMenuFragment)의 한 페이지. 선택된 페이지가 하단 버튼과 스캐너 입력을 받는다.
 */
public abstract class AbstPageFragment<T extends AbstPagingableSubMenuFragment> extends AnnotationFragment {

    protected T mRootFrag;
    protected MenuActivity root;

    public AbstPageFragment<T> setRootFrag(T rootFrag) {
        mRootFrag = rootFrag;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        root = (MenuActivity) activity;
    }

    /** 페이지가 선택됨: 하단 버튼 구성 */
    public void onInitRootFragment() {
    }

    /** 스캐너 초기화. true 이면 마지막 스캐너에 다시 연결한다. */
    public boolean onInitializeScanner(boolean isConnectedScanner) {
        return false;
    }

    /** 이 페이지가 쓰는 EPC 필터 */
    public AbstScanner.Filter usingFilter() {
        return null;
    }

    public void onReadBarcode(String barcode) {
    }

    public boolean onReadRfid(String rfid) {
        return false;
    }

    public boolean onReadRfidDuvetica(String rfid) {
        return onReadRfid(rfid);
    }
}
