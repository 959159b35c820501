package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class TargetListLoader extends UsAsync.OnExecuteCallback<JsonArray>
{
    final Form_Shop_Return_Regist_target_search owner;
    final UsListView listView;

    TargetListLoader(Form_Shop_Return_Regist_target_search owner, UsListView listView)
    {
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute()
    {
        listView.clear();
    }

    @Override
    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
    {
        // The dialog button starts this loader only when a work type is selected, so type is not
        // null here.
        WorkType type = (WorkType) owner.form.mSpnWorkType.getSelectedCDS();
        // Uses the single date of the date view, plus the work type's code and TP_WORK name.
        return DefStaticQueryService.SHOP_RETURN_REGIST.getTargetList(owner.dv.getDateText(), type.getCode(), type.TP_WORK.name())
                                                       .execute();
    }

    @Override
    protected void onPostExecute(JsonArray result)
    {
        if (result != null)
        {
            Row row;
            int qt;
            String ds_bill;
            for (JsonElement json : result)
            {
                row = listView.newRow();
                // The full JSON record is kept on the row, so reSearchTarget gets more than the
                // visible cells.
                row.setTag(json);
                qt = DefRest.getInt(json, "QT_TARGET");
                ds_bill = DefRest.getString(json, "DS_TARGET");
                // The DS_BILL column shows the season code. The dialog titles it as the return
                // product season.
                row.cell(DefHeader.DS_BILL).setText(json, "CD_SEASON");
                // Builds the target text from DS_TARGET and QT_TARGET. For example, "A" with 3
                // gives "A 외 3 건", and "A" with 0 gives just "A".
                row.cell(DefHeader.DS_TARGET).setText(qt == 0 ? ds_bill : ds_bill + " 외 " + qt + " 건");
                row.cell(DefHeader.DT_START).setText(json, "DT_START");
                row.cell(DefHeader.DT_END).setText(json, "DT_END");
                row.cell(DefHeader.SEASON).setText(json, "CD_SEASON");
                row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
                row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
                row.cell(DefHeader.TP_WORK).setText(json, "TP_WORK");
                row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
            }
            listView.notifyDataSetChanged();
        }
    }
}
