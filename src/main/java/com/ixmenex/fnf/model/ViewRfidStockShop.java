package com.ixmenex.fnf.model;

public class ViewRfidStockShop {
}
