/*
 * Holds one bill as public fields: its identity, target and customer, work and transfer dates,
 * RFID flag, total quantity, five free TEMP slots and a typed INFO payload.
 */
package com.ixmenex.common.model;

/**
 * 전표 (일자, 번호, 대상, 거래처) with extra data INFO.
 */
public class Bill<T> {
    public String DT_BILL;
    public String CD_BILL;
    public String DS_BILL;
    public String TP_BILL;

    public String DT_TARGET;
    public String CD_TARGET;
    public String DS_TARGET;

    public String CD_CUSTOMER;
    public String DS_CUSTOMER;

    public String DT_WORK;
    public String DT_TRANS;

    public boolean YN_RFID;
    public int TOTAL_QTY;

    public String TEMP0;
    public String TEMP1;
    public String TEMP2;
    public String TEMP3;
    public String TEMP4;

    public T INFO;

    public Bill() {
    }

    public Bill(T info) {
        this.INFO = info;
    }

    /**
     * Makes a bill from its date and number only; every other field stays null, false or zero.
     */
    public Bill(String dtBill, String cdBill) {
        this.DT_BILL = dtBill;
        this.CD_BILL = cdBill;
    }
}
