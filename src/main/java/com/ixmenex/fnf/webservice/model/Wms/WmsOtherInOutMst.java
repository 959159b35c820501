/*
 * Master record of an other in/out document with a generic INFO payload, transaction code and
 * name, expected date, customer fields and its DET detail lines. RESULT_ST alone is private and
 * reached only through its getter and setter.
 */
package com.ixmenex.fnf.webservice.model.Wms;

public class WmsOtherInOutMst<T> {

    private String RESULT_ST;
    public T INFO;

    public String INOUT_NO;
    public String REF_NO;
    public String INOUT_TCD;
    public String INOUT_TCD_NM; // 트랜젝션 이름
    public String INOUT_ECT_DATE; // 입출고 예정 날자
    public String TP_OTHER; //기타입출고 유형
    public String CD_BILL;
    public String CD_CUSTOMER;
    public String DS_CUSTOMER;
    public boolean YN_ONLINE;
    public String DT_RFID;
    /**
     * The constructor does not create it, so DET stays null until assigned.
     */
    public WmsOtherInOutDet DET;

    public WmsOtherInOutMst() {

    }

    public String getRESULT_ST() {
        return RESULT_ST;
    }

    public void setRESULT_ST(String RESULT_ST) {
        this.RESULT_ST = RESULT_ST;
    }
}
