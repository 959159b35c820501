package com.ixmenex.fnf.formV2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;

import java.util.Iterator;

class Form_Shop_Return_Regist_v2$7$1 extends UsAsync.OnExecuteCallback<JsonArray> {
    final Form_Shop_Return_Regist_v2$7 owner;
    final UsListView listView;

    Form_Shop_Return_Regist_v2$7$1(Form_Shop_Return_Regist_v2$7 owner, UsListView listView) {
        super();
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute() {
        // The list is emptied before fetching so that rows from an earlier date range are not
        // mixed in. A null result leaves it empty.
        this.listView.clear();
    }

    @Override
    public JsonArray doInBackground() throws UsRetrofit.ResponseException {
        return DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(this.owner.dv.getFromDateText(), this.owner.dv.getToDateText(), null).execute();
    }

    @Override
    protected void onPostExecute(JsonArray result) {
        if (result != null) {
            Iterator<JsonElement> iterator = result.iterator();

            while(iterator.hasNext()) {
                JsonElement js = iterator.next();
                Row row = this.listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(js, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(js, "CD_BILL");
                row.cell(DefHeader.DS_BILL).setText(js, "DS_BILL");
                // Several JSON keys differ from the header names: QTY fills QT, TP_BILL fills TP,
                // and YN_RFID fills TP_PRODUCT.
                row.cell(DefHeader.QT).setText(js, "QTY");
                row.cell(DefHeader.TP).setText(js, "TP_BILL");
                row.cell(DefHeader.DS_WORK).setText(js, "DS_WORK");
                row.cell(DefHeader.DT_TARGET).setText(js, "DT_TARGET");
                row.cell(DefHeader.CD_TARGET).setText(js, "CD_TARGET");
                row.cell(DefHeader.DS_TARGET).setText(js, "DS_TARGET");
                row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(js);
                row.cell(DefHeader.TP_PRODUCT).setText(js, "YN_RFID");
            }

            // The adapter is notified once, after all rows are added, not once per row.
            this.listView.notifyDataSetChanged();
        }

    }
}
