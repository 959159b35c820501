/*
 * Three transmission counts, for yes, no and confirm, kept as plain ints.
 */
package com.ixmenex.common.model;

public class Info_TransQty implements Info {
    public int QT_TRANS_YES;
    public int QT_TRANS_NO;
    public int QT_TRANS_CONFIRM;
}
