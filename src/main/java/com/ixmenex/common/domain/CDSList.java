package com.ixmenex.common.domain;

/**
 * <pre>
 * File : CDSList.java
 * Desc : 코드/표시 (CDS) 리스트
 * </pre>
 */
public class CDSList extends UsList<CDS> {
}
