/*
 * Holds ASN header fields with a DETAILS list. It can be built empty, around a given detail list,
 * or as a copy of another master, and clearVariable blanks it for reuse.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class AsnMaster {
    public String SYS_ID;
    public String ASN_NO;
    public String ASN_DATE;
    public String CD_ASN_GROUPNO;
    /**
     * Starts as an empty string, while the other strings start null.
     */
    public String DT_WORK = "";

    public String ASN_NO_BIZ;
    public String CTRY_CD;
    public String FACTORY_CD;
    public String ASN_ETD_DATE;
    public String GR_SCH_DATE;
    public String YN_CLOSE;
    public String YN_ERP_SEND;
    public String TO_WH_CH;

    public UsList<AsnDetail> DETAILS;

    public AsnMaster() {
    }

    /**
     * Keeps the given list by reference without copying it.
     */
    public AsnMaster(UsList<AsnDetail> DETAILS) {
        this.DETAILS = DETAILS;
    }

    /**
     * DETAILS is not copied, so the new master starts with a null detail list.
     */
    public AsnMaster(AsnMaster asnMaster) {
        this.SYS_ID = asnMaster.SYS_ID;
        this.ASN_NO = asnMaster.ASN_NO;
        this.ASN_DATE = asnMaster.ASN_DATE;
        this.CD_ASN_GROUPNO = asnMaster.CD_ASN_GROUPNO;
        this.DT_WORK = asnMaster.DT_WORK;

        this.ASN_NO_BIZ = asnMaster.ASN_NO_BIZ;
        this.CTRY_CD = asnMaster.CTRY_CD;
        this.FACTORY_CD = asnMaster.FACTORY_CD;
        this.ASN_ETD_DATE = asnMaster.ASN_ETD_DATE;
        this.GR_SCH_DATE = asnMaster.GR_SCH_DATE;
        this.YN_CLOSE = asnMaster.YN_CLOSE;
        this.YN_ERP_SEND = asnMaster.YN_ERP_SEND;
    }

    /**
     * Sets the listed strings to "" rather than null and calls clear() on the existing DETAILS
     * instead of replacing it; a null DETAILS stays null.
     */
    public void clearVariable() {
        this.SYS_ID = "";
        this.ASN_NO = "";
        this.ASN_DATE = "";
        this.CD_ASN_GROUPNO = "";
        this.DT_WORK = "";
        this.ASN_NO_BIZ = "";
        this.CTRY_CD = "";
        this.FACTORY_CD = "";
        this.ASN_ETD_DATE = "";
        this.GR_SCH_DATE = "";
        this.YN_CLOSE = "";
        this.YN_ERP_SEND = "";
        if (this.DETAILS != null)
            this.DETAILS.clear();
    }
}
