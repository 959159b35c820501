package com.ixmenex.common.domain;

import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.views.listview.Row;

import java.util.Collection;

/**
 * <pre>
 * File : RowList.java
 * Desc : 리스트뷰 Row 리스트
 * </pre>
 */
public class RowList extends UsList<Row> {

    /**
     * Row 검색 조건
     */
    public interface OnSearchListener extends UsList.IfMatched<Row> {
    }

    public RowList() {
    }

    public RowList(Collection<? extends Row> rows) {
        super(rows);
    }

    /**
     * 조건이 일치하는 첫번째 Row, 없으면 null
     */
    public Row row(Function.P1<Row, Boolean> filter) {
        return find(filter);
    }
}
