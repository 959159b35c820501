/*
 * Loads the list of other in/out inspections for the dialog built by OtherDeliInspLayoutListener.
 * The checked radio button sets form.OTHER_TYPE, which is sent with the dialog's from and to dates
 * to Rest.USUNG_WMS.wms_otherInOut_getInspectionList. Each returned WmsOtherInOutMst becomes a row
 * tagged with that item. A reply with YN_APPLY false shows the server message, and an HTTP failure
 * shows the error body. The list is refreshed only when the call succeeds and YN_APPLY is set.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Info_CodesQtyTarget;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

class OtherDeliInspDateButtonTask extends UsAsync.OnExecuteCallback<Boolean> {
    final OtherDeliInspLayoutListener outer;
    final UsListView listView;

    OtherDeliInspDateButtonTask(OtherDeliInspLayoutListener outer, UsListView listView) {
        this.outer = outer;
        this.listView = listView;
    }

    @Override
    protected void onPreExecute() {
        listView.clear();
    }

    @Override
    public Boolean doInBackground() throws UsRetrofit.ResponseException, IOException {
        // rb_enter gives "1", rb_delivery gives "2", and any other checked id gives "3". The value
        // is stored on the form, not only sent, so it stays there after the load.
        outer.form.OTHER_TYPE = outer.rgOrderType.getCheckedId() == R.id.rb_enter ? "1" : (outer.rgOrderType.getCheckedId() == R.id.rb_delivery ? "2" : "3");
        Call<Apply<UsList<WmsOtherInOutMst>>> sqlCallList = Rest.USUNG_WMS.wms_otherInOut_getInspectionList(outer.form.OTHER_TYPE, outer.dv.getFromDateText(), outer.dv.getToDateText());
        Response<Apply<UsList<WmsOtherInOutMst>>> response = sqlCallList.execute();
        if (response.isSuccessful()) {
            Apply<UsList<WmsOtherInOutMst>> apply = response.body();
            if (!apply.YN_APPLY) {
                UsToast.show(outer.form.root, apply.DS_MSG);
            } else {
                for (WmsOtherInOutMst item : apply.INFO) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(item.DT_RFID);
                    row.cell(DefHeader.CD_BILL).setText(item.CD_BILL);
                    row.cell(DefHeader.CD_TARGET).setText(item.INOUT_NO);
                    // Joins the type code and its name: INOUT_TCD "A1" with name "X" gives "A1 :
                    // X".
                    row.cell(DefHeader.DS_TARGET).setText(item.INOUT_TCD + " : " + item.INOUT_TCD_NM);
                    row.cell(DefHeader.CD_CUSTOMER).setText(item.CD_CUSTOMER);
                    row.cell(DefHeader.DS_CUSTOMER).setText(item.DS_CUSTOMER);
                    // Both quantities are sums over the detail products, with each product's INFO
                    // cast to Info_CodesQtyTarget.
                    row.cell(DefHeader.QT_TARGET).setIntText(item.DET.PRODUCTS.sum(s -> ((Info_CodesQtyTarget) s.INFO).QT_TARGET));
                    row.cell(DefHeader.QTY).setIntText(item.DET.PRODUCTS.sum(s -> ((Info_CodesQtyTarget) s.INFO).QTY));
                    // Shows the first product's style plus a count of the others: three products
                    // whose first style is S give "S 외 2 건".
                    row.cell(DefHeader.DS_PROD_INFO).setText(item.DET.PRODUCTS.get(0).CD_STYLE + (item.DET.PRODUCTS.size() > 1 ? " 외 " + (item.DET.PRODUCTS.size() - 1) + " 건" : ""));
                    row.setTag(item);
                }
            }
        } else {
            UsToast.showErrorBody(outer.form.root, response);
        }
        // True only when the HTTP call succeeds and the body's YN_APPLY is set; onPostExecute
        // refreshes the list only for true.
        return response.isSuccessful() && response.body().YN_APPLY;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean != null && aBoolean) {
            listView.notifyDataSetChanged();
        }
    }
}
