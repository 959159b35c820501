/*
 * Fetches orders for the form's OTHER_TYPE, the current order type and customer codes, and the
 * date range, and fills the layout's search list view with one row per order. The list is emptied
 * before the request. Each row shows the customer code and name, INOUT_NO as CD_TARGET, the total
 * target quantity and a product summary, and keeps the order as its tag for the cancel and check
 * steps. The view is refreshed only after an applied response.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Info_CodesQtyTarget;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.io.IOException;
import java.util.Iterator;

import retrofit2.Response;

class OtherDeliInspOrderSearchTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspOrderLayoutListener orderLayout;

    OtherDeliInspOrderSearchTask(OtherDeliInspOrderLayoutListener orderLayout) {
        this.orderLayout = orderLayout;
    }

    protected void onPreExecute() {
        this.orderLayout.searchListView.clear();
    }

    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // CURRENT_CD_INOUTB and CURRENT_CD_CUSTOMER are dereferenced here, so both must be set
        // before the search starts or getCode throws.
        Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_getOrderList(this.orderLayout.form.OTHER_TYPE, this.orderLayout.CURRENT_CD_INOUTB.getCode(), this.orderLayout.CURRENT_CD_CUSTOMER.getCode(), this.orderLayout.dv.getFromDateText(), this.orderLayout.dv.getToDateText()).execute();
        boolean isResult = false;
        if (response.isSuccessful()) {
            Apply<UsList<WmsOtherInOutMst>> apply = (Apply) response.body();
            if (apply.YN_APPLY) {
                Iterator it = ((UsList) apply.INFO).iterator();
                while (it.hasNext()) {
                    WmsOtherInOutMst mst = (WmsOtherInOutMst) it.next();
                    Row row = this.orderLayout.searchListView.newRow();
                    row.cell(DefHeader.CD_CUSTOMER).setText(mst.CD_CUSTOMER);
                    row.cell(DefHeader.DS_CUSTOMER).setText(mst.DS_CUSTOMER);
                    row.cell(DefHeader.CD_TARGET).setText(mst.INOUT_NO);
                    // The quantity is the sum of QT_TARGET over the products' INFO; for example,
                    // products of 3 and 5 give 8.
                    row.cell(DefHeader.QT_TARGET).setIntText(mst.DET.PRODUCTS.sum(scs -> ((Info_CodesQtyTarget) scs.INFO).QT_TARGET));
                    // The summary is the first product's CD_STYLE, plus a suffix carrying the
                    // remaining count when there is more than one product; for example, three
                    // products show the first style and 2.
                    String sb = ((Scs) ((UsList) mst.DET.PRODUCTS).get(0)).CD_STYLE + (((UsList) mst.DET.PRODUCTS).size() > 1 ? "외 " + (((UsList) mst.DET.PRODUCTS).size() - 1) + "건" : "");
                    row.cell(DefHeader.DS_PROD_INFO).setText(sb);
                    // The tag is the order object itself, which later lets cancel steps match rows
                    // back to entries in mBillList.
                    row.setTag(mst);
                }
            } else {
                UsToast.show(this.orderLayout.form.root, apply.DS_MSG);
            }
        } else {
            UsToast.showErrorBody(this.orderLayout.form.root, response);
        }
        // Rows may already have been added before this check, but the view is only notified when
        // the flag is true.
        if (response.isSuccessful() && ((Apply) response.body()).YN_APPLY) {
            isResult = true;
        }
        return Boolean.valueOf(isResult);
    }

    protected void onPostExecute(Boolean result) {
        if (result != null && result.booleanValue()) {
            this.orderLayout.searchListView.notifyDataSetChanged();
        }
    }
}
