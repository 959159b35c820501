/*
 * Holds an invoice header with its DETAILS list. It can be built empty, around a given list, or as
 * a copy, and clearVariable blanks it.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class InvoiceMaster {
    public String SYS_ID;
    public String IV_NO;
    public String IV_DATE;
    public String CD_IV_GROUPNO;
    /**
     * Starts as "" while the other strings start null.
     */
    public String DT_WORK = "";

    public String YN_CLOSE;
    public String YN_ERP_SEND;

    public UsList<InvoiceDetail> DETAILS;

    public InvoiceMaster() {
    }

    public InvoiceMaster(UsList<InvoiceDetail> DETAILS) {
        this.DETAILS = DETAILS;
    }

    /**
     * Copies all seven string fields but not DETAILS, which stays null in the copy.
     */
    public InvoiceMaster(InvoiceMaster asnMaster) {
        this.SYS_ID = asnMaster.SYS_ID;
        this.IV_NO = asnMaster.IV_NO;
        this.IV_DATE = asnMaster.IV_DATE;
        this.CD_IV_GROUPNO = asnMaster.CD_IV_GROUPNO;
        this.DT_WORK = asnMaster.DT_WORK;

        this.YN_CLOSE = asnMaster.YN_CLOSE;
        this.YN_ERP_SEND = asnMaster.YN_ERP_SEND;
    }

    /**
     * Blanks every string field to "" and calls clear() on the existing DETAILS list rather than
     * replacing it; if DETAILS is null it stays null.
     */
    public void clearVariable() {
        this.SYS_ID = "";
        this.IV_NO = "";
        this.IV_DATE = "";
        this.CD_IV_GROUPNO = "";
        this.DT_WORK = "";
        this.YN_CLOSE = "";
        this.YN_ERP_SEND = "";
        if (this.DETAILS != null)
            this.DETAILS.clear();
    }
}
