/*
 * Loads PO numbers into PoNumDialogListener's single-select list through StaticQueryService. The
 * list is emptied first, and the dialog's text is sent as the search value. Each JSON element
 * becomes one row: the visible PO number plus the hidden completion flag, supplier code and
 * supplier description columns. The dialog's positive button reads those hidden columns. An empty
 * result opens a notice dialog instead of filling rows.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import static com.ixmenex.common.form.DefHeader.CD_PROD;
import static com.ixmenex.common.form.DefHeader.CD_SUPPLIER;
import static com.ixmenex.common.form.DefHeader.DS_SUPPLIER;
import static com.ixmenex.common.form.DefHeader.YN_CONFIRM;

class PoNumCallback extends UsAsync.OnExecuteCallback<JsonArray> {
    
    final PoNumDialogListener parent;
    final UsListView listView;
    
    PoNumCallback(PoNumDialogListener parent, UsListView aListView) {
        this.parent = parent;
        listView = aListView;
    }
    
    /**
     * Clearing first keeps repeated searches, including the automatic one when the dialog opens,
     * from piling up rows.
     */
    @Override
    protected void onPreExecute() { listView.clear(); }
    
    @Override
    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Whitespace-only input becomes ""; other text is passed unchanged.
        String po_num = StringUtils.isBlank(parent.etPoNum.getText()) ? "" : parent.etPoNum.getText();
        return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION
            .getPoInfo(po_num)
            .execute();
    }
    
    @Override
    protected void onPostExecute(JsonArray jsonArray) {
        if (jsonArray == null) return;
        
        // The notice dialog has only a confirm button, and the list stays empty.
        if (jsonArray.size() == 0)
            UsDlgSimple.build(parent.form.root).setTitle(R.string.text_notice)
                .setMsg(R.string.msg_no_po_information_downloaded).removeNegativeButton().show();
        else {
            for (JsonElement element : jsonArray) {
                Row row = listView.newRow();
                // JSON field names differ from the column names: CD_PONUM goes into CD_PROD and
                // YN_COMPLETE into YN_CONFIRM. CD_PROD is the column that PoNumDialogListener
                // passes to the form.
                row.cell(CD_PROD).setText(DefRest.getString(element, "CD_PONUM"));
                row.cell(YN_CONFIRM).setText(DefRest.getString(element, "YN_COMPLETE"));
                row.cell(CD_SUPPLIER).setText(DefRest.getString(element, "CD_SUPPLIER"));
                row.cell(DS_SUPPLIER).setText(DefRest.getString(element, "DS_SUPPLIER"));
            }
            
            // A single refresh after the loop covers all added rows.
            listView.notifyDataSetChanged();
        }
    }
}
