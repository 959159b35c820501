/*
 * Fills a dialog for picking a past sale bill to load into the form. onLayoutInflated builds the
 * columns and a date view that starts from the form's bill date. Pressing the date view's button
 * queries the masters for that date and rebuilds the rows. onPositiveBtnClick passes the selected
 * row's date, its code and the row itself to settingBill.
 */
package com.ixmenex.fnf.form;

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

class Form_Shop_Sale_Regist$2 implements UsDlgListView.OnLayoutInflateListener {
    
    final Form_Shop_Sale_Regist form;
    
    /**
     * Date view added to the dialog in onLayoutInflated; each query reads its date, and it stays
     * null until the layout is inflated.
     */
    UsDateView mDv;
    
    Form_Shop_Sale_Regist$2(Form_Shop_Sale_Regist outer) {
        super();
        this.form = outer;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView lv) {
        // The hidden TEMP0, TEMP1, YN_TRANS and TEMP2 columns carry the sale type, phone and two
        // flags inside each row without showing them. The row handed to settingBill therefore
        // holds them.
        lv.setAdapter(adapter -> (adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_sale)))
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_sale).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP5, Properties.build().setWidth(90).setTitleRes(R.string.common_tp_sale_small_group).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                .isHaveFooter(true).isSelectRow(true)
        );

        mDv = dialog.addView(new UsDateView(form.getActivity()));
        mDv.setTitle(R.string.common_dt);
        mDv.useSideButton(true);
        mDv.setDate(form.mDvBill.getDateText());
        mDv.setOnButtonClickListener(v -> {
            // Clearing first makes each button press replace the rows rather than append to them.
            lv.clear();
            for (JsonElement m : StaticQueryService.SHOP_SALE_REGIST.getMasters(mDv.getDateText()).execute()) {
                Row row = lv.newRow();
                row.cell(DefHeader.DT_BILL).setText(Rest.getString(m, "DT_BILL"));
                row.cell(DefHeader.CD_BILL).setText(Rest.getString(m, "CD_BILL"));

                String tpSale = Rest.getString(m, "TP_SALE");
                // A TP_SALE of "1" gets the first label and any other value the second; the raw
                // code still goes to the hidden TEMP0 cell.
                row.cell(DefHeader.TP_WORK).setText(tpSale.equals("1") ? "판매" : "반품");
                String ynSmallGroup = Rest.getString(m, "YN_SMALL_GROUP");
                // A blank small-group flag is shown as N.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(ynSmallGroup) ? "N" : ynSmallGroup);
                row.cell(DefHeader.QT).setIntText(Rest.getInt(m, "QTY"));
                row.cell(DefHeader.TEMP0).setText(tpSale);
                row.cell(DefHeader.TEMP1).setText(Rest.getString(m, "DS_PHONE"));
                row.cell(DefHeader.YN_TRANS).setText(Rest.getBool(m, "YN_TRANS"));
                row.cell(DefHeader.TEMP2).setText(Rest.getBool(m, "YN_ONLINE"));
                // The raw JSON record is kept as the row tag alongside the cells.
                row.setTag(m);
            }
            lv.notifyDataSetChanged();
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView lv) {
        Row row = lv.getSelectedRow();
        // With no selection, only a toast is shown and nothing is loaded.
        if(row == null) {
            UsToast.show(form.root, R.string.msg_no_selected);
        } else {
            form.settingBill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText(), row);
        }
    }
}
