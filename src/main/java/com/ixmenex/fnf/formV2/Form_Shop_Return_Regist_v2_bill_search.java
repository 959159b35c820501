/*
 * Drives the bill search dialog of the shop return form: it adds a hidden inspection radio group
 * and a date-range view, and the date view's side button runs BillListLoader, which clears the
 * list, fetches the transactions in that range and fills one row per element. A long press on a
 * row, or the positive button with a row selected, hands that row's bill code to the form's
 * reSearchBill.
 */
package com.ixmenex.fnf.formV2;

import android.view.View;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.webservice.UsRetrofit;
import java.util.Iterator;

class Form_Shop_Return_Regist_v2_bill_search implements UsDlgListView.OnLayoutInflateListener {
    UsRadioGroup rgType;
    UsDateView dv;
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2_bill_search(Form_Shop_Return_Regist_v2 form) {
        this.form = form;
        this.rgType = null;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // rgType is built and set up but hidden below, so it can't be changed from the dialog; its
        // listener only clears the list.
        this.rgType = dialog.addView(UsRadioGroup.class);
        this.rgType.setPreDefine(UsRadioGroup.PreDefine.INSPECTED);
        this.rgType.setOnCheckedChangeListener((group, checkedId) -> {
            listView.clear();
        });
        this.rgType.setVisibility(View.GONE);
        this.dv = dialog.addView(UsDateView.class);
        this.dv.setTitle(R.string.header_dt);
        this.dv.setTitleWeight(0.2F);
        this.dv.useSideButton(true);
        // Range mode supplies the from and to dates that BillListLoader reads in the background.
        this.dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        this.dv.setOnButtonClickListener((v) -> {
            // A new loader is built on each click, so each search reads the dates shown at that
            // moment.
            UsAsync.execute(this.form.root, new BillListLoader(this, listView));
        });
        listView.setAdapter((adapter) -> {
            adapter.setOnRowLongClickListener((row) -> {
                // The dialog is dismissed first, then the pressed row's bill code is searched on
                // the form.
                dialog.dismiss();
                this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
                return true;
            }).isSelectRow(true);
            // The form's shared bill popup setup is applied to this adapter after the long-press
            // handler is set.
            this.form.billPopupInitialize(this.form.root, adapter);
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        // With no selection a toast appears and the dialog and its list stay as they are.
        Row row = listView.getSelectedRow();
        if (row == null) {
            UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
        } else {
            this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
        }

    }

    static class BillListLoader extends UsAsync.OnExecuteCallback<JsonArray> {
        final Form_Shop_Return_Regist_v2_bill_search owner;
        final UsListView listView;

        BillListLoader(Form_Shop_Return_Regist_v2_bill_search owner, UsListView listView) {
            super();
            this.owner = owner;
            this.listView = listView;
        }

        @Override
        protected void onPreExecute() {
            // Clearing on the UI thread before the request keeps a second search from adding to
            // the rows of the first.
            this.listView.clear();
        }

        @Override
        public JsonArray doInBackground() throws UsRetrofit.ResponseException {
            // The third argument is null; only the two dates come from this dialog.
            return DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(this.owner.dv.getFromDateText(), this.owner.dv.getToDateText(), null).execute();
        }

        @Override
        protected void onPostExecute(JsonArray result) {
            // A null result leaves the list empty, since onPreExecute already cleared it.
            if (result != null) {
                Iterator<JsonElement> iterator = result.iterator();

                while(iterator.hasNext()) {
                    JsonElement js = iterator.next();
                    Row row = this.listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(js, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(js, "CD_BILL");
                    row.cell(DefHeader.DS_BILL).setText(js, "DS_BILL");
                    row.cell(DefHeader.QT).setText(js, "QTY");
                    row.cell(DefHeader.TP).setText(js, "TP_BILL");
                    row.cell(DefHeader.DS_WORK).setText(js, "DS_WORK");
                    row.cell(DefHeader.DT_TARGET).setText(js, "DT_TARGET");
                    row.cell(DefHeader.CD_TARGET).setText(js, "CD_TARGET");
                    row.cell(DefHeader.DS_TARGET).setText(js, "DS_TARGET");
                    row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(js);
                    // TP_PRODUCT shows the YN_RFID field, while DS_PROD_INFO is filled by
                    // setTextOfStyleInfo from the whole element.
                    row.cell(DefHeader.TP_PRODUCT).setText(js, "YN_RFID");
                }

                // One notify after the loop redraws the list once for all rows.
                this.listView.notifyDataSetChanged();
            }

        }
    }
}
