/*
 * Downloads details for the PO numbers checked in PoDetailDialogListener. onPreExecute copies each
 * checked row's PO number into the request, doInBackground posts it and keeps the returned maximum
 * count, and onPostExecute passes the list, that count and the dialog's first PO field to
 * form.downloadPoInformation. A null result means the failure was already reported, and nothing
 * further happens.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.model.FactFinishPoDetailsRequest;
import com.ixmenex.fnf.model.FactFinishedPoInfo;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

import retrofit2.Response;

import static com.ixmenex.common.form.DefHeader.CD_PROD;

class PoDetailsCallback extends UsAsync.OnExecuteCallback<UsList<FactFinishedPoInfo>> {
    
    final PoDetailDialogListener parent;
    final RowList rows;
    
    FactFinishPoDetailsRequest request = new FactFinishPoDetailsRequest();
    /**
     * Assigned only when the server accepts the request; a failed request returns null, so the
     * value 0 never reaches the form.
     */
    int maxCount = 0;
    
    PoDetailsCallback(PoDetailDialogListener parent, RowList rows) {
        this.parent = parent;
        this.rows = rows;
    }
    
    @Override protected void onPreExecute() {
        // Each row's CD_PROD cell holds a PO number written by PoInfoCallback. For example, two
        // checked rows give two entries in CD_PONUMS, in row order.
        for (Row row : rows) request.CD_PONUMS.add(row.cell(CD_PROD).getText());
    }
    
    @Override
    public UsList<FactFinishedPoInfo> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        Response<Apply<UsList<FactFinishedPoInfo>>> response = Rest.USUNG_FACT.fact_finish_product_getPoDetails(request).execute();
        
        if (response.isSuccessful()) {
            Apply<UsList<FactFinishedPoInfo>> apply = response.body();
            if (apply.YN_APPLY) {
                // The server returns the maximum count in the message field
                maxCount = Integer.parseInt(apply.DS_MSG);
                return apply.INFO;
            }
    
            // On a rejected request, DS_MSG is shown as text instead of being parsed as a number.
            UsToast.show(parent.form.root, apply.DS_MSG);
        } else UsToast.showErrorBody(parent.form.root, response);
    
        return null;
    }
    
    @Override protected void onPostExecute(UsList<FactFinishedPoInfo> infoList) {
        // Null covers both the rejected and the HTTP-error case; each was already shown as a
        // toast.
        if (infoList == null) return;
        
        parent.form.downloadPoInformation(maxCount, infoList, parent.firstPopupPoNum);
    }
}
