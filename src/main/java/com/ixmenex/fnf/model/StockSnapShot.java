package com.ixmenex.fnf.model;

public class StockSnapShot {
    public String CD_STYLE;
    public String CD_COLOR;
    public String CD_SIZE;
}
