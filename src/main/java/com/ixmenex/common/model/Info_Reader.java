/*
 * Plain fields filled in by the caller; TOTAL_READ_TIMES is an Integer, so unlike the int counters
 * it can stay null.
 */
package com.ixmenex.common.model;

/**
 * Reader connection statistics sent to the server.
 */
public class Info_Reader implements Info {
    public String START_READER_CONNECTION_TIME;
    public String END_READER_CONNECTION_TIME;
    public int TRY_CONNECTION_TIMES;
    public int FAIL_CONNECTION_TIMES;
    public int DISCONNECT_TIMES;
    public String LAST_ACTIVITY;
    public String LAST_FRAGMENT;
    public int OPERATION_HOUR;
    public Integer TOTAL_READ_TIMES;
    public String REMARK;
}
