package com.ixmenex.common.model;

/**
 * Apply result of one bill.
 */
public class Info_Apply implements Info {
    public boolean YN_APPLY;
    public String CD_APPLY;
    public String DS_APPLY_ONLY;
    public String DS_MSG;
}
