package com.ixmenex.fnf.model;

//공통코드 관련모델
public class ViewRfidStockCode {
    /**
     * A code group and its Korean name. Both are null until set.
     */
    public String TBLCODE;    //코드(그룹)
    public String NAME_KOR;    //한글코드(그룹)
}
