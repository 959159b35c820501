/*
 * Adds shop, season, brand and a nullable stock quantity to StockSnapShot under two view
 * interfaces.
 */
package com.ixmenex.fnf.model;

public class ViewIfRfidSaStockShop extends StockSnapShot implements ViewRfidStockShop, ViewRfidStockShopAll {
    public String CD_SHOP;    // 매장코드
    public String SEASON;    //시즌코드
    public String BRAND;    //브랜드(복종)
    public Integer QT_STOCK;// 재고수량(수량음수허용) Integer;
}
