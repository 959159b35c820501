package com.ixmenex.fnf.model;

//WM_INVENTORYMST 테이블 통신용
public class ShopInventoryMst {
    /**
     * Y/N flags such as YN_EQUALS and YN_TRANS are Strings, not booleans. Every field is null
     * until set.
     */
    public String CD_COMPANY;    //회사코드
    public String CD_DEPART;    //매장코드
    public String CD_BILL;            //조사번호
    public String CD_SERVERBILL;
    public String CD_ORDER;
    public String TP_INVENTORY;    //전산기초수불
    public String TP_ORDER;        //구분
    public String DS_REMARK;        //비고
    public String DS_TRANS;        //CPOS전송여부
    public String DS_ZONE;        //조사존
    public String YN_EQUALS;
    public String YN_TRANS;
    public String DT_BILL;            //조사일자
    public String DT_ORDER;
    public String DT_ORDERTIME;
    public String DT_TRANS;        //CPOS전송일자

    public String CD_SHOP;        //매장번호
}
