/*
 * Searches the server for PO numbers that match the dialog's text field and lists them.
 * onPreExecute empties the list, doInBackground sends the text, and onPostExecute adds one row per
 * result with the PO number in the CD_PROD column. PoDetailsCallback later reads that column from
 * the checked rows.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.model.FactFinishedPoInfo;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

import static com.ixmenex.common.form.DefHeader.CD_PROD;

class PoInfoCallback extends UsAsync.OnExecuteCallback<UsList<FactFinishedPoInfo>> {
    
    final PoDetailDialogListener parent;
    final UsListView listView;
    
    PoInfoCallback(PoDetailDialogListener parent, UsListView aListView) {
        this.parent = parent;
        listView = aListView;
    }
    
    @Override
    public UsList<FactFinishedPoInfo> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Blank or whitespace-only input is sent as ""; any other text is sent unchanged, without
        // trimming. For example, "  " becomes "" and " A1" stays " A1".
        String po_num = StringUtils.isBlank(parent.etPoNum.getText()) ? "" : parent.etPoNum.getText();
        Response<Apply<UsList<FactFinishedPoInfo>>> response = Rest.USUNG_FACT.fact_finish_product_getPoInfo(po_num).execute();
        if (response.isSuccessful()) {
            Apply<UsList<FactFinishedPoInfo>> apply = response.body();
            // A rejected request shows the server's DS_MSG; an HTTP failure shows the error body.
            // Both return null.
            if (apply.YN_APPLY) return apply.INFO;
    
            UsToast.show(parent.form.root, apply.DS_MSG);
        } else UsToast.showErrorBody(parent.form.root, response);
        
        return null;
    }
    
    @Override
    protected void onPreExecute() {
        listView.clear();
    }
    
    @Override
    protected void onPostExecute(UsList<FactFinishedPoInfo> list) {
        // On failure the list stays empty, because onPreExecute already cleared it.
        if ( list == null ) return;
        
        for (FactFinishedPoInfo bean : list) {
            listView.newRow().cell(CD_PROD).setText(bean.CD_PONUM);
        }
        // The view is refreshed once, after every row is added.
        listView.notifyDataSetChanged();
    }
}
