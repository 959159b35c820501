package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

/**
 * Target codes (LIST) and codes already inspected (INSP_LIST) with their quantities.
 */
public class Info_TargetListQty implements Info {
    public int QT_TARGET;
    public int QTY;
    public UsList<String> LIST = new UsList<>();
    public UsList<String> INSP_LIST = new UsList<>();
}
