/*
 * One RFID history entry: bill date and code, customer, history text and registration time, all
 * strings.
 */
package com.ixmenex.common.model;

public class Info_RfidHistory implements Info {
    public String DT_BILL;
    public String CD_BILL;
    public String DS_CUSTOMER;
    public String DS_HISTORY;
    public String DM_REGISTER;
}
