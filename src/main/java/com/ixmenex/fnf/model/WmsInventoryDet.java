package com.ixmenex.fnf.model;

public class WmsInventoryDet {
    public String CD_BILL;            //조사번호
    public String CD_COMPANY;    //회사코드
    public String CD_DEPART;    //DC
    public String TP_INVENTORY;    //전산기초수불
    /**
     * Negative stock is allowed. QT_STOCK and QTY are Integer and may be null.
     */
    public Integer QT_STOCK;// 재고수량(수량음수허용) Integer;
    public Integer QTY;            //조사수량
    public String NO_LINE;        //라인코드
    public String DT_BILL;            //조사일자
    public String CD_STYLE;        //스타일코드
    public String CD_COLOR;        //칼라코드
    public String CD_SIZE;        //사이즈 코드
    public String CD_UID;        //RFIDUID
    public String CD_WAREHOUSE;
    public String CD_SERVERBILL;
    public String YN_CHECK;
}
