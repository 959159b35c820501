package com.ixmenex.fnf.model;

import com.ixmenex.common.domain.UsList;

//Request: 공장제품 다운로드 시 전송용
public class FactDownloadSearchRequest {
    public UsList<String> SEASONS;  // 시즌코드 다중
    public String CD_STYLE; // 품번

    /**
     * Starts with an empty season list and an empty style, so a fresh request carries no null
     * fields.
     */
    public FactDownloadSearchRequest(){
        SEASONS = new UsList<>();
        CD_STYLE = "";
    }
}
