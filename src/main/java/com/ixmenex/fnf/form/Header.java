/*
 * Defines the columns of a list view as an enum. Each constant wraps a Properties object built
 * with a title string resource and a width, and optionally a Type.SUM header type or a text
 * gravity. The constructor gives every constant a non-null header type, and the three AbstHeader
 * getters read their values straight from that stored Properties.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;

import com.ixmenex.R;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;

public enum Header implements AbstHeader {

    /**
     * Width 170 with START gravity keeps the box ID left-aligned. Most other constants here leave
     * gravity unset.
     */
    ENTERED_BOXID(Properties.build(R.string.entered_box_id, 170).setGravity(Gravity.START)),       // 입고박스ID
    /**
     * The third build argument, Type.SUM, becomes the header type. Constants built without it are
     * given Type.NONE by the constructor.
     */
    QTY_PER_BOX(Properties.build(R.string.qty_entered_per_box, 30, Type.SUM)),  // 박스별입고수량
    QTY_RETURN(Properties.build(R.string.common_return, 30, Type.SUM)),       // 반품
    QTY_SORT(Properties.build(R.string.common_sorted, 30, Type.SUM)),
    QTY_ORDER(Properties.build(R.string.qty_order,     30, Type.SUM)),                // 주문수량
    ORDER_NUM(Properties.build(R.string.order_number, 30)),                // 주문번호
    YN_DIRECT(Properties.build(R.string.common_direct, 40)),                // 직송
    COMMON_ORDER(Properties.build(R.string.common_order, 30)),
    QT_SENT(Properties.build(R.string.qt_sent,        30, Type.SUM)),
    QTY_ORDER_ABBR(Properties.build(R.string.qty_order1, 30, Type.SUM)),          // 주문
    QTY_TAKEOVER_ABBR(Properties.build(R.string.qty_takeover1, 30, Type.SUM)),          // 인수
    FAILURE_REASON(Properties.build(R.string.common_failure_reason, 300)),           // 실패사유
    DS_SERIAL(Properties.build(R.string.common_serial, 300)),               // 시리얼정보
    DT_DELI(Properties.build(R.string.header_delivery_dt, 85)),                // 배송일자
    CD_SHOP(Properties.build(R.string.header_cd_shop, 30).setGravity(Gravity.START)),            // 매장

    YN_RFID(Properties.build(R.string.common_rfid, 300)),                   // RFID 여부
    DETAIL(Properties.build(R.string.common_detail, 300)),                  // 상세보기

    AplyNo(Properties.build(R.string.header_cd_orderbill, 150).setGravity(Gravity.CENTER)), // 지시번호
    CD(Properties.build(R.string.common_code, 95)),                          // 코드
    DS(Properties.build(R.string.forms_header_ds, 150)),                     // 명칭
    QtOrder(Properties.build(R.string.header_qt_order, 60)),                 // 지시수량
    Qt(Properties.build(R.string.header_qt_insp, 60)),                       // 검수수량
    ResultSt(Properties.build(R.string.header_tp_status, 80)),               // 처리상태
    Dt(Properties.build(R.string.common_dt_insp, 85)),                       // 검수일자

    /**
     * These columns pass no title or width, so their values are whatever Properties.build() sets
     * by default. The constructor fills in Type.NONE if build() leaves the type unset.
     */
    COL01(Properties.build()),
    COL02(Properties.build()),
    COL03(Properties.build()),
    COL04(Properties.build()),
    COL05(Properties.build()),
    COL06(Properties.build()),
    COL07(Properties.build()),
    COL08(Properties.build()),
    COL09(Properties.build()),
    ;

    /**
     * Each enum constant is a single shared instance, so this object, which is not final, is
     * shared by every list that uses the constant.
     */
    Properties mProperties;

    Header(Properties properties) {
        // Replacing a null type here means getType() returns a non-null value after construction,
        // so callers can compare against Type values without checking for null.
        if (properties.getHeaderType() == null) {
            properties.setHeaderType(Type.NONE);
        }
        mProperties = properties;
    }

    @Override
    public Type getType() {
        return mProperties.getHeaderType();
    }

    @Override
    public int getTitleRes() {
        return mProperties.getTitleRes();
    }

    @Override
    public int getWidth() {
        return mProperties.getWidth();
    }
}
