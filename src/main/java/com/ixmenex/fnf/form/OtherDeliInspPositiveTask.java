/*
 * Loads the inspection detail for the row picked in the OtherDeliInspLayoutListener dialog into
 * the form. form.onCustomerDepartChanged runs first. The row's tagged WmsOtherInOutMst is then
 * sent to wms_otherInOut_getInspectionDetail, and the returned INFO is appended to form.mBillList.
 * On success, entry 0 of mBillList fills the date, the target-quantity text, the customer, the
 * bill code and OTHER_TYPE. The first field's button is then disabled, the form is locked and its
 * list is redrawn.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

class OtherDeliInspPositiveTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspLayoutListener outer;
    final Row row;

    OtherDeliInspPositiveTask(OtherDeliInspLayoutListener outer, Row row) {
        this.outer = outer;
        this.row = row;
    }

    @Override
    protected void onPreExecute() {
        // Called before the request starts; onPostExecute later reads index 0 of mBillList as the
        // loaded detail.
        outer.form.onCustomerDepartChanged();
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The tag is the WmsOtherInOutMst that OtherDeliInspDateButtonTask set on the row.
        Call<Apply<WmsOtherInOutMst>> sqlCallList = Rest.USUNG_WMS.wms_otherInOut_getInspectionDetail(row.<WmsOtherInOutMst>getTag());
        Response<Apply<WmsOtherInOutMst>> response = sqlCallList.execute();
        if (response.isSuccessful()) {
            Apply<WmsOtherInOutMst> apply = response.body();
            if (!apply.YN_APPLY) {
                return false;
            } else {
                outer.form.mBillList.add(apply.INFO);
            }
        } else {
            UsToast.showErrorBody(outer.form.root, response);
        }
        // True only when the HTTP call succeeds and YN_APPLY is set; any other result leaves the
        // form unchanged in onPostExecute.
        return response.isSuccessful() && response.body().YN_APPLY;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean != null && aBoolean) {
            WmsOtherInOutMst item = outer.form.mBillList.get(0);
            outer.form.mDvBill.setDate(item.DT_RFID);
            outer.form.mEtFirst.setText("지시 총 수량 : " + outer.form.calculateTargetQty(null));
            outer.form.mEtSecond.setCDSConlon(new CDS(item.CD_CUSTOMER, item.DS_CUSTOMER));
            outer.form.mEtThird.setText(item.CD_BILL);
            // OTHER_TYPE is replaced by the loaded bill's own TP_OTHER, overriding the value taken
            // from the radio buttons during the list load.
            outer.form.OTHER_TYPE = item.TP_OTHER;
            outer.form.mEtFirst.setButtonEnabled(false);
            outer.form.lockingState(true);
            outer.form.mListView.reDraw();
        }
    }
}
