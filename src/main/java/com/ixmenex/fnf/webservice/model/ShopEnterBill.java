/*
 * Plain fields for one shop entry bill: QT_DELIVERY and QT_CHECK are ints defaulting to 0, and the
 * rest are strings.
 */
package com.ixmenex.fnf.webservice.model;

public class ShopEnterBill {
	public int QT_DELIVERY;// 출고수량
	public int QT_CHECK;
	public String DT_DELIVERY;// 출고일자
	public String DT_ENTER;// 입고일자
	public String NO_WAYBILL;// 전표번호
	public String TP_PRODUCT;
	public String TP_RETURN_STATUS;
	public String CD_PROD;
}
