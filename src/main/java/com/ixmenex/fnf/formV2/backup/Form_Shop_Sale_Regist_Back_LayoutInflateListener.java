/*
 * Fills the bill-lookup dialog with a sale-bill list and a date picker, and passes the chosen bill
 * back to the owning form. onLayoutInflated first defines the columns, then adds the date view,
 * seeded from the form's bill date. Each press of the date view's side button queries the masters
 * for that date and rebuilds the list. onPositiveBtnClick reads the selected row's date and bill
 * code and hands both, with the row, to back.settingBill.
 */
package com.ixmenex.fnf.formV2.backup;

import android.view.Gravity;

import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;

import org.apache.commons.lang3.StringUtils;

class Form_Shop_Sale_Regist_Back_LayoutInflateListener implements UsDlgListView.OnLayoutInflateListener {
    final Form_Shop_Sale_Regist_Back back;
    /**
     * Kept as a field because the side-button lambda reads its current date text each time it is
     * pressed, not the date it held when the dialog opened.
     */
    UsDateView dateView;

    Form_Shop_Sale_Regist_Back_LayoutInflateListener(Form_Shop_Sale_Regist_Back back) {
        this.back = back;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
        // The last four columns are hidden and only carry values for settingBill to read from the
        // row: the raw sale type, the phone, and the transfer and online flags.
        listView.setAdapter(adapter ->
            adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_sale))
                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_sale).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.TEMP5, Properties.build().setWidth(90).setTitleRes(R.string.common_tp_sale_small_group).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                    .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                    .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
                    .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                    .isHaveFooter(true)
                    .isSelectRow(true)
        );

        dateView = dlgListView.addView(new UsDateView(back.getActivity()));
        dateView.setTitle(R.string.common_dt);
        dateView.useSideButton(true);
        dateView.setDate(back.mDvBill.getDateText());
        dateView.setOnButtonClickListener(v -> {
            // Cleared first so that repeated searches replace the rows instead of appending to
            // them.
            listView.clear();
            for (final JsonElement json : StaticQueryService.SHOP_SALE_REGIST.getMasters(dateView.getDateText()).execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(Rest.getString(json, "DT_BILL"));
                row.cell(DefHeader.CD_BILL).setText(Rest.getString(json, "CD_BILL"));
                String seNm = Rest.getString(json, "TP_SALE");
                // Only the code "1" gets the sale label; every other value, such as "2", shows the
                // return label.
                String seNmTxt = seNm.equals("1") ? "판매" : "반품";
                row.cell(DefHeader.TP_WORK).setText(seNmTxt);
                String smallGroupNm = Rest.getString(json, "YN_SMALL_GROUP");
                // A blank small-group flag is shown as "N", so the column never appears empty.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(smallGroupNm) ? "N" : smallGroupNm);
                row.cell(DefHeader.QT).setIntText(Rest.getInt(json, "QTY"));
                // The raw type code is kept here because the visible cell holds only the
                // translated label.
                row.cell(DefHeader.TEMP0).setText(seNm);
                row.cell(DefHeader.TEMP1).setText(Rest.getString(json, "DS_PHONE"));
                row.cell(DefHeader.YN_TRANS).setText(Rest.getBool(json, "YN_TRANS"));
                row.cell(DefHeader.TEMP2).setText(Rest.getBool(json, "YN_ONLINE"));
                // The whole JSON record rides on the row as its tag, so the selected row carries
                // all fields returned by the query.
                row.setTag(json);
            }
            listView.notifyDataSetChanged();
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        // With no selected row, a toast is shown and the form is left untouched.
        if (row == null) {
            UsToast.show(back.root, R.string.msg_no_selected);
        } else {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();

            back.settingBill(DT_BILL, CD_BILL, row);
        }

    }
}
