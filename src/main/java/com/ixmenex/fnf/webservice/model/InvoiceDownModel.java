/*
 * Carries IV_NO, SYS_ID, IV_DATE and the string flags YN_CLOSE and YN_DOWNLOAD.
 */
package com.ixmenex.fnf.webservice.model;

public class InvoiceDownModel {
    public String IV_NO;
    public String SYS_ID;
    public String IV_DATE;
    public String YN_CLOSE;
    public String YN_DOWNLOAD;
}
