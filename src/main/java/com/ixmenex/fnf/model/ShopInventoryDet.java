package com.ixmenex.fnf.model;

public class ShopInventoryDet {
    public String CD_BILL;            //조사번호
    public String CD_SERVERBILL;
    public String CD_COMPANY;    //회사코드
    public String CD_DEPART;    //매장코드
    public String TP_INVENTORY;    //전산기초수불
    public String DT_BILL;            //조사일자
    /**
     * Primitive int, so it defaults to 0. QT_STOCK and QTY below are Integer and can be null
     * instead.
     */
    public int NO_SORT;            //순번
    public String NO_LINE;        //라인코드
    /**
     * Negative stock is allowed, so a value below zero is not by itself invalid.
     */
    public Integer QT_STOCK;        //재고수량(수량음수허용) Integer
    public Integer QTY;            //조사수량
    public String CD_STYLE;        //스타일코드
    public String CD_COLOR;        //칼라코드
    public String CD_SIZE;        //사이즈 코드
    public String CD_UID;        //RFIDUID
    public String CD_SHOP;
    public String YN_CHECK;
}
