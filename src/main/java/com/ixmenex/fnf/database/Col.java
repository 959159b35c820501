/*
 * Column name constants for the app's database layer, added on top of those inherited from DefCol.
 */
package com.ixmenex.fnf.database;

import com.ixmenex.common.database.DefCol;

public class Col extends DefCol {
    /**
     * Each value is the literal column name, so a constant can be used wherever the column's text
     * is needed.
     */
    public static final String DS_RFIDTID = "DS_RFIDTID";

    public static final String YN_CONFIRM = "YN_CONFIRM";

    public static final String DT_CONFIRM = "DT_CONFIRM";

    public static final String CD_STYLEDEGREE = "CD_STYLEDEGREE";
    public static final String DS_SERIAL = "DS_SERIAL";


    public static final String NO_ASN = "NO_ASN";
    public static final String CD_LOCATION = "CD_LOCATION";
    public static final String BOX_ID = "BOX_ID";

    public static final String STATUS = "STATUS";
    public static final String QT_ASSORT = "QT_ASSORT";
    public static final String CD_ORDERSEQ = "CD_ORDERSEQ";

    public static final String IF_ORDER_NO = "IF_ORDER_NO";
    public static final String IF_ASN_NO = "IF_ASN_NO";

    public static final String QT_PACK = "QT_PACK";

    public static final String CD_LABELSHOP = "CD_LABELSHOP";
}
