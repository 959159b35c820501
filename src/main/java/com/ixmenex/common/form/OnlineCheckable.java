package com.ixmenex.common.form;

import android.content.Context;

import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.views.recycler.model.WorkCheckItem;

/**
 * 서버 기준으로 전송 여부를 확인할 수 있는 작업 (업무전송체크)
 */
public interface OnlineCheckable {

    String getBusinessName();

    int getWorkNameRes();

    /** 기간 내 로컬 전표 목록. null 이면 확인하지 않는다. */
    default CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String dtFrom, String dtTo) {
        return null;
    }

    /** 로컬(local)과 서버(online) 전표를 비교해 로컬 전송 상태를 맞추고 결과를 checkItem 에 적는다. */
    default WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork local, WorkCheckItem checkItem, CheckOnlineWork online) {
        return checkItem;
    }

    /** 업무전송체크 화면에 표시할지 */
    default boolean onVisibleWorkCheck() {
        return true;
    }
}
