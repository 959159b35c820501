/*
 * Each uidTids entry pairs a UID with its TID as String INFO; QTY, TEMP0 and TEMP1 are set
 * separately.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

/**
 * UIDs read with their TIDs.
 */
public class Info_UidTid implements Info {
    public int QTY;
    public String TEMP0;
    public String TEMP1;
    public UsList<Uid<String>> uidTids = new UsList<>();
}
