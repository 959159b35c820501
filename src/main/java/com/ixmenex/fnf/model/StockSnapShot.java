package com.ixmenex.fnf.model;

/**
 * A product of the shop stock (the rows of a stock snapshot).
 */
public class StockSnapShot {
    public String CD_STYLE;    //품번
    public String CD_COLOR;    //칼라
    public String CD_SIZE;    //사이즈
}
