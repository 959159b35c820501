/*
 * Cancels whole orders. Each entry of the cancel list gets RESULT_ST "A", and the list is sent in
 * one blocking status-update call. The call counts as done only when the server applies it and
 * returns an empty INFO list. In that case, rows whose CD_TARGET text equals a cancelled INOUT_NO
 * are removed from the selected list view and from the layout's search list, and the matching
 * bills leave mBillList. A toast is then shown and the date view's button is pressed.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

class OtherDeliInspOrderCancelTask extends UsAsync.OnExecuteCallback<Boolean> {
    /**
     * Set from INFO only when the server applies the update; otherwise it stays null, and the
     * result check never reads it because YN_APPLY is tested first.
     */
    UsList<WmsOtherInOutMst> successList;
    final OtherDeliInspOrderLayoutListener orderLayout;
    final UsList cancelList;
    final UsListView listView;

    OtherDeliInspOrderCancelTask(OtherDeliInspOrderLayoutListener orderLayout, UsList usList, UsListView usListView) {
        this.orderLayout = orderLayout;
        this.cancelList = usList;
        this.listView = usListView;
    }

    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The status is changed on the entries themselves before the request, so they keep "A"
        // even if the call fails.
        this.cancelList.loop(wmsOtherInOutMst -> ((WmsOtherInOutMst) wmsOtherInOutMst).setRESULT_ST("A"));
        Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_updateStatus(this.cancelList).execute();
        if (response.isSuccessful()) {
            Apply<UsList<WmsOtherInOutMst>> apply = (Apply) response.body();
            if (apply.YN_APPLY) {
                this.successList = (UsList) apply.INFO;
            } else {
                UsToast.show(this.orderLayout.form.root, apply.DS_MSG);
            }
        } else {
            UsToast.showErrorBody(this.orderLayout.form.root, response);
        }
        boolean result = false;
        if (response.isSuccessful() && ((Apply) response.body()).YN_APPLY) {
            // A non-empty INFO list makes the result false; for example, one returned entry gives
            // size 1, and no rows are removed.
            result = this.successList.size() == 0;
        }
        return Boolean.valueOf(result);
    }

    protected void onPostExecute(Boolean result) {
        if (result != null && result.booleanValue()) {
            // The row lookups run only when at least one of the two list views has rows.
            if (this.listView.rows().size() > 0 || this.orderLayout.searchListView.rows().size() > 0) {
                Iterator it = this.cancelList.iterator();
                while (it.hasNext()) {
                    final WmsOtherInOutMst mst = (WmsOtherInOutMst) it.next();
                    Row row = this.listView.row(listRow -> StringUtils.equals(listRow.cell(DefHeader.CD_TARGET).getText(), mst.INOUT_NO));
                    if (row != null) {
                        // The object removed from mBillList is the row's tag, not the cancel-list
                        // entry.
                        this.orderLayout.form.mBillList.remove((WmsOtherInOutMst) row.getTag());
                        this.listView.removeRow(row);
                    }
                    Row row2 = this.orderLayout.searchListView.row(listRow -> StringUtils.equals(listRow.cell(DefHeader.CD_TARGET).getText(), mst.INOUT_NO));
                    if (row2 != null) {
                        this.orderLayout.searchListView.removeRow(row2);
                    }
                }
            }
            UsToast.show(this.orderLayout.form.root, "취소 됐습니다. 지시 정보 조회 중입니다...");
            this.listView.notifyDataSetChanged();
            // The search list view is not refreshed here; pressing the date view's button follows
            // the list updates instead.
            this.orderLayout.dv.performButtonClick();
        }
    }
}
