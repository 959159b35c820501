package com.ixmenex.fnf.model;

/**
 * A shop stock row of the unfiltered list, as the WMS inventory download stores it locally
 * (ViewIfRfidSaStockShop).
 */
public interface ViewRfidStockShopAll {
}
