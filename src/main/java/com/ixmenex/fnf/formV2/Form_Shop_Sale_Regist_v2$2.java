/*
 * Builds a dialog that lists earlier sale bills for a chosen date and hands the picked bill back
 * to the form. When the dialog inflates, the list gets visible columns for date, bill, sale type,
 * small group and quantity, plus hidden columns carrying raw values. A date view, seeded from the
 * form's bill date, reloads the rows from the static query service each time its side button is
 * pressed. Confirming passes the selected row's date, bill code and the row itself to the form's
 * settingBill.
 */
package com.ixmenex.fnf.formV2;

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

class Form_Shop_Sale_Regist_v2$2 implements UsDlgListView.OnLayoutInflateListener {
    /**
     * Kept as a field so the button lambda reads whatever date is showing at click time, not the
     * date at inflation.
     */
    UsDateView dateView;
    final Form_Shop_Sale_Regist_v2 form;

    Form_Shop_Sale_Regist_v2$2(Form_Shop_Sale_Regist_v2 form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dlg, final UsListView listView) {
        // 리스트뷰 설정
        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_sale))
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_sale).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP5, Properties.build().setWidth(90).setTitleRes(R.string.common_tp_sale_small_group).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                .isHaveFooter(true)
                .isSelectRow(true));

        // 날짜뷰 설정 및 추가
        dateView = (UsDateView)dlg.addView(new UsDateView(form.getActivity()));
        dateView.setTitle(R.string.common_dt);
        dateView.useSideButton(true);
        // Starts at the form's current bill date; the list stays empty until the side button runs
        // the query.
        dateView.setDate(form.mDvBill.getDateText());
        dateView.setOnButtonClickListener(view -> {
            // Clearing first keeps repeated searches from stacking rows from several dates.
            listView.clear();
            for (JsonElement item : StaticQueryService.SHOP_SALE_REGIST.getMasters(dateView.getDateText()).execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.DT_BILL).setText(Rest.getString(item, "DT_BILL"));
                row.cell(DefHeader.CD_BILL).setText(Rest.getString(item, "CD_BILL"));
                String tp = Rest.getString(item, "TP_SALE");
                // A TP_SALE of "1" shows the sale label, and every other value shows the return
                // label.
                row.cell(DefHeader.TP_WORK).setText(tp.equals("1") ? "판매" : "반품");
                String smallGroup = Rest.getString(item, "YN_SMALL_GROUP");
                // A blank small-group flag is shown as "N".
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(smallGroup) ? "N" : smallGroup);
                row.cell(DefHeader.QT).setIntText(Rest.getInt(item, "QTY"));
                // The raw TP_SALE code goes into a hidden column so it travels with the row handed
                // to settingBill.
                row.cell(DefHeader.TEMP0).setText(tp);
                row.cell(DefHeader.TEMP1).setText(Rest.getString(item, "DS_PHONE"));
                row.cell(DefHeader.YN_TRANS).setText(Rest.getBool(item, "YN_TRANS"));
                row.cell(DefHeader.TEMP2).setText(Rest.getBool(item, "YN_ONLINE"));
                // The row tag keeps the whole JSON item next to the displayed cells.
                row.setTag(item);
            }
            // The adapter is notified once, after all rows are added.
            listView.notifyDataSetChanged();
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        // With nothing selected, only a toast is shown and settingBill is not called.
        if (row == null) {
            UsToast.show(form.root, R.string.msg_no_selected);
            return;
        }
        form.settingBill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText(), row);
    }
}
