package com.ixmenex.fnf.webservice.model;

/**
 * Request of the PO information of a finished product inspection.
 */
public class Info_TransPoNum {
    public String CD_PONUM;
    public String YN_COMPLETE;
    public int QTY;
}
