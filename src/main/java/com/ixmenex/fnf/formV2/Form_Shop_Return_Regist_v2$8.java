package com.ixmenex.fnf.formV2;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

class Form_Shop_Return_Regist_v2$8 implements UsDlgListView.OnLayoutInflateListener {
    UsDateView dv;
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2$8(Form_Shop_Return_Regist_v2 form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // Unlike the bill list, no range mode is set here, and the target query reads a single
        // date from this view.
        this.dv = dialog.addView(UsDateView.class);
        this.dv.setTitle(R.string.header_dt);
        this.dv.setTitleWeight(0.2F);
        this.dv.useSideButton(true);
        this.dv.setOnButtonClickListener((v) -> {
            WorkType mCdsp = (WorkType)this.form.mSpnWorkType.getSelectedCDS();
            // No selected work type means the work data is empty. The user gets a message with
            // only a positive button, and no query runs.
            if (mCdsp == null) {
                UsDlgSimple.build(this.form.root).setMsg(R.string.msg_plz_download_becuase_work_data_is_empty).removeNegativeButton().show();
            } else {
                UsAsync.execute(this.form.root, new Form_Shop_Return_Regist_v2$8$1(this, listView));
            }
        });
        listView.setAdapter((adapter) -> {
            // SEASON and DT_TARGET are hidden but still filled for every row. Gravity 17 is
            // Gravity.CENTER. DT_START and DT_END use the default header properties.
            adapter.addHeader(DefHeader.DS_BILL, Properties.build().setTitleRes(R.string.common_return_product_season).setWidth(80)).addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_return_type).setWidth(70).setGravity(17)).addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.header_cd_orderbill).setWidth(70).setGravity(17)).addHeader(DefHeader.DT_START).addHeader(DefHeader.DT_END).addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.common_order_name).setWidth(260)).addHeader(DefHeader.SEASON, Properties.build().setVisible(false)).addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false)).addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(170)).setOnRowLongClickListener((row) -> {
                // A long press and the positive button both pass the whole row, with its JSON tag,
                // to reSearchTarget.
                dialog.dismiss();
                this.form.reSearchTarget(row);
                return true;
            }).isSelectRow(true);
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        if (row == null) {
            UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
        } else {
            this.form.reSearchTarget(row);
        }

    }
}
