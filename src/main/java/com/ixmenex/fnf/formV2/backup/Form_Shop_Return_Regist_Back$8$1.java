/*
 * Loads return targets for one date and the form's selected work type into the target-search
 * dialog's list. onPreExecute clears the list. doInBackground queries getTargetList with the date,
 * the work type's code and its TP_WORK name. onPostExecute builds one row for each element and
 * keeps that element on the row.
 */
package com.ixmenex.fnf.formV2.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Cell;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_Back$8$1
    extends UsAsync.OnExecuteCallback<JsonArray> {
  final Form_Shop_Return_Regist_Back$8 inflateListener;
  final UsListView listView;

  Form_Shop_Return_Regist_Back$8$1(Form_Shop_Return_Regist_Back$8 inflateListener, UsListView listView) {
    this.inflateListener = inflateListener;
    this.listView = listView;
  }

  @Override
  protected void onPreExecute() {
    this.listView.clear();
  }

  @Override
  public JsonArray doInBackground()
      throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
    // wt is dereferenced without a check; Form_Shop_Return_Regist_Back$8 starts this task only
    // after it has found a selected work type.
    WorkType wt = (WorkType) this.inflateListener.form.mSpnWorkType.getSelectedCDS();
    // A single date is sent, unlike the bill search's range. TP_WORK is sent as its enum constant
    // name.
    return DefStaticQueryService.SHOP_RETURN_REGIST.getTargetList(this.inflateListener.dateView.getDateText(), wt.getCode(), wt.TP_WORK.name()).execute();
  }

  @Override
  protected void onPostExecute(JsonArray list) {
    if (list != null) {
      for (JsonElement json : list) {
        Row row = this.listView.newRow();
        // The whole JSON element is kept on the row, so a handler that gets the row, such as
        // reSearchTarget, can read fields that have no cell.
        row.setTag(json);

        int otherQt = DefRest.getInt(json, "QT_TARGET");
        String ds_target = DefRest.getString(json, "DS_TARGET");

        Cell cell = row.cell(DefHeader.DS_TARGET);
        // A non-zero QT_TARGET is appended to the target name, e.g. DS_TARGET "A" with QT_TARGET 2
        // shows "A 외 2 건", while 0 shows just "A".
        cell.setText(otherQt != 0 ? ds_target + " 외 " + otherQt + " 건" : ds_target);
        row.cell(DefHeader.DT_START).setText(json, "DT_START");
        row.cell(DefHeader.DT_END).setText(json, "DT_END");
        // SEASON and DT_TARGET are filled even though Form_Shop_Return_Regist_Back$8 hides those
        // columns, so their values stay available on the row.
        row.cell(DefHeader.SEASON).setText(json, "CD_SEASON");
        row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
        row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
        row.cell(DefHeader.TP_WORK).setText(json, "TP_WORK");
        row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
      }

      // The adapter is notified once, after the loop. A null list leaves the list as cleared in
      // onPreExecute.
      this.listView.notifyDataSetChanged();
    }
  }
}
