package com.ixmenex.common.domain;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * File : CDSList.java
 * Desc : 코드/표시 (CDS) 리스트
 * </pre>
 */
public class CDSList extends UsList<CDS> {

    /**
     * 코드(type CODE) 또는 표시(DISPLAY)가 value 인 첫번째 CDS, 없으면 null
     */
    public CDS get(CDS.Type type, String value) {
        return find(cds -> StringUtils.equals(cds.get(type), value));
    }
}
