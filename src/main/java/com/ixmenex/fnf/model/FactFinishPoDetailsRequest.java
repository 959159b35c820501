package com.ixmenex.fnf.model;

import com.ixmenex.common.domain.UsList;

//공장 완제품 상세 참조 전송용
public class FactFinishPoDetailsRequest {
    public String CD_SUPPLIER;
    public UsList<String> CD_PONUMS;    // PO번호 다중

    /**
     * Only the PO list is created here, so CD_SUPPLIER stays null until set.
     */
    public FactFinishPoDetailsRequest(){
        CD_PONUMS = new UsList<>();
    }
}
