package com.ixmenex.fnf.model;

/**
 * A shop stock row of an inventory order, as the WMS inventory download stores it locally
 * (ViewIfRfidSaStockShop).
 */
public interface ViewRfidStockShop {
}
