/*
 * Plain ASN record fields with the YN_CLOSE and YN_DOWNLOAD flags kept as strings; there is no
 * logic.
 */
package com.ixmenex.fnf.webservice.model;

public class AsnDownModel {
    public String ASN_NO;
    public String SYS_ID;
    public String ASN_DATE;
    public String ASN_NO_BIZ;
    public String CTRY_CD;
    public String FACTORY_CD;
    public String ASN_ETD_DATE;
    public String GR_SCH_DATE;
    public String YN_CLOSE;
    public String YN_DOWNLOAD;
    public String TO_WH_CH;
}
