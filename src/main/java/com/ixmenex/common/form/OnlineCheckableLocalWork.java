package com.ixmenex.common.form;

import android.content.Context;

import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.views.listview.Row;

import java.io.IOException;

/**
 * 서버 기준 전송 확인이 되는 로컬 작업
 */
public interface OnlineCheckableLocalWork extends LocalWork, OnlineCheckable {

    /** 전송 현황 조회 전에 기간 내 전송 여부를 확인 */
    default void onTransedCheck(Context context, String dtFrom, String dtTo) throws IOException {
    }

    /** 전송된 전표의 서버 전송 취소 */
    boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException;

    /** 미전송 전표의 로컬 삭제 */
    boolean onTransRequestDeleteLocal(Context context, UsList<Row> rows) throws IOException;

    /** 선택된 전표를 YN_TRANS 로 나누어 전송된 것은 전송 취소, 나머지는 로컬 삭제 */
    @Override
    default boolean onTransDeleteButtonClicked(Context context, RowList rowList) throws IOException {
        UsList<Row> online = new UsList<>();
        UsList<Row> local = new UsList<>();
        for (Row row : rowList) {
            if ("Y".equals(row.cell(DefHeader.YN_TRANS).getText())) online.add(row);
            else local.add(row);
        }
        boolean success = true;
        if (!online.isEmpty()) success = onTransRequestCancelOnline(context, online);
        if (!local.isEmpty()) success = onTransRequestDeleteLocal(context, local) && success;
        return success;
    }
}
