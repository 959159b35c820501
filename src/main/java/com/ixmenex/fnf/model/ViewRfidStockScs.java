package com.ixmenex.fnf.model;

//매장재고조사정보 모델
public class ViewRfidStockScs {
    public String CD_STYLE;    //품번
    public String CD_COLOR;    //칼라
    public String CD_SIZE;    //사이즈
    /**
     * Integer request number, so it may be null, unlike a primitive int.
     */
    public Integer ORDNUM;    //재고조사요청번호
    public String SEASON;    //시즌코드
    public String ORDDATE;
    public String BRAND;
}
