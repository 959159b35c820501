/*
 * A style description with its target quantity and counted quantity, kept as plain fields.
 */
package com.ixmenex.common.model;

public class Info_DsStyleQty implements Info {
    public String DS_STYLE;
    public int QT_TARGET;
    public int QTY;
}
