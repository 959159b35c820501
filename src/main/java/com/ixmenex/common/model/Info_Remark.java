package com.ixmenex.common.model;

public class Info_Remark<T> implements Info {
    public String DS_REMARK;
    public T INFO;
}
