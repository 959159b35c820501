package com.ixmenex.fnf.model;

public class WmsInventoryMst {
    public String CD_COMPANY;	//회사코드
    public String CD_BILL;		//조사번호
    public String TP_INVENTORY;	//전산기초수불
    public String TP_ORDER;		//구분
    public String DS_REMARK;		//비고
    public String DS_TRANS;		//CPOS전송여부
    public String DS_ZONE;		//조사존
    public String DT_BILL;		//조사일자
    public String DT_TRANS;		//CPOS전송일자

    //통신 관련 컬럼 START
    public String CD_WAREHOUSE;
    public String CD_DEPART;
    /**
     * For example, request number 123 gives "123W"; with no request the value is "000000000".
     */
    public String CD_ORDER;			//주문번호(서버) 기본:000000000/ 도입요청번호:	요청번호+'W'
    public String CD_SERVERBILL;
    public String YN_TRANS;
    public String DT_ORDER;
    public String DT_ORDERTIME;
    public String YN_EQUALS;
    //통신 관련 컬럼 END
}
