/*
 * Order header with a generic INFO payload, bill date and code, customer and target codes and
 * names, a total quantity, spare TEMP slots and a list of uids.
 */
package com.ixmenex.fnf.webservice.model.Wms;

import java.util.List;

public class WmsOrder <T>{

    public T INFO;

    /**
     * Sets only INFO; every other field keeps its default, null for references and zero for
     * QT_TOTAL.
     */
    public WmsOrder(T info) {
        INFO = info;
    }

    public WmsOrder() {
    }

    // 주문일자
    public String DT_BILL;

    public String CD_BILL;

    // 고객코드
    public String CD_CUSTOMER;
    // 고객명
    public String DS_CUSTOMER;
    // 수신처코드
    public String CD_TARGET;
    // 수신처명
    public String DS_TARGET;

    // 전체 수량
    public int QT_TOTAL;

    public String TEMP0;
    public String TEMP1;
    public String TEMP2;
    public String TEMP3;
    public String TEMP4;


    public List<String> uids;

}
