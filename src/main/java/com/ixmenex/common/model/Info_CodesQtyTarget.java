/*
 * Target and counted quantities next to a code list; QTY is set by the caller, not counted from
 * CODES.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

public class Info_CodesQtyTarget implements Info {
    public int QT_TARGET;
    public int QTY;
    public UsList<String> CODES = new UsList<>();
}
