/*
 * Pairs DT_PREENT and CD_PREENTBILL, built from two values or copied from another InvoiceDetail,
 * with the same shape as AsnDetail.
 */
package com.ixmenex.fnf.webservice.model;

public class InvoiceDetail {

    public String DT_PREENT;
    public String CD_PREENTBILL;

    public InvoiceDetail(String DT_PREENT, String CD_PREENTBILL) {
        this.DT_PREENT = DT_PREENT;
        this.CD_PREENTBILL = CD_PREENTBILL;
    }

    public InvoiceDetail(InvoiceDetail detail) {
        this.DT_PREENT = detail.DT_PREENT;
        this.CD_PREENTBILL = detail.CD_PREENTBILL;
    }
}
