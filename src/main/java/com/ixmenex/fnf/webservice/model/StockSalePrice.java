/*
 * Pairs UN_PRICE and QT_STOCK as ints, both 0 until set.
 */
package com.ixmenex.fnf.webservice.model;

public class StockSalePrice {
	public int UN_PRICE;
	public int QT_STOCK;
}
