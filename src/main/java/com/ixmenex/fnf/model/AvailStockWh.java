/*
 * Public-field holder for a warehouse code and flag string.
 */
package com.ixmenex.fnf.model;

public class AvailStockWh {
    public String cdShopWh;
    public String twhYn;
}
