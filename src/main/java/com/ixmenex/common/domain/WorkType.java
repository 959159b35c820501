package com.ixmenex.common.domain;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

/**
 * <pre>
 * File : WorkType.java
 * Desc : 작업 유형 (코드, 표시, TP_WORK)
 * </pre>
 */
public class WorkType extends CDS {

    /** null 이면 유형 구분 없음 */
    public TpWork TP_WORK;

    /**
     * 작업 유형 조회 결과 한 줄 (CD_WORK, DS_WORK, TP_WORK)
     */
    public WorkType(JsonElement json) {
        super(json, "CD_WORK", "DS_WORK");
        String tpWork = DefRest.getStringIfNotNull(json, "TP_WORK");
        TP_WORK = tpWork != null ? TpWork.valueOf(tpWork) : null;
    }

    /**
     * 상태 저장용 JSON (Gson 으로 다시 WorkType 으로 읽음)
     */
    public JsonElement getJsonElement() {
        return new Gson().toJsonTree(this);
    }
}
