/*
 * Cancels the checked state of selected order rows. For each row in the given row list that is
 * still shown in the list view, it finds the matching bill in the form's mBillList by INOUT_NO,
 * REF_NO and INOUT_TCD, sets its status to "WORK_CANCEL" and collects it in the cancel list. It
 * then sends that list in one blocking Retrofit status-update call. When the result is true, the
 * collected bills leave mBillList and each row moves back to the layout's search list, and both
 * list views are refreshed in every case.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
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

class OtherDeliInspCheckCancelTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspOrderLayoutListener orderLayout;
    final UsList cancelList;
    final UsListView listView;
    final RowList rowList;

    OtherDeliInspCheckCancelTask(OtherDeliInspOrderLayoutListener orderLayout, RowList rowList, UsListView usListView, UsList usList) {
        this.orderLayout = orderLayout;
        this.rowList = rowList;
        this.listView = usListView;
        this.cancelList = usList;
    }

    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        Iterator it = this.rowList.iterator();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Rows whose tag equals no tag in the list view are skipped, so only rows still
            // displayed are cancelled.
            if (this.listView.rows().row(listRow -> listRow.getTag().equals(row.getTag())) != null) {
                final WmsOtherInOutMst tag = (WmsOtherInOutMst) row.getTag();
                WmsOtherInOutMst mDet = this.orderLayout.form.mBillList.find(wmsOtherInOutMst -> StringUtils.equals(wmsOtherInOutMst.INOUT_NO, tag.INOUT_NO) && StringUtils.equals(wmsOtherInOutMst.REF_NO, tag.REF_NO) && StringUtils.equals(wmsOtherInOutMst.INOUT_TCD, tag.INOUT_TCD));
                // Bills not found in mBillList, or whose RESULT_ST is null, are left unchanged and
                // are not sent.
                if (!(mDet == null || mDet.getRESULT_ST() == null)) {
                    mDet.setRESULT_ST("WORK_CANCEL");
                    this.cancelList.add(mDet);
                }
            }
        }
        // The request is sent even when no bill was added to the cancel list.
        Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_updateStatus(this.cancelList).execute();
        if (response.isSuccessful()) {
            Apply<UsList<WmsOtherInOutMst>> apply = (Apply) response.body();
            // A successful HTTP status with YN_APPLY false still yields false, and the server's
            // DS_MSG is shown instead of the error body.
            if (apply.YN_APPLY) {
                return Boolean.valueOf(true);
            }
            UsToast.show(this.orderLayout.form.root, apply.DS_MSG);
        } else {
            UsToast.showErrorBody(this.orderLayout.form.root, response);
        }
        return Boolean.valueOf(false);
    }

    protected void onPostExecute(Boolean result) {
        if (result != null && result.booleanValue()) {
            this.cancelList.loop(wmsOtherInOutMst -> this.orderLayout.form.mBillList.remove(wmsOtherInOutMst));
            Iterator it = this.rowList.iterator();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A row is re-added only when no search row has the same CD_TARGET text, so moving
                // rows back never creates duplicates by that key.
                if (this.orderLayout.searchListView.rows(DefHeader.CD_TARGET, row.cell(DefHeader.CD_TARGET).getText()).size() == 0) {
                    this.orderLayout.searchListView.newRow(row);
                }
                this.listView.removeRow(row);
                // The Check cell is set to "F" after the move, so the row no longer shows as
                // checked.
                row.cell(DefHeader.Check).setText("F");
            }
        }
        this.listView.notifyDataSetChanged();
        this.orderLayout.searchListView.notifyDataSetChanged();
    }
}
