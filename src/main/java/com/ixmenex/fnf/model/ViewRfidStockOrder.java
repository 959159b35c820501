package com.ixmenex.fnf.model;

//도입요청 관련모델
public class ViewRfidStockOrder {
    public String TYPE_SHOP;    //매장 T-Shop, ?-Outlet
    public String TYPE_GOODS;    //상품
    public String ORDDATE;    //도입요청일자
    /**
     * Integer, so it may be null when no request number is present.
     */
    public Integer ORDNUM;    //도입요청번호
    /**
     * Both range bounds are kept as text and may be null.
     */
    public String DATE_FROM;
    public String DATE_TO;
    public String USERNAME;    //계정명
    public String INSP_TYPE;    //검사공정(수입검사증상)
    public String BRAND;    //브랜드(복종코드)
    public String INSP_TYPE_NAME;
}
