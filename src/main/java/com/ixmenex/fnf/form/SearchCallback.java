/*
 * Looks up past inspection transactions for the date range chosen in SearchDialogListener and adds
 * them to the dialog's list. Each JSON element becomes one row, and the element itself is kept as
 * the row's tag so the whole record travels with the row. SearchDialogListener later hands the
 * selected row to form.loadWorkBill. A null result does nothing, and an empty array shows a toast.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;

import java.io.IOException;

class SearchCallback extends UsAsync.OnExecuteCallback<JsonArray> {
    
    final SearchDialogListener parent;
    final UsListView listView;
    
    SearchCallback(SearchDialogListener parent, UsListView aListView) {
        this.parent = parent;
        listView = aListView;
    }
    
    @Override
    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The from and to dates come from the range-mode date view, and the third argument is
        // passed as the literal "%".
        return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION
            .getTransList(parent.dv.getFromDateText(), parent.dv.getToDateText(), "%")
            .execute();
    }
    
    @Override
    protected void onPostExecute(JsonArray jsonArray) {
        // Null ends the callback with no message.
        if (jsonArray == null) return;
        
        // With an empty array, no rows are added and only a toast appears.
        if (jsonArray.size() == 0)
            UsToast.show(parent.form.root, R.string.msg_empty_found);
        else {
            for (JsonElement element : jsonArray) {
                Row row = listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(DefRest.getString(element, "DT_BILL"));
                row.cell(DefHeader.CD_BILL).setText(DefRest.getString(element, "CD_BILL"));
                // Server field names map to different columns: CD_PONUM goes into CD_TARGET,
                // titled as the PO number, and NO_BILL_SEQ into DS_TARGET, titled as the work
                // order.
                row.cell(DefHeader.CD_TARGET).setText(DefRest.getString(element, "CD_PONUM"));
                row.cell(DefHeader.DS_TARGET).setText(DefRest.getString(element, "NO_BILL_SEQ"));
                row.cell(DefHeader.TP_WORK).setText(DefRest.getString(element, "TP_WORK"));
                // QTY is read as an int and written with setIntText, unlike the other columns,
                // which are written as text.
                row.cell(DefHeader.QTY).setIntText(DefRest.getInt(element, "QTY"));
                
                // Keeps the raw JSON on the row so fields without a column stay available to
                // whoever handles the selected row.
                row.setTag(element);
            }
    
            listView.notifyDataSetChanged();
        }
    }
}
