/*
 * Holds bill fields all typed as strings, including QT_RECEIVE and QT_SENT, so any numeric use
 * must parse them first.
 */
package com.ixmenex.fnf.webservice.model;

public class Overview {
    public String CD_BIll;
    public String CD_SUPPLIER;
    public String QT_RECEIVE;
    public String QT_SENT;
    public String DT_DELIVERY;
    public String DT_PREENT;
    public String DT_TRANS;
    public String DT_RFIDENT;
    public String DT_WORK;
    public String YN_TRANS;
}
