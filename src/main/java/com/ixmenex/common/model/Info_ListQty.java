/*
 * Target and counted quantities with a list of T, which starts out empty.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

public class Info_ListQty<T> implements Info {
    public int QT_TARGET;
    public int QTY;
    public UsList<T> LIST = new UsList<>();
}
