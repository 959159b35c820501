/*
 * Loads the choices for the layout's customer spinner. Both customer code lists are emptied first.
 * A blocking request with the form's OTHER_TYPE and the date range then fills one of them, and on
 * success the spinner data is rebuilt and the spinner is opened.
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

class OtherDeliInspCustomerTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspOrderLayoutListener orderLayout;

    OtherDeliInspCustomerTask(OtherDeliInspOrderLayoutListener orderLayout) {
        this.orderLayout = orderLayout;
    }

    protected void onPreExecute() {
        this.orderLayout.CDS_ENTER_CUST.clear();
        this.orderLayout.CDS_DELI_CUST.clear();
    }

    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The from and to dates are read as text from dv when the request is built, so they
        // reflect the range shown at that moment.
        Response<Apply<UsList<CDS>>> response = Rest.USUNG_WMS.wms_otherInOut_getCustomer(this.orderLayout.form.OTHER_TYPE, this.orderLayout.dv.getFromDateText(), this.orderLayout.dv.getToDateText()).execute();
        if (response.isSuccessful()) {
            Apply<UsList<CDS>> apply = (Apply) response.body();
            if (apply.YN_APPLY) {
                // Only OTHER_TYPE "1" fills CDS_ENTER_CUST; every other value fills CDS_DELI_CUST,
                // so after a run at least one of the two lists stays empty.
                if (this.orderLayout.form.OTHER_TYPE.equals("1")) {
                    this.orderLayout.CDS_ENTER_CUST.addAll(apply.INFO);
                } else {
                    this.orderLayout.CDS_DELI_CUST.addAll(apply.INFO);
                }
            } else {
                UsToast.show(this.orderLayout.form.root, apply.DS_MSG);
            }
        } else {
            UsToast.showErrorBody(this.orderLayout.form.root, response);
        }
        // The flag is true only when the HTTP status is successful and YN_APPLY is set, which is
        // exactly the case where a list was filled.
        return Boolean.valueOf(response.isSuccessful() && ((Apply) response.body()).YN_APPLY);
    }

    protected void onPostExecute(Boolean result) {
        if (result != null && result.booleanValue()) {
            this.orderLayout.changeCustomerSpinnerData();
            // The spinner is opened right after its data is rebuilt, so the user picks from the
            // freshly loaded customers.
            this.orderLayout.spnCustomer.performClick();
        }
    }
}
