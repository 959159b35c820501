package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

/**
 * A quantity with the codes read, each with its TID (Uid.INFO, a String).
 */
public class Info_CodesWithTidQty implements Info {
    public int QTY;
    public UsList<Uid> CODES = new UsList<>();
}
