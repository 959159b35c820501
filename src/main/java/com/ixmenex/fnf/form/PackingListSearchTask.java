/*
 * Loads the packing lists for the date range of the listener's date view into the dialog's list.
 * The list is cleared before the query, then one row is added per returned record, with each JSON
 * field copied into its column. CD_GROUPPO, CD_NATION and DS_INDIVIDUALPO go into the hidden TEMP0
 * to TEMP2 columns, which onPositiveBtnClick reads to build the bill key.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;

import java.util.Iterator;

class PackingListSearchTask extends UsAsync.OnExecuteCallback<JsonArray> {
    final PackingListLayoutListener outer;
    final UsListView listView;
    PackingListSearchTask(PackingListLayoutListener outer, UsListView listView) {

        this.outer = outer;
        this.listView = listView;
    }

    protected void onPreExecute() {
        // Clearing first keeps rows from an earlier search from staying when the new search
        // returns nothing or fails.
        this.listView.clear();
    }

    public JsonArray doInBackground() throws UsRetrofit.ResponseException {
        // The dates are read when the task runs, so they are whatever range is selected at the
        // moment the button is pressed.
        return StaticQueryService.FACT_PACKING_REGIST.getPackingList(outer.dv.getFromDateText(), outer.dv.getToDateText()).execute();
    }

    protected void onPostExecute(JsonArray array) {
        // A null result leaves the list empty, because onPreExecute has already cleared it.
        if (array != null) {
            Iterator elementIterator = array.iterator();

            while(elementIterator.hasNext()) {
                JsonElement e = (JsonElement)elementIterator.next();
                Row row = this.listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(e, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(e, "CD_BILL");
                // The server's DT_ENTER field fills the hidden incoming-plan-date column.
                row.cell(DefHeader.DT_TARGET).setText(e, "DT_ENTER");
                row.cell(DefHeader.TP_ASSORT).setText(e, "TP_ASSORT");
                row.cell(DefHeader.CD_ASSORT).setText(e, "CD_ASSORT");
                row.cell(DefHeader.DS_BILL).setText(e, "DS_BILL");
                row.cell(DefHeader.QT).setText(e, "QTY");
                row.cell(DefHeader.CD_PROD).setText(e, "DS_STYLE");
                row.cell(DefHeader.TEMP0).setText(e, "CD_GROUPPO");
                row.cell(DefHeader.TEMP1).setText(e, "CD_NATION");
                row.cell(DefHeader.TEMP2).setText(e, "DS_INDIVIDUALPO");
            }

            this.listView.notifyDataSetChanged();
        }

    }
}
