/*
 * Fills a bill-picker dialog for Form_Shop_Return_Regist and hands the chosen bill back to it.
 * onLayoutInflated adds a hidden radio group and a date-range view to the dialog. The date view's
 * side button runs BillListLoader, which clears the list, fetches return bills for the range from
 * SHOP_RETURN_REGIST.getTransList and adds one row per JSON element. A long click on a row, or the
 * positive button with a row selected, passes that row's CD_BILL text to form.reSearchBill; the
 * long click dismisses the dialog first. The list's header columns come from
 * form.billPopupInitialize.
 */
package com.ixmenex.fnf.form;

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

class Form_Shop_Return_Regist_bill_search implements UsDlgListView.OnLayoutInflateListener
{
    final Form_Shop_Return_Regist form;
    UsRadioGroup rgType = null;
    /**
     * Holds the range that BillListLoader reads; it is assigned only in onLayoutInflated, so the
     * loader can run only after the dialog is inflated.
     */
    UsDateView dv;

    Form_Shop_Return_Regist_bill_search(final Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(final UsDlgListView dialog, final UsListView listView)
    {
        rgType = dialog.addView(UsRadioGroup.class);
        rgType.setPreDefine(UsRadioGroup.PreDefine.INSPECTED);
        // Any change of the checked button empties the list; rows come back only when the date
        // button is pressed again.
        rgType.setOnCheckedChangeListener((group, checkedId) -> listView.clear());
        rgType.setVisibility(View.GONE);

        dv = dialog.addView(UsDateView.class);
        dv.setTitle(R.string.header_dt);
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        // Each press starts a new load on form.root; the loader reads the from and to dates when
        // it runs, not when the button is set up.
        dv.setOnButtonClickListener(button -> UsAsync.execute(form.root, new BillListLoader(this, listView)));

        listView.setAdapter(adapter ->
                            {
                                // A long click works like the positive button without needing a
                                // selection; returning true marks the long click as handled.
                                adapter.setOnRowLongClickListener(row ->
                                                                  {
                                                                      dialog.dismiss();
                                                                      form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
                                                                      return true;
                                                                  })
                                       .isSelectRow(true);
                                // The form supplies the header columns, which are the DefHeader
                                // keys that BillListLoader writes its cells into.
                                form.billPopupInitialize(form.root, adapter);
                            });
    }

    @Override
    public void onPositiveBtnClick(final UsListView listView)
    {
        // Null when no row has been picked (isSelectRow(true) lets rows be selected); then only a
        // toast is shown.
        final Row row = listView.getSelectedRow();
        if (row == null)
        {
            UsToast.show(form.root, R.string.msg_no_selected);
        }
        else
        {
            form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
        }
    }

    static class BillListLoader extends UsAsync.OnExecuteCallback<JsonArray>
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
            // Clearing before the request means a null result leaves an empty list rather than
            // rows from an earlier range.
            listView.clear();
        }

        @Override
        public JsonArray doInBackground() throws UsRetrofit.ResponseException
        {
            // The dates are read from dv on the background thread at execution time.
            return DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(owner.dv.getFromDateText(), owner.dv.getToDateText(), null).execute();
        }

        @Override
        protected void onPostExecute(JsonArray result)
        {
            // A null result adds nothing, and the list stays as onPreExecute left it: empty.
            if (result != null)
            {
                Row row;
                for (JsonElement json : result)
                {
                    row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
                    row.cell(DefHeader.DS_BILL).setText(json, "DS_BILL");
                    // Server fields go into differently named columns: QTY into QT, TP_BILL into
                    // TP, and YN_RFID into TP_PRODUCT.
                    row.cell(DefHeader.QT).setText(json, "QTY");
                    row.cell(DefHeader.TP).setText(json, "TP_BILL");
                    row.cell(DefHeader.DS_WORK).setText(json, "DS_WORK");
                    row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
                    row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
                    row.cell(DefHeader.DS_TARGET).setText(json, "DS_TARGET");
                    row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
                    row.cell(DefHeader.TP_PRODUCT).setText(json, "YN_RFID");
                }
                // The adapter is refreshed once, after every row has been added.
                listView.notifyDataSetChanged();
            }
        }
    }
}
