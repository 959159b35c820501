package com.ixmenex.common.model;

/**
 * A remark with extra data INFO; TEMP0 and TEMP1 carry a code and its name (e.g. the margin).
 */
public class Info_Remark<T> implements Info {
    public String DS_REMARK;
    public String TEMP0;
    public String TEMP1;
    public T INFO;
}
