package com.ixmenex.fnf.formV2;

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
import java.util.Iterator;

class Form_Shop_Return_Regist_v2$8$1 extends UsAsync.OnExecuteCallback<JsonArray> {
    final Form_Shop_Return_Regist_v2$8 owner;
    final UsListView listView;

    Form_Shop_Return_Regist_v2$8$1(Form_Shop_Return_Regist_v2$8 owner, UsListView listView) {
        super();
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute() {
        // The list is emptied before fetching, so a null result leaves it empty.
        this.listView.clear();
    }

    @Override
    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The dialog checked for a selected work type before starting this task, and the selection
        // is read again here.
        WorkType mCdsp = (WorkType)this.owner.form.mSpnWorkType.getSelectedCDS();
        return DefStaticQueryService.SHOP_RETURN_REGIST.getTargetListV2(this.owner.dv.getDateText(), mCdsp.getCode(), mCdsp.TP_WORK.name()).execute();
    }

    @Override
    protected void onPostExecute(JsonArray data) {
        if (data != null) {
            Iterator<JsonElement> iterator = data.iterator();

            while(iterator.hasNext()) {
                JsonElement js = iterator.next();
                Row row = this.listView.newRow();
                // Each row keeps its whole JSON element as its tag, not only the displayed cells.
                row.setTag(js);
                int qtTarget = DefRest.getInt(js, "QT_TARGET");
                String dsTarget = DefRest.getString(js, "DS_TARGET");
                // The DS_BILL column shows CD_SEASON, the same value as the hidden SEASON column.
                row.cell(DefHeader.DS_BILL).setText(js, "CD_SEASON");
                // A non-zero QT_TARGET appends a count: "Spring order" with 3 becomes "Spring
                // order 외 3 건". Zero shows the name alone.
                row.cell(DefHeader.DS_TARGET).setText(qtTarget != 0 ? dsTarget + " 외 " + qtTarget + " 건" : dsTarget);
                row.cell(DefHeader.DT_START).setText(js, "DT_START");
                row.cell(DefHeader.DT_END).setText(js, "DT_END");
                row.cell(DefHeader.SEASON).setText(js, "CD_SEASON");
                row.cell(DefHeader.DT_TARGET).setText(js, "DT_TARGET");
                row.cell(DefHeader.CD_TARGET).setText(js, "CD_TARGET");
                row.cell(DefHeader.TP_WORK).setText(js, "TP_WORK");
                row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(js);
            }

            this.listView.notifyDataSetChanged();
        }

    }
}
