/*
 * Fills the bill-search dialog's list with transactions in the chosen date range. onPreExecute
 * empties the list. doInBackground reads the from and to dates from the dateView of the
 * Form_Shop_Return_Regist_Back$7 instance that launched it and calls getTransList. onPostExecute
 * adds one row for each returned element.
 */
package com.ixmenex.fnf.formV2.backup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;

class Form_Shop_Return_Regist_Back$7$1
    extends UsAsync.OnExecuteCallback<JsonArray> {
  /**
   * Holds the dialog listener so the dates are read when the task runs, not when it is created.
   */
  final Form_Shop_Return_Regist_Back$7 inflateListener;
  final UsListView listView;

  Form_Shop_Return_Regist_Back$7$1(Form_Shop_Return_Regist_Back$7 inflateListener, UsListView listView) {
    this.inflateListener = inflateListener;
    this.listView = listView;
  }

  @Override
  protected void onPreExecute() {
    // Emptying the list before the request means a failed or null result leaves an empty list
    // rather than the previous search's rows.
    this.listView.clear();
  }

  @Override
  public JsonArray doInBackground()
      throws UsRetrofit.ResponseException {
    return DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(this.inflateListener.dateView.getFromDateText(), this.inflateListener.dateView.getToDateText(), null).execute();
  }

  @Override
  protected void onPostExecute(JsonArray list) {
    // A null list leaves the list as cleared in onPreExecute.
    if (list != null) {
      for (JsonElement json : list) {
        Row row = this.listView.newRow();
        row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
        row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
        row.cell(DefHeader.DS_BILL).setText(json, "DS_BILL");
        // Some headers take differently named fields: QT shows "QTY", TP shows "TP_BILL" and
        // TP_PRODUCT shows "YN_RFID".
        row.cell(DefHeader.QT).setText(json, "QTY");
        row.cell(DefHeader.TP).setText(json, "TP_BILL");
        row.cell(DefHeader.DS_WORK).setText(json, "DS_WORK");
        row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
        row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
        row.cell(DefHeader.DS_TARGET).setText(json, "DS_TARGET");
        row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
        row.cell(DefHeader.TP_PRODUCT).setText(json, "YN_RFID");
      }
      // The adapter is notified once, after all rows are added.
      this.listView.notifyDataSetChanged();
    }
  }
}
