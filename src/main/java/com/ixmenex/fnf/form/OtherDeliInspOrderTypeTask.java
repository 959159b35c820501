/*
 * Loads the choices for the layout's order-type spinner. All three type lists are emptied first. A
 * blocking request with the form's OTHER_TYPE and the date range then fills exactly one of them.
 * On success the spinner data is rebuilt and the spinner is opened, so the lists not matching
 * OTHER_TYPE end up empty.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

import retrofit2.Response;

class OtherDeliInspOrderTypeTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspOrderLayoutListener orderLayout;

    OtherDeliInspOrderTypeTask(OtherDeliInspOrderLayoutListener orderLayout) {
        this.orderLayout = orderLayout;
    }

    protected void onPreExecute() {
        this.orderLayout.CDS_ENTER_TYPE.clear();
        this.orderLayout.CDS_DELIVERY_TYPE.clear();
        this.orderLayout.CDS_RETURN_TYPE.clear();
    }

    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The dates are read as text from dv when the request is built.
        Response<Apply<UsList<CDS>>> response = Rest.USUNG_WMS.wms_otherInOut_getOtherType(this.orderLayout.form.OTHER_TYPE, this.orderLayout.dv.getFromDateText(), this.orderLayout.dv.getToDateText()).execute();
        if (response.isSuccessful()) {
            Apply<UsList<CDS>> apply = (Apply) response.body();
            if (apply.YN_APPLY) {
                // OTHER_TYPE "1" fills CDS_ENTER_TYPE and "2" fills CDS_DELIVERY_TYPE; any other
                // value falls through to CDS_RETURN_TYPE.
                if (this.orderLayout.form.OTHER_TYPE.equals("1")) {
                    this.orderLayout.CDS_ENTER_TYPE.addAll(apply.INFO);
                } else if (this.orderLayout.form.OTHER_TYPE.equals("2")) {
                    this.orderLayout.CDS_DELIVERY_TYPE.addAll(apply.INFO);
                } else {
                    this.orderLayout.CDS_RETURN_TYPE.addAll(apply.INFO);
                }
            } else {
                UsToast.show(this.orderLayout.form.root, apply.DS_MSG);
            }
        } else {
            UsToast.showErrorBody(this.orderLayout.form.root, response);
        }
        // The flag is true only for a successful HTTP status with YN_APPLY set, matching the
        // branch that filled a list.
        return Boolean.valueOf(response.isSuccessful() && ((Apply) response.body()).YN_APPLY);
    }

    protected void onPostExecute(Boolean result) {
        if (result != null && result.booleanValue()) {
            this.orderLayout.changeOrderTypeSpinnerData();
            // The spinner is opened right after its data changes, so the user chooses from the
            // freshly loaded types.
            this.orderLayout.spnOrderType.performClick();
        }
    }
}
