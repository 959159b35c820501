package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;

class BillListLoader extends UsAsync.OnExecuteCallback<JsonArray>
{
    final Form_Shop_Return_Regist_bill_search owner;
    final UsListView listView;

    BillListLoader(Form_Shop_Return_Regist_bill_search owner, UsListView listView)
    {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute()
    {
        // The list is cleared before the query, so old rows are gone even if the new search
        // returns nothing or fails.
        listView.clear();
    }

    @Override
    public JsonArray doInBackground() throws UsRetrofit.ResponseException
    {
        // Searches the from/to date range of the dialog's date view. The third filter is left
        // null.
        return DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(owner.dv.getFromDateText(), owner.dv.getToDateText(), null).execute();
    }

    @Override
    protected void onPostExecute(JsonArray result)
    {
        // On a null result the list stays empty, because it was already cleared.
        if (result != null)
        {
            Row row;
            for (JsonElement json : result)
            {
                row = listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
                row.cell(DefHeader.DS_BILL).setText(json, "DS_BILL");
                // The quantity column reads the "QTY" field, not a key named after the header.
                row.cell(DefHeader.QT).setText(json, "QTY");
                row.cell(DefHeader.TP).setText(json, "TP_BILL");
                row.cell(DefHeader.DS_WORK).setText(json, "DS_WORK");
                row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
                row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
                row.cell(DefHeader.DS_TARGET).setText(json, "DS_TARGET");
                row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
                // The TP_PRODUCT column shows the "YN_RFID" field.
                row.cell(DefHeader.TP_PRODUCT).setText(json, "YN_RFID");
            }
            // The adapter is notified once, after every row is added.
            listView.notifyDataSetChanged();
        }
    }
}
