/*
 * Holds packing header fields and a typed INFO payload. The three constructors set only INFO,
 * nothing, or DT_BILL with CD_BILL, and leave every other field null.
 */
package com.ixmenex.fnf.webservice.model;

public class PackingBill<T> {

    public String CD_GROUPPO;
    public String CD_WAREHOUSE;
    public String DS_INDIVIDUALPO;
    public String CD_STYLEDEGREE;
    public String CD_ASSORT;
    public String TP_ASSORT;

    public String CD_NATION;
    public String TEMP0;
    public String TEMP1;
    public String TEMP2;
    public String TEMP3;
    public String DT_ENTER;
    public String DT_TRANS;
    public String NO_ASN;
    public String CD_BILL;
    public String DT_BILL;
    public T INFO;

    public PackingBill(T INFO) {
        this.INFO = INFO;
    }

    public PackingBill() {
    }

    public PackingBill(String DT_BILL, String CD_BILL) {
        this.DT_BILL = DT_BILL;
        this.CD_BILL = CD_BILL;
    }
}
